/*
 * Keeps the progress in a volatile field that any thread may write, and copies it onto the bar and
 * label on the main thread. onCreateView shows the stored value, so progress set before the view
 * exists is not lost, and onDestroyView clears the views so that late updates are skipped.
 */
package com.galnenor.iot.lilly.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnenor.iot.pro2.R;

/**
 * Shows how far the trial download has got, as a bar and a percentage (0-100). It cannot be
 * cancelled by the user; the caller dismisses it when the download ends.
 */
public class TrialProgressDialog extends DialogFragment {

    private volatile int progress;

    private ProgressBar progressBar;
    private TextView percentView;

    public TrialProgressDialog() {
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_dialog_trial_progress, container, false);
        progressBar = view.findViewById(R.id.pb_trial_progress);
        percentView = view.findViewById(R.id.tv_trial_progress_percent);
        showProgress();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressBar = null;
        percentView = null;
    }

    /**
     * Values outside 0..100 are clamped. May be called from any thread: the views are updated on
     * the main thread.
     */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0, so the label never reads outside 0% to
        // 100%.
        this.progress = Math.max(0, Math.min(100, progress));
        View view = getView();
        // Without a view there is nothing to update yet; the stored value is shown when
        // onCreateView runs.
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }
    }

    private void showProgress() {
        // A posted update may run after onDestroyView, when the views are already null, so this
        // check also covers that case.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentView.setText(progress + "%");
        }
    }
}
