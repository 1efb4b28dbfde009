/*
 * Robolectric tests for the sender screens, each starting at the screen that opens a job.
 * SenderStage moves between screens: opened builds the activity that a screen started,
 * returnResult and returnScan feed a result back to the screen that asked, and started returns the
 * intent a screen launched. Afterwards the tests check the fake server's orders, the local
 * database rows, the settings written to the simulated tag, the printer commands, or the toasts.
 * The stage's tag is switched on before every test and off after it. Tests that need it absent,
 * changed or joined by a second tag do that themselves.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import android.view.View;
import com.velviria.miaomiaoce.iot.numberpicker.NumberPicker;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.MmcConfirmActivity;
import com.galnenor.iot.lilly.activity.SelectGoodsTypeActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SenderResultActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.fragment.SendMultipleShipFragment;
import com.galnenor.iot.lilly.fragment.SendMultipleTagFragment;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddContainerActivity;
import android.app.Activity;
import android.widget.ListView;
import coldchain.tag.TemperatureTag;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.activity.PrintQRActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.widget.ViewPagerNotSlide;
import com.velviria.miaomiaoce.iot.numberpicker.DateTimePicker;
import handheld.printer.PrinterServiceLocator;
import handheld.printer.RecordingPrinterService;
import java.util.Calendar;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertFalse;
import com.galnenor.iot.pro2.R;

import coldchain.server.StoredOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The Pro sender's jobs, each run from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class SenderJobsTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();
    /**
     * A new stage is built in setUp for every test, over this test's server.
     */
    private SenderStage stage;

    @Before
    public void setUp() throws Exception {
        stage = new SenderStage(cloud);
        // The tag must be on for the confirm screens to read a temperature. tearDown switches it
        // off so no test inherits it.
        stage.tag.switchOn();
    }

    @After
    public void tearDown() {
        stage.tag.switchOff();
    }

    @Test
    public void shipTabConfiguresTheTagAndRegistersEveryShipment() {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        // Setup adds the ship and tag tab fragments later, so the tests wait for both before
        // reaching their views.
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        View ship = fragment(home, SendMultipleShipFragment.class).requireView();

        // Typing the tag id starts the device check, which opens the confirm screen.
        type(ship, R.id.et_mmc_id, "aabbccddee01");
        MmcConfirmActivity confirm = stage.opened(home, MmcConfirmActivity.class);
        View confirmView = confirm.getWindow().getDecorView();
        // Confirm is refused until the server's day count (only its reply fills tv_mmc_time) has come.
        waitUntil("the tag's temperature and day count", () -> text(confirmView, R.id.tv_now_temp).startsWith("4.5")
                && text(confirmView, R.id.tv_mmc_time).equals("0 days"));
        click(confirmView, R.id.bt_confirm);
        // Confirming hands the tag back to the home screen, whose ship tab then shows the tag's
        // temperature.
        stage.returnResult(home, confirm);
        assertTrue(text(ship, R.id.tv_now_temp).startsWith("4.5"));

        click(ship, R.id.parent_type);
        SelectGoodsTypeActivity picker = stage.opened(home, SelectGoodsTypeActivity.class);
        ((NumberPicker) picker.findViewById(R.id.type_selector)).setValue(1);
        click(picker.getWindow().getDecorView(), R.id.bt_ok);
        stage.returnResult(home, picker);
        assertEquals("Frozen goods", text(ship, R.id.tv_goods_type));

        // Two shipment numbers are added through the same form, each returned to the home screen
        // before the next.
        for (String number : new String[]{"SF1001", "SF1002"}) {
            click(ship, R.id.parent_add_nums);
            SendAddShipmentActivity add = stage.opened(home, SendAddShipmentActivity.class);
            type(add.getWindow().getDecorView(), R.id.et_courier_id, number);
            click(add.getWindow().getDecorView(), R.id.bt_order);
            stage.returnResult(home, add);
        }
        type(ship, R.id.et_container, "BOX-7");
        // Ordering writes the settings to the tag and registers every added number on the server.
        click(ship, R.id.bt_order);

        Intent result = SenderStage.started(home, SenderResultActivity.class);
        assertTrue(result.getBooleanExtra("isSucceed", false));
        // Frozen goods: no delay, one record every 10 minutes = 20 units of 30 s.
        assertArrayEquals(new byte[]{0, 0, 20, 0}, stage.tag.settings());
        // Server orders appear in the order the numbers were added, and each carries the tag and
        // the container number.
        List<StoredOrder> orders = cloud.server().getOrders();
        assertEquals(2, orders.size());
        assertEquals("SF1001", orders.get(0).getNumber());
        assertEquals("SF1002", orders.get(1).getNumber());
        assertEquals(DEVICE_ID, orders.get(1).getMac());
        assertEquals("BOX-7", orders.get(1).get("traynumber"));
        DatabaseManager db = DatabaseManager.getInstance(stage.app);
        // The local row is marked committed (1) and holds the server's order id.
        assertEquals(1, db.findOrder(1, DEVICE_ID, "SF1002").getCommit_state());
        assertEquals(String.valueOf(orders.get(1).getOrderId()), db.findOrder(1, DEVICE_ID, "SF1002").getOrder_id());
    }

    @Test
    public void tagTabRegistersTheTagsOfEachContainerForOneShipment() {
        // A second tag is switched on so its scanned id finds a device; finally switches it off
        // even when an assertion fails.
        TemperatureTag second = new TemperatureTag("AA:BB:CC:DD:EE:02").temperature(5.0f).switchOn();
        try {
            SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
            waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
            // Switches to the tag tab, whose form takes a single shipment number.
            click(home.getWindow().getDecorView(), R.id.tv_tab_multi_tag);
            View tags = fragment(home, SendMultipleTagFragment.class).requireView();
            type(tags, R.id.et_courier_id, "SF2001");
            click(tags, R.id.tv_receiver);
            stage.returnScan(home, ModifyInfoActivity.class, "content", "City Clinic");

            click(tags, R.id.parent_add_container);
            SendAddContainerActivity add = stage.opened(home, SendAddContainerActivity.class);
            View addView = add.getWindow().getDecorView();
            click(addView, R.id.tv_title_container_id);
            // The container type comes from a popup list; item 1 gives the "Tray ID" title checked
            // below.
            ListView types = shadowOf(stage.app).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.lv_pop_window);
            types.performItemClick(null, 1, 1);
            type(addView, R.id.et_container_id, "TRAY-1");
            click(addView, R.id.parent_goods_type);
            SelectGoodsTypeActivity picker = stage.opened(add, SelectGoodsTypeActivity.class);
            // OK without turning the wheel keeps entry 0, Vaccines, which the settings check below
            // depends on.
            click(picker.getWindow().getDecorView(), R.id.bt_ok);
            stage.returnResult(add, picker);
            // One id is written in lowercase without separators, the other in uppercase with
            // spaces. Both must be accepted as tags, giving two device rows.
            for (String id : new String[]{"aabbccddee01", "AABB CCDD EE02"}) {
                addScannedTag(add, id);
            }
            ListView devices = add.findViewById(R.id.lv_devices);
            assertEquals(2, devices.getAdapter().getCount());
            // A long press on row 1 removes the second tag, leaving one row.
            devices.getOnItemLongClickListener().onItemLongClick(devices, null, 1, 1);
            assertEquals(1, devices.getAdapter().getCount());
            assertEquals("Tray ID", text(addView, R.id.tv_title_container_id));
            click(addView, R.id.btn_done);
            stage.returnResult(home, add);

            click(tags, R.id.bt_order);

            Intent result = SenderStage.started(home, SenderResultActivity.class);
            assertTrue(result.getBooleanExtra("isSucceed", false));
            // Vaccines: no delay, one record every 5 minutes = 10 units of 30 s.
            assertArrayEquals(new byte[]{0, 0, 10, 0}, stage.tag.settings());
            // The removed tag is not registered.
            List<StoredOrder> orders = cloud.server().getOrders();
            assertEquals(1, orders.size());
            assertEquals(DEVICE_ID, orders.get(0).getMac());
            assertEquals("SF2001", orders.get(0).getNumber());
            assertEquals("TRAY-1", orders.get(0).get("traynumber"));
            // client_id carries the receiver text that the scan returned earlier.
            assertEquals("City Clinic", orders.get(0).get("client_id"));
            DatabaseManager db = DatabaseManager.getInstance(stage.app);
            assertEquals(1, db.findOrder(1, DEVICE_ID, "SF2001").getCommit_state());
            assertEquals(String.valueOf(orders.get(0).getOrderId()), db.findOrder(1, DEVICE_ID, "SF2001").getOrder_id());
        } finally {
            second.switchOff();
        }
    }

    @Test
    public void aLowBatteryReadWhileTheConfirmScreenIsStoppedIsShownOnReturn() {
        // The tag is off while the screens open, and its battery is set to 140 before the reading
        // arrives.
        stage.tag.switchOff();
        stage.tag.battery(140);
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        type(fragment(home, SendMultipleShipFragment.class).requireView(), R.id.et_mmc_id, "aabbccddee01");
        // The confirm screen is built from the intent the home screen started, then paused and
        // stopped at once, so the tag's reading arrives while it is stopped.
        ActivityController<MmcConfirmActivity> confirm = Robolectric.buildActivity(MmcConfirmActivity.class,
                SenderStage.started(home, MmcConfirmActivity.class)).setup().pause().stop();
        // Switching the tag on now lets its reading reach the stopped screen.
        stage.tag.switchOn();
        View confirmView = confirm.get().getWindow().getDecorView();
        waitUntil("the tag's temperature", () -> text(confirmView, R.id.tv_now_temp).startsWith("4.5"));

        // On return, the low_power dialog must be shown and no "doing" wait dialog left.
        confirm.restart().resume();
        assertNotNull(confirm.get().getSupportFragmentManager().findFragmentByTag("low_power"));
        assertNull(confirm.get().getSupportFragmentManager().findFragmentByTag("doing"));
    }

    @Test
    public void tagTabUploadsOnlyTheTagsWhoseRowsItCouldStore() {
        // This phone already holds the tag's row for the shipment (an earlier send), so it is not stored again.
        ModuleOrder earlier = new ModuleOrder();
        // Operate 1 is the value that findOrder(1, …) reads for sender rows elsewhere in these
        // tests.
        earlier.setOperate(1);
        earlier.setMac(DEVICE_ID);
        earlier.setNumber("SF2001");
        earlier.setStart_time(new java.util.Date());
        // The row is inserted before the home screen opens, so the order attempt meets it.
        DatabaseManager.getInstance(stage.app).insertOrder(earlier);
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        click(home.getWindow().getDecorView(), R.id.tv_tab_multi_tag);
        View tags = fragment(home, SendMultipleTagFragment.class).requireView();
        type(tags, R.id.et_courier_id, "SF2001");
        click(tags, R.id.parent_add_container);
        SendAddContainerActivity add = stage.opened(home, SendAddContainerActivity.class);
        click(add.getWindow().getDecorView(), R.id.parent_goods_type);
        SelectGoodsTypeActivity picker = stage.opened(add, SelectGoodsTypeActivity.class);
        click(picker.getWindow().getDecorView(), R.id.bt_ok);
        stage.returnResult(add, picker);
        addScannedTag(add, DEVICE_ID);
        click(add.getWindow().getDecorView(), R.id.btn_done);
        stage.returnResult(home, add);

        click(tags, R.id.bt_order);
        SenderStage.started(home, SenderResultActivity.class);
        // The row could not be stored, so nothing is uploaded and the server holds no order.
        assertTrue(cloud.server().getOrders().isEmpty());
    }

    @Test
    public void homeShowsTheCompanyAndItsLogoAndKeepsTheChosenTab() {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        View bar = home.getWindow().getDecorView();
        // The title bar shows the signed-in user's company, and the logo view becomes visible once
        // its image has loaded.
        assertEquals("Example Logistics", text(bar, R.id.tv_title_bar_left));
        waitUntil("the logo", () -> bar.findViewById(R.id.iv_title_bar_start).getVisibility() == View.VISIBLE);

        click(bar, R.id.tv_tab_multi_tag);
        // Choosing the tag tab saves position 1 on the stored user.
        assertEquals(1, stage.user().getSend_tab_position());
        click(bar, R.id.iv_title_bar_end);
        SenderStage.started(home, SettingsActivity.class);

        // A new home screen opens on tab 1, read back from the saved user.
        SendMultipleActivity again = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        assertEquals(1, ((ViewPagerNotSlide) again.findViewById(R.id.fragment_container_vp)).getCurrentItem());
    }

    @Test
    public void aLogoNamedWithoutAnExtensionIsShown() {
        ModuleUser user = stage.user();
        // The logo URL's last path segment has no file extension, and the image must still load
        // and be shown.
        user.setUrl("http://cloud.example/media/logo/1");
        IoTApplication.saveUser(stage.app, user);
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the logo", () -> home.findViewById(R.id.iv_title_bar_start).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDeviceCheckThatCannotReachTheServerClosesTheWaitDialog() {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        // The server stops only after the tabs are up, so it is the device check that fails to
        // connect.
        cloud.server().stop();
        type(fragment(home, SendMultipleShipFragment.class).requireView(), R.id.et_mmc_id, "aabbccddee01");
        // The wait dialog must close, and the no-connection toast is shown.
        waitUntil("the wait dialog to close", () -> home.getSupportFragmentManager().findFragmentByTag("doing") == null);
        assertEquals(stage.app.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyAfterTheStateWasSavedClosesTheWaitDialogWhenTheScreenComesBack() {
        ActivityController<SendMultipleActivity> screen = Robolectric.buildActivity(SendMultipleActivity.class).setup();
        SendMultipleActivity home = screen.get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        ((TextView) fragment(home, SendMultipleShipFragment.class).requireView().findViewById(R.id.et_mmc_id))
                .setText("aabbccddee01");
        // As older Android saves the state: after pausing, before stopping; the reply comes after.
        screen.pause().saveInstanceState(new Bundle());
        // The confirm screen is launched only once the reply is handled, which happens after the
        // state was saved.
        SenderStage.started(home, MmcConfirmActivity.class);
        // Resuming and idling runs the deferred work; the "doing" dialog must be gone.
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("doing"));
    }

    @Test
    public void goodsTypePickerListsTheRangesInTheUsersUnitAndReturnsTheChosenOne() {
        ModuleUser user = stage.user();
        // Unit 1 shows temperatures in °F.
        user.setTemperature_unit(1);
        IoTApplication.saveUser(stage.app, user);
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        View ship = fragment(home, SendMultipleShipFragment.class).requireView();

        click(ship, R.id.parent_type);
        SelectGoodsTypeActivity picker = stage.opened(home, SelectGoodsTypeActivity.class);
        NumberPicker wheel = picker.findViewById(R.id.type_selector);
        // Frozen goods is a version 1 profile: its range comes from the type-0 trigger.
        assertEquals("Vaccines \t 35.6~46.4", wheel.getDisplayedValues()[0]);
        assertEquals("Frozen goods \t -13.0~5.0", wheel.getDisplayedValues()[1]);
        wheel.setValue(1);
        click(picker.getWindow().getDecorView(), R.id.bt_ok);
        stage.returnResult(home, picker);

        assertEquals("Frozen goods", text(ship, R.id.tv_goods_type));
        // The ship tab shows the chosen range with the °F sign.
        assertEquals("-13.0~5.0 °F", text(ship, R.id.tv_goods_temp_range));
    }

    @Test
    public void addShipmentReturnsTheNumberAndReceiverAndARepeatedNumberIsRefused() {
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        waitUntil("the tabs", () -> home.getSupportFragmentManager().getFragments().size() == 2);
        View ship = fragment(home, SendMultipleShipFragment.class).requireView();
        // The same number is added twice; the second time it must be refused.
        for (int i = 0; i < 2; i++) {
            click(ship, R.id.parent_add_nums);
            SendAddShipmentActivity add = stage.opened(home, SendAddShipmentActivity.class);
            View form = add.getWindow().getDecorView();
            // The order button stays disabled until a number is entered.
            assertFalse(form.findViewById(R.id.bt_order).isEnabled());
            type(form, R.id.et_courier_id, "SF3001");
            click(form, R.id.tv_receiver_phone);
            // The returned phone has spaces at both ends and is shown trimmed.
            stage.returnScan(add, ModifyInfoActivity.class, "content", " 555-0100 ");
            assertEquals("555-0100", text(form, R.id.tv_receiver_phone));
            click(form, R.id.bt_order);
            stage.returnResult(home, add);
        }
        // Only one number is listed, and the repeat toast is shown.
        assertEquals(1, ((ListView) ship.findViewById(R.id.lv_nums)).getAdapter().getCount());
        assertEquals(stage.app.getString(R.string.msg_repeat_order), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setTimeRefusesTheFutureAndReturnsThePickedTime() {
        // With extra_type 422 the screen refuses a future time, as the toast below shows.
        Intent start = new Intent(stage.app, SetTimeActivity.class).putExtra("extra_type", 422);
        SetTimeActivity screen = Robolectric.buildActivity(SetTimeActivity.class, start).setup().get();
        DateTimePicker picker = screen.findViewById(R.id.date_time_picker);
        // The wheels start at now; turning the day (or month, hour) wheel forward gives a future time.
        List<NumberPicker> wheels = new java.util.ArrayList<>();
        collectWheels(picker, wheels);
        // Indices 2, 1 and 3 are the day, month and hour wheels in collectWheels order. The first
        // wheel not at its maximum is turned up by one; on a month's last day, for example, the
        // month wheel is turned instead.
        for (int i : new int[]{2, 1, 3}) {
            if (wheels.get(i).getValue() < wheels.get(i).getMaxValue()) {
                wheels.get(i).setValue(wheels.get(i).getValue() + 1);
                break;
            }
        }
        click(screen.getWindow().getDecorView(), R.id.bt_date_time);
        assertEquals(stage.app.getString(R.string.date_out_of_range), ShadowToast.getTextOfLatestToast());
        // A refused time leaves the screen open.
        assertFalse(screen.isFinishing());

        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -2);
        // Two days back is always past, so the result is OK and extra_value carries a Calendar on
        // that day of the year.
        picker.setDate(past);
        click(screen.getWindow().getDecorView(), R.id.bt_date_time);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Calendar picked = (Calendar) shadowOf(screen).getResultIntent().getSerializableExtra("extra_value");
        assertEquals(past.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void resetStartTimeAsksForConfirmationBeforeReturningTheTime() {
        // With extra_type 44 the screen asks for confirmation in a dialog tagged "dialog" before
        // returning the time.
        Intent start = new Intent(stage.app, SetTimeActivity.class).putExtra("extra_type", 44);
        SetTimeActivity screen = Robolectric.buildActivity(SetTimeActivity.class, start).setup().get();
        click(screen.getWindow().getDecorView(), R.id.bt_date_time);
        // The first tap only shows the dialog; the screen finishes after confirm is clicked.
        assertFalse(screen.isFinishing());
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag("dialog");
        click(dialog.requireView(), R.id.btn_confirm_dialog);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aQuickSecondTapOnConfirmKeepsTheOneConfirmation() {
        Intent start = new Intent(stage.app, SetTimeActivity.class).putExtra("extra_type", 44);
        SetTimeActivity screen = Robolectric.buildActivity(SetTimeActivity.class, start).setup().get();
        View confirm = screen.findViewById(R.id.bt_date_time);
        // Both taps happen before the main looper runs the pending transaction. After idling, the
        // tagged dialog must still be added.
        confirm.performClick();
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("dialog").isAdded());
    }

    @Test
    public void printQrPrintsTheDeviceBarcodeOrSaysThePrinterIsNotConnected() {
        PrintQRActivity screen = Robolectric.buildActivity(PrintQRActivity.class).setup().get();
        View form = screen.getWindow().getDecorView();
        click(form, R.id.iv_scan);
        // The scan result is the device id that the barcode must carry.
        stage.returnScan(screen, QRScannerActivity.class, "extra_scan_result", DEVICE_ID);
        RecordingPrinterService printer = PrinterServiceLocator.getRecordingService();
        int before = printer.getCommands().size();
        click(form, R.id.btn_confirm);
        // Only commands after the saved count are checked: a barcode with the device id and an
        // "ID:" label.
        List<RecordingPrinterService.Command> printed = printer.getCommands().subList(before, printer.getCommands().size());
        assertTrue(printed.toString(), printed.toString().contains("printBarcode"));
        assertTrue(printed.toString(), printed.toString().contains(DEVICE_ID));
        assertTrue(printed.toString(), printed.toString().contains("ID:" + DEVICE_ID));

        // Once the printer manager is disconnected, confirming shows the print-failed toast.
        com.galnenor.iot.lilly.sunmi.SunmiPrinterManager.getInstance().disconnect(screen);
        click(form, R.id.btn_confirm);
        assertEquals(stage.app.getString(R.string.toast_print_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Year, month, day, hour and minute wheels, in layout order. */
    private static void collectWheels(View view, List<NumberPicker> wheels) {
        // Depth-first walk that adds each NumberPicker in child order and does not look inside a
        // picker.
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectWheels(group.getChildAt(i), wheels);
        }
    }

    /** Scans a tag into the container and confirms its settings on the confirm screen. */
    private void addScannedTag(SendAddContainerActivity add, String id) {
        // The add-device row opens the scanner, and the scanned id then opens the tag's confirm
        // screen.
        click(add.getWindow().getDecorView(), R.id.parent_add_device);
        stage.returnScan(add, QRScannerActivity.class, "extra_scan_result", id);
        MmcConfirmActivity confirm = stage.opened(add, MmcConfirmActivity.class);
        View confirmView = confirm.getWindow().getDecorView();
        // Confirm is only usable once the button is enabled, a temperature is shown and the day
        // count reads "0 days".
        waitUntil("the tag's temperature and day count", () -> confirmView.findViewById(R.id.bt_confirm).isEnabled()
                && !text(confirmView, R.id.tv_now_temp).isEmpty() && text(confirmView, R.id.tv_mmc_time).equals("0 days"));
        click(confirmView, R.id.bt_confirm);
        // The confirm screen finishes after the settings are written; only then is its result
        // handed back.
        waitUntil("the settings written", confirm::isFinishing);
        stage.returnResult(add, confirm);
    }
}
