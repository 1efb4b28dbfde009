// Stand-in for top.limuyang2.customldialog (LDialog by limuyang2), which no registry serves.
// A DialogFragment that shows an indeterminate progress spinner beside a loading text. init(fm)
// creates it for a FragmentManager, setLoadingText sets (or, while shown, updates) the text, and
// show() adds it to that FragmentManager unless it is already added; dismiss() is DialogFragment's.
package top.limuyang2.customldialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class LoadingDialog extends DialogFragment {

    private static final String TAG = "LoadingDialog";

    private FragmentManager fragmentManager;
    private CharSequence loadingText;
    private TextView textView;

    public static LoadingDialog init(FragmentManager fragmentManager) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.fragmentManager = fragmentManager;
        // The dialog draws its own content; no window title strip above it.
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    public LoadingDialog setLoadingText(CharSequence loadingText) {
        this.loadingText = loadingText;
        if (textView != null) {
            textView.setText(loadingText);
        }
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
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(requireContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

        textView = new TextView(requireContext());
        textView.setText(loadingText);
        textView.setTextSize(16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = dp(16);
        layout.addView(textView, textParams);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
