/*
 * Drives the trial path, which reads a tag's logged history without an account, against a tag
 * holding READINGS recorded values. One test sets a window too short for any reading and expects
 * the no-data toast and the progress dialog to go away. The other starts at the login screen's
 * trial button and goes through the explanation dialog, the camera and location prompts and the QR
 * scan result. It then sets the trial window and a lowered upper limit, and ends on the chart and
 * report screens. It checks that the report reflects the chosen limit and that nothing was sent to
 * the server.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.allow;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedForResult;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedScreen;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverChartActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverReportActivity;
import com.galnenor.iot.lilly.coldchain.activity.SetSafeTempActivity;
import com.galnenor.iot.lilly.coldchain.activity.TrialActivity;
import com.galnenor.iot.pro2.R;
import com.velviria.miaomiaoce.iot.numberpicker.AlertTempPicker;

import coldchain.tag.TemperatureTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

// The trial from the login screen: a tag read without an account, ending on the chart and report.
@RunWith(RobolectricTestRunner.class)
public class ColdChainTrialJobsTest {
    /**
     * At the tag's 2-minute logging interval (4 half-minute units), 30 readings span an hour,
     * which the trial window below is sized to cover.
     */
    private static final int READINGS = 30;

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private TemperatureTag tag;

    @Before
    public void setUp() {
        setUpPhone();
        float[] readings = new float[READINGS];
        // Values cycle 4, 4.5, 5, 5.5, 6, except index 20 at 7.8, the only reading above the 7.5
        // limit set later and the report's highest.
        for (int i = 0; i < READINGS; i++) readings[i] = i == 20 ? 7.8f : 4f + (i % 5) * 0.5f;
        tag = new TemperatureTag("AA:BB:CC:DD:EE:40").type(0xC1C4).battery(70).model("MOT-U201")
                .softwareVersion("V3.1.0").settings(0, 4).record(readings).switchOn();
    }

    @After
    public void tearDown() {
        tag.switchOff();
    }

    /**
     * Builds the time picker's answer: a Calendar moved back by the given minutes, under the
     * "extra_value" key the trial screen reads.
     */
    private static Intent minutesAgo(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutes);
        return new Intent().putExtra("extra_value", time);
    }

    @Test
    public void aWindowWithoutReadingsEndsWithItsMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Opened straight with the device id, skipping login and scanning.
        TrialActivity trial = Robolectric.buildActivity(TrialActivity.class,
                new Intent().putExtra("mmc_id", "AABBCCDDEE40")).setup().get();
        // From three to one minute ago: one reading at most.
        trial.findViewById(R.id.parent_set_start_time).performClick();
        // The time pickers are not built; each start or end time is supplied as the result of the
        // request the click just made.
        shadowOf(trial).receiveResult(shadowOf(trial).getNextStartedActivityForResult().intent, Activity.RESULT_OK, minutesAgo(3));
        trial.findViewById(R.id.parent_set_end_time).performClick();
        shadowOf(trial).receiveResult(shadowOf(trial).getNextStartedActivityForResult().intent, Activity.RESULT_OK, minutesAgo(1));
        // The screen enables confirm only after its own preparation, so the click must wait for
        // it.
        waitFor(() -> trial.findViewById(R.id.btn_trial_confirm).isEnabled());
        click(trial, R.id.btn_trial_confirm);
        waitFor(() -> trial.getString(R.string.no_data_available).equals(ShadowToast.getTextOfLatestToast()));
        // The download's progress no longer covers the screen.
        waitFor(() -> trial.getSupportFragmentManager().findFragmentByTag("progress") == null);
    }

    @Test
    public void readsATagWithoutAnAccountAndShowsTheReport() throws InterruptedException {
        // No user is stored, so everything after this runs without an account.
        assertNull(IoTApplication.getUser(RuntimeEnvironment.getApplication()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.bt_trial);
        DialogFragment explained = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialog");
        explained.requireView().findViewById(R.id.tv_confirm).performClick();
        // Idling the main looper runs the work queued by the dialog's confirm click, including the
        // first permission request checked next.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the app's own prompts are granted: the camera, then location for the tag's scan.
        assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Each allow is followed by a check of the next requested permission, so the assertions
        // fix the order camera, then location.
        allow(login);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        allow(login);
        ShadowActivity.IntentForResult scan = startedForResult(login, QRScannerActivity.class);
        // The scanner screen is not built; its result carries the scanned device id under
        // "extra_scan_result".
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_result", "AABBCCDDEE40"));

        TrialActivity trial = Robolectric.buildActivity(TrialActivity.class,
                startedScreen(login, TrialActivity.class)).setup().get();
        assertEquals("AABBCCDDEE40", text(trial, R.id.tv_mmc_id));
        // The window: from an hour ago (the tag logged the last hour) to now.
        trial.findViewById(R.id.parent_set_start_time).performClick();
        Calendar start = Calendar.getInstance();
        // 30 readings × 2 minutes + 1 = 61 minutes back, a minute earlier than the oldest reading
        // so that all 30 fall inside the window.
        start.add(Calendar.MINUTE, -(READINGS * 2 + 1));
        shadowOf(trial).receiveResult(shadowOf(trial).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_value", start));
        // The upper safe limit lowered to 7.5 °C on its picker.
        trial.findViewById(R.id.parent_set_high).performClick();
        ShadowActivity.IntentForResult limit = shadowOf(trial).getNextStartedActivityForResult();
        SetSafeTempActivity picker = Robolectric.buildActivity(SetSafeTempActivity.class, limit.intent).setup().get();
        ((AlertTempPicker) picker.findViewById(R.id.alertpicker)).setValue(7.5f);
        click(picker, R.id.bt_temp);
        // The picker's own result code and intent are passed back to the trial screen's original
        // request.
        shadowOf(trial).receiveResult(limit.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("7.5\u2103", text(trial, R.id.tv_safe_high));

        waitFor(() -> trial.findViewById(R.id.btn_trial_confirm).isEnabled());
        // The end time is the second the screen opened and must be earlier than now, as it is
        // for a user by the time the confirm button is tapped.
        Thread.sleep(1100);
        click(trial, R.id.btn_trial_confirm);
        Intent chartOpened = startedScreen(trial, ColdChainReceiverChartActivity.class);

        ColdChainReceiverChartActivity chart = Robolectric.buildActivity(ColdChainReceiverChartActivity.class,
                chartOpened).setup().get();
        // The title bar's right button opens the report screen from the chart.
        click(chart, R.id.tv_title_bar_right);
        ColdChainReceiverReportActivity report = Robolectric.buildActivity(ColdChainReceiverReportActivity.class,
                startedScreen(chart, ColdChainReceiverReportActivity.class)).setup().get();
        assertEquals("Data points: " + READINGS, text(report, R.id.tv_data_size));
        assertEquals("Highest: 7.8\u2103", text(report, R.id.tv_highest));
        // 7.8 °C is above the chosen 7.5 °C: one reading in the higher zone.
        assertEquals("1", text(report, R.id.tv_section_count0));
        // Nothing reached the server.
        assertTrue(cloud.server().getOrders().isEmpty());
        // Readings are checked as well as orders, so the trial neither registers a shipment nor
        // uploads data.
        assertTrue(cloud.server().getReadings().isEmpty());
    }
}
