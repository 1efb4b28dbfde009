// Stand-in for top.limuyang2.customldialog (LDialog by limuyang2), which no registry serves.
// A DialogFragment with a title, a message (hidden when empty) and up to two buttons, negative
// then positive, at the bottom right; a button appears only once its text is set. A button click
// runs its listener (if any) and then dismisses the dialog. init(fm) creates it for a
// FragmentManager; show() adds it there unless it is already added.
package top.limuyang2.customldialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class MaterialMsgDialog extends DialogFragment {

    private static final String TAG = "MaterialMsgDialog";

    private FragmentManager fragmentManager;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private View.OnClickListener positiveListener;
    private CharSequence negativeText;
    private View.OnClickListener negativeListener;

    public static MaterialMsgDialog init(FragmentManager fragmentManager) {
        MaterialMsgDialog dialog = new MaterialMsgDialog();
        dialog.fragmentManager = fragmentManager;
        // The dialog draws its own content; no window title strip above it.
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    public MaterialMsgDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public MaterialMsgDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MaterialMsgDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public MaterialMsgDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public void show() {
        if (!isAdded()) {
            show(fragmentManager, TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = dp(24);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, dp(8));

        TextView titleView = new TextView(requireContext());
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);

        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(requireContext());
            messageView.setText(message);
            messageView.setTextSize(16);
            messageView.setPadding(0, dp(16), 0, 0);
            layout.addView(messageView);
        }

        LinearLayout buttons = new LinearLayout(requireContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        if (negativeText != null) {
            buttons.addView(button(negativeText, negativeListener));
        }
        if (positiveText != null) {
            buttons.addView(button(positiveText, positiveListener));
        }
        layout.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private Button button(CharSequence text, final View.OnClickListener listener) {
        Button button = new Button(requireContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
