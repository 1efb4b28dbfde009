/*
 * Inflates a fixed layout and wires one caller-supplied listener onto its confirm text. The dialog
 * keeps no other state and never dismisses itself on that tap.
 */
package com.galnenor.iot.lilly.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnenor.iot.pro2.R;

/**
 * Explains the free trial before it starts. A tap on its confirm text (id tv_confirm) goes to the
 * listener the caller set, which decides what happens next; back closes the dialog.
 */
public class TrialDialog extends DialogFragment {

    private View.OnClickListener onClickListener;

    public TrialDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Must be called before the view is created: onCreateView reads the field once, so a later
     * call does not reach the button.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_dialog_trial, container, false);
        view.findViewById(R.id.tv_confirm).setOnClickListener(onClickListener);
        return view;
    }
}
