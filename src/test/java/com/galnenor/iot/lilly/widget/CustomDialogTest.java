/*
 * Drives one shown CustomDialog through its modes: loading hides the button row, showSingleButton
 * turns it into a message with only a confirm button wired to the given listener, and showDialog
 * brings the cancel button back.
 */
package com.galnenor.iot.lilly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnenor.iot.pro2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogTest {

    @Test
    public void aLoadingDialogTurnsIntoAMessageWhoseButtonCallsTheGivenListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomDialog dialog = new CustomDialog();
        dialog.setLoading(true);
        dialog.show(activity.getSupportFragmentManager(), "loading");
        // Showing commits the fragment transaction later; running the main looper makes it happen,
        // so getView returns the dialog's view.
        ShadowLooper.idleMainLooper();
        View root = dialog.getView();
        assertEquals(View.GONE, root.findViewById(R.id.ll_dialog_custom_buttons).getVisibility());

        // A one-element array lets the lambda record the click, since it can only capture
        // effectively final locals.
        final View[] clicked = new View[1];
        dialog.showSingleButton("Tag not found", v -> clicked[0] = v);
        View confirm = root.findViewById(R.id.btn_confirm_dialog);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_dialog_custom_buttons).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_cancel_dialog).getVisibility());
        assertEquals("Tag not found", ((TextView) root.findViewById(R.id.tv_dialog_custom_content)).getText().toString());
        confirm.performClick();
        assertSame(confirm, clicked[0]);

        // The same root view is reused, so each later call changes the dialog in place.
        dialog.showDialog("Title", "Content");
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_cancel_dialog).getVisibility());
    }
}
