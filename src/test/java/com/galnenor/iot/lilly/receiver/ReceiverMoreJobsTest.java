/*
 * Covers the receiver's further paths from its screens. These are receiving a tag with no sent
 * order, picking one or several orders of a tag, cancelling a running download and scanning a
 * courier number once the camera is allowed. Editing and re-uploading a stored record, retrying
 * and clearing local records, and a connect timeout seen after the screen returns are also tested.
 * Tests build screens with Robolectric, hand results of picker and edit pages back through
 * returnResult, and wait on the main looper with ReceiverKit.loopUntil. The picker tests share the
 * home screen and its request through the home and pick fields, so backToHome works only after
 * pickerForTwoOrders.
 */
package com.galnenor.iot.lilly.receiver;

import static com.galnenor.iot.lilly.receiver.ReceiverKit.INTERVAL_MS;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.MAC;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.app;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.dialog;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.lookUp;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.lookUpNothing;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.loopUntil;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.typeOnMmcTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivityDefault;
import com.galnenor.iot.lilly.activity.ReceiverMultipleSelectorActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentScanCourier;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentScanMMC;
import com.galnenor.iot.pro2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import coldchain.server.StoredOrder;
import coldchain.tag.TemperatureTag;

/** More receiver jobs from their screens: the not-sent order, the order picker, cancelling a download. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverMoreJobsTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Set only by tests that switch a tag on; tagOff skips it when null.
     */
    private TemperatureTag tag;

    @After
    public void tagOff() {
        if (tag != null) tag.switchOff();
    }

    /** J7: a tag the sender never registered is received with what the receiver enters, then uploaded. */
    @Test
    public void receivesAnOrderThatWasNeverSent() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        int n = 12;
        float[] readings = new float[n];
        // The values cycle 3, 4, 5, 6, all within the limits of 2 to 8.
        for (int i = 0; i < n; i++) readings[i] = 3f + (i % 4);
        tag = new TemperatureTag("AA:BB:CC:DD:EE:01").limits(8f, 2f).softwareVersion("405").settings(0, 10)
                .record(readings).switchOn();
        FragmentActivity home = lookUpNothing(MAC);
        dialog(home, "not_send").getView().findViewById(R.id.btn_confirm_dialog).performClick();
        Intent receive = shadowOf(home).getNextStartedActivity();
        ReceiverKit.bleServiceBindable();

        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, receive).setup().get();
        TextView nowTemp = screen.findViewById(R.id.tv_now_temp);
        // The text gains its temperature suffix only once a value from the tag is shown, so the
        // screen has found the tag.
        loopUntil(() -> nowTemp.getText().toString().endsWith("\u2103"));
        ((EditText) screen.findViewById(R.id.et_courier_id)).setText("NS500");
        ((EditText) screen.findViewById(R.id.et_container_id)).setText("TRAY-7");
        // 12 readings of 300000 ms span one hour; the start is set 5 s before that so every
        // reading falls after it, and the end, a minute ahead, falls after the last.
        long start = System.currentTimeMillis() - n * INTERVAL_MS - 5_000;
        // Each row opens its page for a result, and returnResult answers it at once with the value
        // that page would hand back.
        screen.findViewById(R.id.tv_start_time).performClick();
        returnResult(screen, SetTimeActivity.class, "extra_value", at(start));
        screen.findViewById(R.id.tv_end_time).performClick();
        returnResult(screen, SetTimeActivity.class, "extra_value", at(System.currentTimeMillis() + 60_000));
        screen.findViewById(R.id.tv_receiver).performClick();
        returnResult(screen, ModifyInfoActivity.class, "content", "City Clinic");
        // goods type: the range row, as the type row does, opens the picker of the server's two
        // profiles; its first entry is confirmed
        screen.findViewById(R.id.tv_temp_range).performClick();
        // The picker's OK button is found in the receive screen's own views, so the wait is for it
        // to exist.
        loopUntil(() -> screen.findViewById(R.id.bt_ok) != null);
        screen.findViewById(R.id.bt_ok).performClick();
        // Runs the posted work of the confirm so the goods type text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vaccines", ((TextView) screen.findViewById(R.id.tv_goods_type)).getText().toString());

        // In not-send mode the download is started by bt_connect, and the wait below ends when its
        // statistics appear.
        screen.findViewById(R.id.bt_connect).performClick();
        loopUntil(() -> screen.findViewById(R.id.tv_mkt) != null);
        // The courier id typed above becomes the record's number, and the container id its tray
        // number.
        ModuleOrder record = DatabaseManager.getInstance(app()).findOrder(2, MAC, "NS500");
        assertNotNull(record);
        assertEquals(n, DatabaseManager.getInstance(app()).getTemperatures(MAC, "NS500", 0, Long.MAX_VALUE).size());
        assertEquals("TRAY-7", record.getTraynumber());
        assertEquals("City Clinic", record.getClient_id());

        TextView upload = screen.findViewById(R.id.tv_upload_status);
        List<String> shown = new ArrayList<>();
        // The watcher keeps every text the status view shows, so a progress text overwritten by
        // the final one can still be checked.
        upload.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        assertTrue(ReceiverKit.runStartedCommitService());
        String uploaded = screen.getString(R.string.upload_ok_sum, n);
        loopUntil(() -> uploaded.contentEquals(upload.getText()));
        // the progress event of the one part sent
        assertTrue(shown.toString(), shown.contains("\u4e0a\u4f20\u8fdb\u5ea6:1/1 ... "));
        // No order was registered, so the only order on the server is the one the upload created.
        StoredOrder onServer = cloud.server().getOrders().get(0);
        assertEquals("NS500", onServer.getNumber());
        assertEquals(MAC, onServer.getMac());
        assertEquals(n, cloud.server().getReadings(onServer.getOrderId()).size());
    }

    /** J4: two orders on the tag open the picker; tapping one opens the receive screen with it. */
    @Test
    public void picksOneOfSeveralOrdersOnATag() throws Exception {
        Activity picker = pickerForTwoOrders();
        ListView list = picker.findViewById(R.id.lv_orders);
        // One row for each of the two orders registered on the tag.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        // The number is read from the row itself, so whichever order the second row holds must be
        // the one that is opened.
        String number = ((TextView) row.findViewById(R.id.tv_item_value_type)).getText().toString();
        row.findViewById(R.id.rl_item_order).performClick();

        ModuleOrder order = backToHome(picker).getBundleExtra("data").getParcelable("order");
        assertEquals(number, order.getNumber());
        assertEquals(MAC, order.getMac());
    }

    /** J4: in selection mode several orders of the tag are received together, as one order with all numbers. */
    @Test
    public void selectsSeveralOrdersOfOneTag() throws Exception {
        Activity picker = pickerForTwoOrders();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.parent_select).getVisibility());
        picker.findViewById(R.id.tv_select_all).performClick();
        picker.findViewById(R.id.tv_select_time).performClick();

        ModuleOrder order = backToHome(picker).getBundleExtra("data").getParcelable("order");
        // The numbers are copied and sorted before comparing, since their order in the combined
        // order is not checked.
        String[] numbers = order.getOrderNumbers().clone();
        Arrays.sort(numbers);
        assertArrayEquals(new String[]{"SF100", "SF101"}, numbers);
        // The server ids of both orders travel with the combined order.
        assertEquals(2, order.getOrderIDs().length);
    }

    /** J5: back during a download asks first; confirming stops it, nothing is stored, the home screen returns. */
    @Test
    public void cancellingADownloadAsksFirstAndStopsIt() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // 3000 readings keep the download running long enough for back to be pressed while it is
        // still in progress.
        int n = 3000;
        float[] readings = new float[n];
        for (int i = 0; i < n; i++) readings[i] = 5f;
        tag = new TemperatureTag("AA:BB:CC:DD:EE:01").limits(8f, 2f).softwareVersion("405").settings(0, 10)
                .record(readings).switchOn();
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", System.currentTimeMillis() - n * INTERVAL_MS - 5_000);
        Intent receive = lookUp(MAC);
        ReceiverKit.bleServiceBindable();
        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, receive).setup().get();
        TextView nowTemp = screen.findViewById(R.id.tv_now_temp);
        loopUntil(() -> nowTemp.getText().toString().endsWith("\u2103"));
        screen.findViewById(R.id.btn_connect).performClick();
        // Progress above zero shows the download has begun, so back lands in the middle of it.
        loopUntil(() -> screen.findViewById(R.id.pb_data_percent) != null
                && ((ProgressBar) screen.findViewById(R.id.pb_data_percent)).getProgress() > 0);

        // the question is up at once, before the tag's next replies are handled
        screen.onBackPressed();
        // Adds the dialog fragment at once without running the looper, so no tag reply is handled
        // before the checks below.
        screen.getSupportFragmentManager().executePendingTransactions();
        // Back alone does not leave the screen; only the confirm does.
        assertFalse(screen.isFinishing());
        dialog(screen, "cancel_receive_data").getView().findViewById(R.id.btn_confirm_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(ReceiverActivityDefault.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // late replies of the tag, if any, would arrive here
        long settle = System.currentTimeMillis() + 1_000;
        // Runs the looper for one more second of wall time, so any late download replies are
        // handled before the store is checked.
        loopUntil(() -> System.currentTimeMillis() > settle);
        assertTrue(DatabaseManager.getInstance(app()).getTemperatures(MAC, "SF100", 0, Long.MAX_VALUE).isEmpty());
        assertNull(DatabaseManager.getInstance(app()).findOrder(2, MAC, "SF100"));
        // Nothing was received, so no upload is started.
        assertFalse(ReceiverKit.runStartedCommitService());
    }

    /** J1/J3: on first use the courier tab's scan asks for the camera, then the scanned number finds its order. */
    @Test
    public void courierTabScansTheNumberAfterTheCameraIsAllowed() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // With the camera denied, tapping scan requests it instead of opening the scanner.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", System.currentTimeMillis() - 3_600_000);
        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivityDefault.class).setup().get();
        screen.findViewById(R.id.tv_tab_courier).performClick();
        View tab = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReceiverFragmentScanCourier) tab = fragment.getView();
        }
        tab.findViewById(R.id.iv_scan).performClick();
        // the user allows the camera
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission request is recorded as a started activity, and taking it off the queue
        // lets returnResult below find the scanner as the next one.
        shadowOf(screen).getNextStartedActivityForResult(); // the system's permission page
        // Robolectric does not deliver the permission result itself, so the grant is made on the
        // shadow and the result is passed to the screen by hand.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner hands back the number read from the code, and the home screen looks that
        // number up.
        returnResult(screen, QRScannerActivity.class, "extra_scan_result", "SF100");

        Intent receive = ReceiverKit.startedScreen(screen, ReceiverActivity.class);
        ModuleOrder order = receive.getBundleExtra("data").getParcelable("order");
        assertEquals("SF100", order.getNumber());
    }

    /** J2: the receive screen's start time opens the time picker; the picked time is the one shown. */
    @Test
    public void receiveScreenTakesThePickedStartTime() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", System.currentTimeMillis() - 3_600_000);
        Intent receive = lookUp(MAC);
        ReceiverKit.bleServiceBindable();
        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, receive).setup().get();
        // Two hours ago, well apart from the registered start an hour ago, so the shown text can
        // only come from the picked time.
        long start = System.currentTimeMillis() - 7_200_000;
        screen.findViewById(R.id.tv_start_time).performClick();
        returnResult(screen, SetTimeActivity.class, "extra_value", at(start));
        // The expected text uses the default locale and time zone, as at() does, and is precise to
        // the minute.
        assertEquals(new SimpleDateFormat("yyyy - MM - dd HH:mm").format(start),
                ((TextView) screen.findViewById(R.id.tv_start_time)).getText().toString());
    }

    /** J6: reset mode edits a stored record's receiver; the record is saved and sent with it. */
    @Test
    public void resetModeEditsTheReceiverAndSendsItAgain() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // A stored record of three readings that has no server id and is not yet uploaded.
        ReceiverKit.storeReceived("SF300", System.currentTimeMillis() - 86_400_000, null, 0, 4f, 5f, 6f);
        // The extras name the stored record by its address and number.
        Intent reset = new Intent(app(), ReceiverActivity.class).putExtra("resetMode", true)
                .putExtra("mac", MAC).putExtra("courier_id", "SF300");
        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, reset).setup().get();
        screen.findViewById(R.id.tv_receiver).performClick();
        returnResult(screen, ModifyInfoActivity.class, "content", "North Hospital");
        // In reset mode the connect button saves the edit, and its label then reads the back text.
        screen.findViewById(R.id.btn_connect).performClick();

        assertEquals(screen.getString(R.string.str_back),
                ((TextView) screen.findViewById(R.id.btn_connect)).getText().toString());
        assertEquals("North Hospital", DatabaseManager.getInstance(app()).findOrder(2, MAC, "SF300").getClient_id());
        assertTrue(ReceiverKit.runStartedCommitService());
        // countUncommitted reaching 0 marks the upload as done.
        loopUntil(() -> DatabaseManager.getInstance(app()).countUncommitted() == 0);
        StoredOrder onServer = cloud.server().getOrders().get(0);
        assertEquals("SF300", onServer.getNumber());
        assertEquals("North Hospital", onServer.get("client_id"));
    }

    /** J9: a record whose upload failed offers a retry in its row; tapping it uploads the record. */
    @Test
    public void retriesAFailedUploadFromTheRecordList() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ReceiverKit.storeReceived("SF300", System.currentTimeMillis() - 86_400_000, null, 0, 4f, 5f);
        FragmentActivity screen = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        loopUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Lays the list's rows out so getChildAt(0) has a view.
        shadowOf(list).populateItems();
        while (shadowOf(app()).getNextStartedService() != null) {
            // only the retry's start counts below
        }
        // A record with commit state 0 shows the retry text in its end time field.
        TextView retry = list.getChildAt(0).findViewById(R.id.tv_end_time);
        assertEquals(screen.getString(R.string.commit_error_recommit), retry.getText().toString());
        retry.performClick();

        assertTrue(ReceiverKit.runStartedCommitService());
        loopUntil(() -> DatabaseManager.getInstance(app()).countUncommitted() == 0);
        assertEquals("SF300", cloud.server().getOrders().get(0).getNumber());
    }

    /** J9: "clear" asks first, then removes every record and its readings. */
    @Test
    public void clearsAllLocalRecords() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        long start = System.currentTimeMillis() - 86_400_000;
        // One record is already uploaded with server id 7 and one is not; both must be removed.
        ReceiverKit.storeReceived("SF100", start, "7", 1, 4f, 5f);
        ReceiverKit.storeReceived("SF200", start, null, 0, 4f);
        FragmentActivity screen = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_receive_record);
        loopUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The title bar's right button opens the question tagged delete.
        screen.findViewById(R.id.tv_title_bar_right).performClick();
        loopUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("delete") != null
                && screen.getSupportFragmentManager().findFragmentByTag("delete").getView() != null);
        screen.getSupportFragmentManager().findFragmentByTag("delete").getView()
                .findViewById(R.id.btn_confirm_dialog).performClick();
        // The list empties only after the deletion has run.
        loopUntil(() -> list.getAdapter().getCount() == 0);

        DatabaseManager db = DatabaseManager.getInstance(app());
        assertTrue(db.getAllOrders().isEmpty());
        assertTrue(db.getTemperatures(MAC, "SF100", 0, Long.MAX_VALUE).isEmpty());
        assertTrue(db.getTemperatures(MAC, "SF200", 0, Long.MAX_VALUE).isEmpty());
    }

    /** J4 + J5 + J12: the orders selected together are received once and each is closed on the server. */
    @Test
    public void receivesSeveralSelectedOrdersTogether() throws Exception {
        int n = 6;
        tag = new TemperatureTag("AA:BB:CC:DD:EE:01").limits(8f, 2f).softwareVersion("405").settings(0, 10)
                .record(4f, 5f, 6f, 5f, 4f, 5f).switchOn();
        // both orders started before the tag's first reading of this trip
        Activity picker = pickerForTwoOrders(System.currentTimeMillis() - n * INTERVAL_MS - 120_000);
        picker.findViewById(R.id.tv_select_all).performClick();
        picker.findViewById(R.id.tv_select_time).performClick();
        Intent receive = backToHome(picker);
        ReceiverKit.bleServiceBindable();

        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, receive).setup().get();
        TextView nowTemp = screen.findViewById(R.id.tv_now_temp);
        loopUntil(() -> nowTemp.getText().toString().endsWith("\u2103"));
        screen.findViewById(R.id.btn_connect).performClick();
        loopUntil(() -> screen.findViewById(R.id.tv_mkt) != null);
        assertTrue(ReceiverKit.runStartedCommitService());
        // Status 2 on every server order shows that each was closed, not only the first.
        loopUntil(() -> cloud.server().getOrders().stream().allMatch(o -> o.getStatus() == 2));

        for (StoredOrder order : cloud.server().getOrders()) {
            // Every order receives the same six readings, and each has a local record under its
            // own number.
            assertEquals(n, cloud.server().getReadings(order.getOrderId()).size());
            assertNotNull(DatabaseManager.getInstance(app()).findOrder(2, MAC, order.getNumber()));
        }
    }

    /** J1: the id confirmed again while the "sender not set" question is up is looked up again. */
    @Test
    public void aSecondLookUpWhileTheQuestionIsUpAsksAgain() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        FragmentActivity home = lookUpNothing(MAC);
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            // Confirming the id again while the question is up starts a new lookup.
            if (tab instanceof ReceiverFragmentScanMMC) tab.requireView().findViewById(R.id.btn_confirm).performClick();
        }
        View question = dialog(home, "not_send").requireView();
        // The question shows its loading bar again at once, and its buttons return when the second
        // lookup ends.
        assertEquals(View.VISIBLE, question.findViewById(R.id.pb_dialog_custom_loading).getVisibility());
        loopUntil(() -> question.findViewById(R.id.ll_dialog_custom_buttons).getVisibility() == View.VISIBLE);
    }

    /** J1: the company logo is shown also when its address has no file extension. */
    @Test
    public void homeShowsALogoWhoseAddressHasNoExtension() throws Exception {
        ModuleUser user = ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // The saved user is changed to a logo address with no file extension before the home
        // screen is built.
        user.setUrl("http://cloud.example/media/logo/1");
        IoTApplication.saveUser(app(), user);

        FragmentActivity home = Robolectric.buildActivity(ReceiverActivityDefault.class).setup().get();
        // The wait times out if the logo view never becomes visible.
        loopUntil(() -> home.findViewById(R.id.iv_title_bar_start).getVisibility() == View.VISIBLE);
    }

    /** J2: leaving while the tag connects; the connecting dialog, then its timeout, wait for the return. */
    @Test
    public void leavingWhileConnectingShowsTheTimeoutOnReturn() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", System.currentTimeMillis() - 3_600_000);
        ActivityController<ReceiverActivity> receive = Robolectric.buildActivity(ReceiverActivity.class, lookUp(MAC)).setup();
        receive.get().findViewById(R.id.btn_connect).performClick();
        // The screen is stopped with the connect still pending.
        receive.pause().stop();
        // Advances the paused main looper's clock by 31 s, so any delayed task due within that
        // time runs while the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        receive.restart().resume();
        // The dialog is looked up only after the screen resumes.
        assertNotNull(dialog(receive.get(), "connect_timeout"));
    }

    private Activity pickerForTwoOrders() throws Exception {
        // Both orders start an hour before now.
        return pickerForTwoOrders(System.currentTimeMillis() - 3_600_000);
    }

    private Activity pickerForTwoOrders(long start) throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", start);
        // The second order starts one minute after the first, so the two differ in start time.
        ReceiverKit.registerSentOrder(cloud.server(), "SF101", start + 60_000);
        // The home screen and its request are kept in fields for backToHome.
        home = typeOnMmcTab(MAC);
        // With two orders on the id, the home starts the picker for a result instead of the
        // receive screen.
        pick = ReceiverKit.startedForResult(home, ReceiverMultipleSelectorActivity.class);
        // The picker is built from the recorded intent, as Android would start it.
        Activity picker = Robolectric.buildActivity(ReceiverMultipleSelectorActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private FragmentActivity home;
    private ShadowActivity.IntentForResult pick;

    /** Hands the picker's result back to the home screen; returns the receive screen it then opened. */
    private Intent backToHome(Activity picker) {
        // A picker that has not finished has no result to hand back, so the test fails here first.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent reach the home as the answer to the recorded
        // request.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent receive = shadowOf(home).getNextStartedActivity();
        assertEquals(ReceiverActivity.class.getName(), receive.getComponent().getClassName());
        return receive;
    }

    /**
     * Uses the default time zone, matching the format check in the start time test.
     */
    private static Calendar at(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** What the time picker or edit page hands back to the screen that opened it. */
    private static void returnResult(Activity from, Class<? extends Activity> page, String key, Object value) {
        // Takes the next screen started for a result off the queue, so each call answers one page
        // in the order the pages were opened.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(page.getSimpleName() + " not started", started);
        assertEquals(page.getName(), started.intent.getComponent().getClassName());
        Intent result = new Intent();
        // Only Calendar and String values are supported; any other type fails on the String cast.
        if (value instanceof Calendar) result.putExtra(key, (Calendar) value);
        else result.putExtra(key, (String) value);
        // The result is answered with RESULT_OK, as for a page the user confirmed.
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Runs the screen's handling of the result before the caller reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
