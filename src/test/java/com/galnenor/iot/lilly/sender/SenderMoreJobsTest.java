/*
 * Drives the sender app's screens end to end under Robolectric: the QR scanner, resetting order
 * start times and binding a gateway, sending a single order, editing a sent record, and the
 * Bluetooth device list. Each test starts the real activity, acts through SenderStage helpers
 * (click, type, waitUntil, opened, returnResult, returnScan), and then checks the UI, the local
 * database and the CloudServerRule's fake server. The server and the stage are shared by
 * everything a test does, so the server's stored orders and binds are what the app's network calls
 * produced. Two shadows replace Android's Bluetooth adapter and camera so that the Bluetooth-off
 * and busy-camera paths can be reached.
 */
package com.galnenor.iot.lilly.sender;

import static com.galnenor.iot.lilly.sender.SenderStage.DEVICE_ID;
import static com.galnenor.iot.lilly.sender.SenderStage.click;
import static com.galnenor.iot.lilly.sender.SenderStage.fragment;
import static com.galnenor.iot.lilly.sender.SenderStage.text;
import static com.galnenor.iot.lilly.sender.SenderStage.type;
import static com.galnenor.iot.lilly.sender.SenderStage.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.activity.BluetoothDeviceListActivity;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.adapter.ResetStartTimeAdapter;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.ResetBindSuccessActivity;
import com.galnenor.iot.lilly.activity.ResetStartTimeActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.fragment.MmcConfirmFragment;
import com.galnenor.iot.lilly.fragment.RecordDetailFragmentSender;
import com.galnenor.iot.lilly.fragment.SelectGoodsTypeFragment;
import com.galnenor.iot.lilly.fragment.SenderFragment;
import com.galnenor.iot.lilly.fragment.SenderResultFragment;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.fragment.SendMultipleShipFragment;
import com.galnenor.iot.pro2.R;
import com.velviria.miaomiaoce.iot.numberpicker.DateTimePicker;

import coldchain.server.GatewayBind;
import coldchain.server.StoredOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

/** The sender's scanner, reset/bind, single-order and Bluetooth list jobs, run from their start. */
@RunWith(RobolectricTestRunner.class)
public class SenderMoreJobsTest {
    /**
     * Gives each test a fresh fake cloud server, which the stage and the assertions both read.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();
    /**
     * Rebuilt before every test around that test's server, so tags, users and orders never carry
     * over between tests.
     */
    private SenderStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new SenderStage(cloud);
    }

    @Test
    public void scannerDecodesTheCodeInTheCameraFrameAndReturnsTheDeviceId() throws Exception {
        // The multiple-send home screen hosts the ship tab, whose scan button starts the scanner.
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        // The tab fragments are added asynchronously; looking up the ship fragment before both
        // exist would fail.
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        View ship = fragment(home, SendMultipleShipFragment.class).requireView();
        // The camera has to be present before the scan button is clicked, because the scanner
        // opens it as it starts.
        stage.phoneWithCamera();
        click(ship, R.id.iv_scan_mmc);
        QRScannerActivity scanner = stage.opened(home, QRScannerActivity.class);

        // The code shown is a URL whose t parameter carries the device id; the scanner is expected
        // to return only that id, not the whole URL.
        stage.showToCamera(scanner, "https://tag.example/d.html?t=" + DEVICE_ID);

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(DEVICE_ID, shadowOf(scanner).getResultIntent().getStringExtra("extra_scan_result"));
        // A successful decode also vibrates the phone, which the shadow vibrator records.
        assertTrue(shadowOf((Vibrator) stage.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Delivering the scanner's result to the home screen is what fills the tag field, and the
        // field shows the id trimmed, upper case and split into groups of four.
        stage.returnResult(home, scanner);
        assertEquals("AABB CCDD EE01", text(ship, R.id.et_mmc_id).trim());
    }
    @Test
    public void resetStartTimeSendsTheNewTimeForTheSelectedOrdersThenBindsAGateway() throws Exception {
        // 2 * 24 * 3600_000 = 172,800,000 ms, so both orders appear to have been sent two days
        // ago, before the new start time of yesterday.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600_000L;
        int first = stage.sentOrder("SF4001", twoDaysAgo);
        int second = stage.sentOrder("SF4002", twoDaysAgo);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reset row gets its click listener only after setup work finishes, so clicking
        // earlier would do nothing.
        waitUntil("the reset row", () -> settings.findViewById(R.id.fl_reset_start_time).hasOnClickListeners());
        click(settings.getWindow().getDecorView(), R.id.fl_reset_start_time);
        // Builds the reset screen with the very intent that settings started, so any extras it
        // sets are kept.
        ResetStartTimeActivity reset = Robolectric.buildActivity(ResetStartTimeActivity.class,
                SenderStage.started(settings, ResetStartTimeActivity.class)).setup().get();
        View screen = reset.getWindow().getDecorView();
        ListView list = reset.findViewById(R.id.lv_nedd_reset_record);
        waitUntil("the sent orders", () -> list.getAdapter().getCount() == 2);
        // Typing in the search box filters by order number: "4002" leaves one row, and clearing it
        // brings back both.
        type(screen, R.id.et_search, "4002");
        waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        type(screen, R.id.et_search, "");
        waitUntil("the whole list", () -> list.getAdapter().getCount() == 2);

        // In every test here the title bar's right-hand button is clicked before select-all or an
        // item click, and the selection only works after it.
        click(screen, R.id.tv_title_bar_right);
        click(screen, R.id.tv_select_all);
        ResetBindSuccessActivity done = resetTimeOfSelection(reset);
        assertEquals(stage.app.getString(R.string.the_departure_time_has_been_modified),
                text(done.getWindow().getDecorView(), R.id.tv_success_state));
        // The server counts one reset for each selected order, and the local database row agrees.
        for (int id : new int[]{first, second}) {
            assertEquals(1, cloud.server().getOrder(id).getResetStartTimes());
        }
        assertEquals(1, DatabaseManager.getInstance(stage.app).findOrder(1, DEVICE_ID, "SF4001").getReset_start_times());
        // Once their start time is reset, orders leave this list, which is why later selections no
        // longer include them.
        assertEquals(0, list.getAdapter().getCount());

        // The result page's other button leads to the scanner; the scanned JSON's mac field names
        // the gateway, and returning to the reset screen brings up the bindGateway confirmation.
        click(done.getWindow().getDecorView(), R.id.btn_other_click);
        stage.returnScan(done, QRScannerActivity.class, "extra_scan_result", "{\"mac\":\"L2GW0001\"}");
        stage.returnResult(reset, done);
        click(((DialogFragment) reset.getSupportFragmentManager().findFragmentByTag("bindGateway")).requireView(),
                R.id.btn_confirm_dialog);
        ResetBindSuccessActivity bound = stage.opened(reset, ResetBindSuccessActivity.class);
        assertEquals(stage.app.getString(R.string.finished_binding_gateway),
                text(bound.getWindow().getDecorView(), R.id.tv_success_state));
        GatewayBind bind = cloud.server().getGatewayBinds().get(0);
        assertEquals("L2GW0001", bind.getGatewayId());
        // The bind is compared as a set because the order in which the ids were sent is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(bind.getOrderIds()));
    }
    @Test
    public void gatewayBindTakesTheOrdersSelectedNowAndARefusalClosesTheWaitDialog() throws Exception {
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600_000L;
        stage.sentOrder("SF4001", twoDaysAgo);
        int second = stage.sentOrder("SF4002", twoDaysAgo);
        ResetStartTimeActivity reset = resetScreen(2);
        View screen = reset.getWindow().getDecorView();
        ListView list = reset.findViewById(R.id.lv_nedd_reset_record);
        click(screen, R.id.tv_title_bar_right);
        // The adapter's row order isn't assumed, so the index of SF4001 is looked up: 0 when it is
        // listed first, 1 otherwise.
        int first = "SF4001".equals(((ResetStartTimeAdapter) list.getAdapter()).getOrders().get(0).getNumber()) ? 0 : 1;
        // Selecting only that row resets SF4001 alone and leaves SF4002 in the list.
        list.performItemClick(null, first, first);
        ResetBindSuccessActivity done = resetTimeOfSelection(reset);
        // Closing the result page with tv_sure skips the gateway bind that the first test made
        // from it.
        click(done.getWindow().getDecorView(), R.id.tv_sure);
        stage.returnResult(reset, done);

        // Later the other order alone is bound: the one reset before stays out.
        click(screen, R.id.tv_title_bar_right);
        click(screen, R.id.tv_select_all);
        bindGateway(reset, "L2GW0002");
        stage.opened(reset, ResetBindSuccessActivity.class);
        assertEquals(Collections.singletonList(second), cloud.server().getGatewayBinds().get(0).getOrderIds());

        // An expired session cookie saved as the current user makes the server refuse the next
        // bind.
        ModuleUser user = stage.user();
        user.setUser_cookie("sessionid=expired; Path=/");
        IoTApplication.saveUser(stage.app, user);
        bindGateway(reset, "L2GW0003");
        waitUntil("the refusal", () -> "not signed in".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal toast may appear before the wait dialog's removal runs, so the main looper
        // is drained before checking that the doing fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reset.getSupportFragmentManager().findFragmentByTag("doing"));
    }

    @Test
    public void aGatewayBindAfterAResetThatCannotReachTheServerClosesTheWaitDialog() throws Exception {
        // 2 * 24 * 3600_000 ms back: a single order sent two days ago, which the reset screen
        // lists.
        stage.sentOrder("SF4001", System.currentTimeMillis() - 2 * 24 * 3600_000L);
        ResetStartTimeActivity reset = resetScreen(1);
        click(reset.getWindow().getDecorView(), R.id.tv_title_bar_right);
        click(reset.getWindow().getDecorView(), R.id.tv_select_all);
        ResetBindSuccessActivity done = resetTimeOfSelection(reset);
        click(done.getWindow().getDecorView(), R.id.btn_other_click);
        stage.returnScan(done, QRScannerActivity.class, "extra_scan_result", "{\"mac\":\"L2GW0001\"}");
        stage.returnResult(reset, done);
        // Stopping the server after the reset but before confirming the bind makes only the bind
        // request fail.
        cloud.server().stop();
        click(((DialogFragment) reset.getSupportFragmentManager().findFragmentByTag("bindGateway")).requireView(),
                R.id.btn_confirm_dialog);
        // The doing fragment is the wait dialog; it has to close even though the request failed.
        waitUntil("the wait dialog to close", () -> reset.getSupportFragmentManager().findFragmentByTag("doing") == null);
        assertTrue(cloud.server().getGatewayBinds().isEmpty());
    }

    /**
     * Opens the reset screen with no intent and waits until the list holds exactly orders rows,
     * which the server data supplied by the test determines.
     */
    private ResetStartTimeActivity resetScreen(int orders) {
        ResetStartTimeActivity reset = Robolectric.buildActivity(ResetStartTimeActivity.class).setup().get();
        ListView list = reset.findViewById(R.id.lv_nedd_reset_record);
        waitUntil("the sent orders", () -> list.getAdapter().getCount() == orders);
        return reset;
    }

    /** Sets yesterday as the new start of the selected orders; the result page that follows. */
    private ResetBindSuccessActivity resetTimeOfSelection(ResetStartTimeActivity reset) {
        // The time field opens SetTimeActivity, whose picker, button and confirmation dialog must
        // all be used before a time is returned.
        click(reset.getWindow().getDecorView(), R.id.tv_select_time);
        SetTimeActivity time = stage.opened(reset, SetTimeActivity.class);
        // Yesterday comes from the current clock, so it is always later than the two-day-old send
        // times the tests create.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DateTimePicker) time.findViewById(R.id.date_time_picker)).setDate(yesterday);
        click(time.getWindow().getDecorView(), R.id.bt_date_time);
        // The date button only asks for confirmation; the time counts as chosen once the dialog's
        // confirm button is clicked.
        click(((DialogFragment) time.getSupportFragmentManager().findFragmentByTag("dialog")).requireView(),
                R.id.btn_confirm_dialog);
        // Handing the picked time back to the reset screen sends the reset for the selected orders
        // and then opens the result page.
        stage.returnResult(reset, time);
        return stage.opened(reset, ResetBindSuccessActivity.class);
    }

    /**
     * Scans a gateway whose JSON mac is gateway and confirms the bind for whatever is selected; it
     * does not wait, so callers check the outcome themselves.
     */
    private void bindGateway(ResetStartTimeActivity reset, String gateway) {
        click(reset.getWindow().getDecorView(), R.id.tv_select_bind_gateway);
        stage.returnScan(reset, QRScannerActivity.class, "extra_scan_result", "{\"mac\":\"" + gateway + "\"}");
        click(((DialogFragment) reset.getSupportFragmentManager().findFragmentByTag("bindGateway")).requireView(),
                R.id.btn_confirm_dialog);
    }

    @Test
    public void singleOrderSenderConfiguresTheTagStoresAndRegistersTheOrder() {
        // Registered 330 and a half days ago (half a day either way of the local zone still counts 330).
        cloud.server().addDevice(DEVICE_ID, System.currentTimeMillis() - 330 * 86_400_000L - 43_200_000L);
        SenderActivity sender = Robolectric.buildActivity(SenderActivity.class,
                new Intent(stage.app, SenderActivity.class)).setup().get();
        View form = fragment(sender, SenderFragment.class).requireView();
        // The id is typed in lower case without spaces; the app finds the server record and the
        // tag from it.
        type(form, R.id.et_mmc_id, "aabbccddee01");
        // The server's device record arrives while the phone still looks for the tag.
        waitUntil("the device record", () -> DatabaseManager.getInstance(stage.app).findDevice(DEVICE_ID) != null);
        // The simulated tag only answers while switched on; the finally block switches it off even
        // when an assertion fails, so later tests never find it on.
        stage.tag.switchOn();
        try {
            // Waits for the confirmation fragment to show the tag's live temperature, which proves
            // the tag was read and not only looked up.
            waitUntil("the tag confirmation", () -> sender.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof MmcConfirmFragment && f.getView() != null
                            && text(f.getView(), R.id.tv_now_temp).startsWith("4.5")));
            View confirm = fragment(sender, MmcConfirmFragment.class).requireView();
            // The tag's age from the server: 330 days, near its end.
            assertEquals("330 days", text(confirm, R.id.tv_mmc_time));
            // At 330 days the tag counts as near the end of its life, so the warning is shown.
            assertEquals(View.VISIBLE, confirm.findViewById(R.id.tv_expired_tips).getVisibility());
            click(confirm, R.id.bt_confirm);
            assertTrue(text(form, R.id.tv_now_temp).startsWith("4.5"));

            type(form, R.id.et_courier_id, "SF5001");
            click(form, R.id.parent_type);
            waitUntil("the goods types", () -> sender.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof SelectGoodsTypeFragment));
            // Accepting the goods-type dialog without changing it takes its default, which this
            // test expects to be Vaccines.
            click(fragment(sender, SelectGoodsTypeFragment.class).requireView(), R.id.bt_ok);
            assertEquals("Vaccines", text(form, R.id.tv_goods_type));
            click(form, R.id.bt_order);
            // Placing the order raises the not_check_number dialog, and the order only goes out
            // once it is confirmed.
            click(((DialogFragment) sender.getSupportFragmentManager().findFragmentByTag("not_check_number"))
                    .requireView(), R.id.btn_confirm_dialog);

            waitUntil("the result page", () -> sender.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof SenderResultFragment && f.getView() != null));
            View result = fragment(sender, SenderResultFragment.class).requireView();
            assertEquals(stage.app.getString(R.string.commit_ok), text(result, R.id.tv_result_title));
            // Vaccines: no delay, one record every 5 minutes = 10 units of 30 s.
            assertArrayEquals(new byte[]{0, 0, 10, 0}, stage.tag.settings());
            // The server keeps exactly what the app registered: the tag id as mac and the courier
            // number.
            StoredOrder registered = cloud.server().getOrders().get(0);
            assertEquals(DEVICE_ID, registered.getMac());
            assertEquals("SF5001", registered.getNumber());
            ModuleOrder stored = DatabaseManager.getInstance(stage.app).findOrder(1, DEVICE_ID, "SF5001");
            // A commit state of 1 and an order id equal to the server's id show that the local row
            // was updated from the server's reply.
            assertEquals(1, stored.getCommit_state());
            assertEquals(String.valueOf(registered.getOrderId()), stored.getOrder_id());
        } finally {
            stage.tag.switchOff();
        }
    }
    /**
     * Local records: a sent order's detail opens it for editing its receiver. The update, sent while
     * the network is down, shows as failed and is retried; back on the detail, the new receiver shows.
     */
    @Test
    public void sentRecordIsEditedFromItsDetailAndAFailedUpdateRetried() throws Exception {
        // 3_600_000 ms is one hour, so the record was sent an hour ago.
        int orderId = stage.sentOrder("SF7001", System.currentTimeMillis() - 3_600_000);
        LocalRecordActivity records = Robolectric.buildActivity(LocalRecordActivity.class).setup().get();
        ListView list = records.findViewById(R.id.lv_receive_record);
        waitUntil("the record", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The shadow list creates its row views only when asked, and the click at position 0 needs
        // them.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Draining the main looper runs the fragment transaction that brings up the record detail.
        shadowOf(Looper.getMainLooper()).idle();
        View detail = fragment(records, RecordDetailFragmentSender.class).requireView();
        // The detail's title bar button opens the sender screen on this order for editing.
        click(detail, R.id.tv_title_bar_right);
        SenderActivity reset = stage.opened(records, SenderActivity.class);
        View form = fragment(reset, SenderFragment.class).requireView();
        click(form, R.id.tv_receiver);
        // ModifyInfoActivity answers with the new receiver under the content extra.
        stage.returnScan(reset, ModifyInfoActivity.class, "content", "North Hospital");
        // The network drops every connection while the update goes out.
        ServerSocket down = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) down.accept().close();
            } catch (IOException closed) {
                // the network is back
            }
        }).start();
        // The old proxy port is saved so it can be restored once the update has failed.
        String port = System.getProperty("http.proxyPort");
        String[] keys = {"http.proxyPort", "https.proxyPort"};
        // Both proxy port properties point at the closing socket, and the test relies on the app's
        // requests following them so that each connection is dropped.
        for (String key : keys) System.setProperty(key, String.valueOf(down.getLocalPort()));
        click(form, R.id.bt_order);
        // The update is finished once the result page shows any title.
        waitUntil("the result page", () -> !resultTitle(reset).isEmpty());
        // Restored before the check and the retry, so the retry reaches the real fake server.
        for (String key : keys) System.setProperty(key, port);
        down.close();
        assertEquals(stage.app.getString(R.string.commit_error), resultTitle(reset));

        // Retry resends the same update, now over a working network, and the page changes to
        // commit_ok.
        click(reset.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView(), R.id.bt_retry);
        waitUntil("the update", () -> stage.app.getString(R.string.commit_ok).equals(resultTitle(reset)));
        click(reset.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView(), R.id.bt_continue);
        // Returning to the records screen is what refreshes the detail view that was captured
        // earlier.
        stage.returnResult(records, reset);
        assertEquals("North Hospital", cloud.server().getOrder(orderId).get("client_id"));
        assertEquals("North Hospital", text(detail, R.id.tv_receiver_small));
    }

    /** The title of the result page on top of the sender screen; "" while none is up. */
    private static String resultTitle(SenderActivity screen) {
        // Only a result fragment in the container whose view exists has a title; anything else
        // gives "".
        Fragment top = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return top instanceof SenderResultFragment && top.getView() != null ? text(top.getView(), R.id.tv_result_title) : "";
    }

    @Test
    public void bluetoothListShowsPairedAndFoundDevicesAndReturnsThePickedAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The paired device gets a name, because the list row shows the name, the paired label and
        // the address on separate lines.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals("Printer ( " + stage.app.getString(R.string.has_paired) + " )\n00:11:22:33:44:55",
                devices.getAdapter().getItem(0));

        click(list.getWindow().getDecorView(), R.id.button_scan);
        // Scanning starts discovery on the shadow adapter.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Scale");
        // One ACTION_FOUND broadcast and then DISCOVERY_FINISHED simulate a whole scan; the looper
        // is drained so the receivers run before the list is checked.
        stage.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        stage.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the scan the list holds a single row, the found device, so position 0 is the Scale
        // and not the printer.
        assertEquals(1, devices.getAdapter().getCount());
        // A real row view is passed because the click handler reads the address from the row that
        // was clicked.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(list).getResultIntent().getStringExtra("device_address"));
    }
    @Test
    @Config(shadows = AndroidsAdapter.class)
    public void bluetoothListScanWithBluetoothOffEndsAtOnce() {
        // With Bluetooth off, the AndroidsAdapter shadow makes discovery fail to start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();

        click(list.getWindow().getDecorView(), R.id.button_scan);

        // Since no scan ran, the scan button stays enabled and the list shows only the none_found
        // row.
        assertTrue(list.findViewById(R.id.button_scan).isEnabled());
        assertEquals(stage.app.getString(R.string.none_found),
                ((ListView) list.findViewById(R.id.paired_devices)).getAdapter().getItem(0));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void scannerRetriesABusyCameraAndGivesUpAfterFiveRetries() throws Exception {
        stage.phoneWithCamera();
        // With 1 the first open throws and the next succeeds, so one retry is enough and the scan
        // still returns the id.
        BusyCamera.busyOpens = 1;
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        stage.showToCamera(scanner, "https://tag.example/d.html?t=" + DEVICE_ID);
        assertEquals(DEVICE_ID, shadowOf(scanner).getResultIntent().getStringExtra("extra_scan_result"));

        // With 6, the first open and all five retries throw (6, 5, 4, 3, 2, 1 each pass the
        // check), so the scanner finishes with a toast.
        BusyCamera.busyOpens = 6;
        QRScannerActivity failed = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        assertTrue(failed.isFinishing());
        assertEquals(stage.app.getString(R.string.open_camera_faild), ShadowToast.getTextOfLatestToast());
    }

    /** Android's adapter, which starts no discovery while Bluetooth is off. */
    @Implements(BluetoothAdapter.class)
    public static class AndroidsAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            // isEnabled() is checked first, so with Bluetooth off super.startDiscovery is never
            // called and isDiscovering stays false.
            return isEnabled() && super.startDiscovery();
        }
    }

    /** A camera that another app holds for the first busyOpens opens, which then throw as Android's do. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static because Camera.open is static; set before the scanner is built, and it carries
         * over to later opens in the same test.
         */
        static int busyOpens;

        @Implementation
        protected static Camera open() {
            // Post-decrement compares before counting down: starting at 2, two opens throw and the
            // third succeeds; after that the value goes negative and every open succeeds.
            if (busyOpens-- > 0) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }
}
