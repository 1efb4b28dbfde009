/*
 * Keeps the dialog's state in fields and mirrors it onto the views through updateViews, which
 * every state setter calls and which onCreateView calls once the views exist. Before the view is
 * created, or after it is destroyed, the setters only store values, and the next onCreateView
 * shows them. Button clicks read the listener fields at click time and fall back to dismiss, which
 * this class turns into a no-op for a dialog that is not added.
 */
package com.galnenor.iot.lilly.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnenor.iot.pro2.R;

/**
 * The app's message dialog: an optional title, a content text, and either one button (confirm) or
 * two (cancel and confirm, ids btn_cancel_dialog and btn_confirm_dialog). In the loading state it
 * shows a spinner instead of the buttons. The setters work before and while it is shown, so one
 * instance can be switched from a loading dialog to a message. A button without a listener
 * dismisses the dialog; the dialog itself cannot be cancelled with back or an outside touch. A
 * dialog tag of the caller's choosing tells shared instances apart.
 */
public class CustomDialog extends DialogFragment {

    private String title;
    private String content;
    private boolean loading;
    private boolean singleButton;
    private String dialogTag;
    /**
     * When set, this listener replaces the default dismiss, so it must close the dialog itself if
     * that is wanted.
     */
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    /**
     * The view fields are set together in onCreateView and cleared together in onDestroyView, so
     * checking titleView alone tells whether all of them exist.
     */
    private TextView titleView;
    private TextView contentView;
    private ProgressBar progressBar;
    private View buttonBar;
    private Button cancelButton;

    public CustomDialog() {
        // setStyle must run before the dialog is created, and calling it here guarantees that.
        // STYLE_NO_TITLE leaves the layout's own title view as the only title.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_dialog_custom, container, false);
        titleView = view.findViewById(R.id.tv_dialog_custom_title);
        contentView = view.findViewById(R.id.tv_dialog_custom_content);
        progressBar = view.findViewById(R.id.pb_dialog_custom_loading);
        buttonBar = view.findViewById(R.id.ll_dialog_custom_buttons);
        cancelButton = view.findViewById(R.id.btn_cancel_dialog);
        Button confirmButton = view.findViewById(R.id.btn_confirm_dialog);

        // The listeners are looked up at click time, so ones set while shown take effect.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        updateViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the views lets the fragment release the destroyed layout, and makes later
        // setters only store state without touching it.
        super.onDestroyView();
        titleView = null;
        contentView = null;
        progressBar = null;
        buttonBar = null;
        cancelButton = null;
    }

    /**
     * Shows the current state, if the views exist yet.
     */
    private void updateViews() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        // An empty or null title hides the title row instead of leaving a blank gap;
        // showSingleButton relies on this by setting the title to null.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        contentView.setText(content);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        buttonBar.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Hiding the cancel button leaves the confirm button alone in the bar.
        cancelButton.setVisibility(singleButton ? View.GONE : View.VISIBLE);
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    public void setContent(String content) {
        this.content = content;
        updateViews();
    }

    /**
     * true shows the spinner and hides the buttons.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        updateViews();
    }

    /**
     * true hides the cancel button.
     */
    public void setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        updateViews();
    }

    /**
     * Listeners are not shown in the views, so no updateViews call is needed; the button's click
     * handler reads this field.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Stored only for the caller to read back; the dialog itself never uses it.
     */
    public void setDialogTag(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    public String getDialogTag() {
        return dialogTag;
    }

    /**
     * Turns the dialog into a message without title, with only the confirm button, which calls
     * confirmListener.
     */
    public void showSingleButton(String content, View.OnClickListener confirmListener) {
        this.title = null;
        this.content = content;
        // Clearing loading brings the buttons back, so a dialog first shown as a spinner can be
        // turned into this message.
        this.loading = false;
        this.singleButton = true;
        this.confirmListener = confirmListener;
        updateViews();
    }

    /**
     * Turns the dialog into a title and content with both buttons; their listeners stay as set.
     */
    public void showDialog(String title, String content) {
        this.title = title;
        this.content = content;
        this.loading = false;
        this.singleButton = false;
        updateViews();
    }

    /**
     * Closes the dialog if it is shown; does nothing for one that was never added.
     */
    @Override
    public void dismiss() {
        // The default button actions also go through this method, so a click that arrives after
        // removal does nothing.
        if (isAdded()) {
            super.dismiss();
        }
    }
}
