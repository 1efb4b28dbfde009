/*
 * Drives the one-field editor (ModifyInfoActivity) both from the shipment screen and directly by
 * its modify_type extra, checking each type's title, whether it offers scanning, the permission
 * and location prompts before a scan, and the scanner intent it sends. It then checks that both
 * the network callback and the connectivity broadcast start CommitService. An editor is always
 * built from the intent its caller started, finished through the confirm button, and handed back
 * by returnResult, so data flows the way a user's taps would carry it. Granted permissions,
 * started activities and started services all live on the shared Robolectric application, which is
 * why the network tests clear started services first.
 */
package com.galnenor.iot.lilly.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendAddShipmentActivity;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.util.NetworkChangeReceiver;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

// The one-field editor from the screen that opens it, and the uploader started when the network is back.
@RunWith(RobolectricTestRunner.class)
public class MoreAccountJobsTest {
    /**
     * The Robolectric application for the running test; its shadow holds the granted permissions
     * and the started-services queue that the network tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a view's current text, and throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title(int field) {
        // Formats str_modify_pre with the field's label, so the expected title follows the loaded
        // resources rather than a fixed string.
        return app.getString(R.string.str_modify_pre, app.getString(field));
    }

    /** The user answers the system's permission dialog with "allow". */
    private void allow(Activity activity) {
        // Reads the most recent request, so each call answers only the prompt now showing; two
        // calls in a row answer two prompts in the order they were asked.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants in the shadow first, so a later permission check by the activity agrees with the
        // result delivered below.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array holds only zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Finishes the started screen with its result and hands that result to the screen that started it. */
    private static void returnResult(Activity caller, IntentForResult started, Activity callee) {
        // Fails here if confirm did not finish the editor, before its result code and intent are
        // read.
        assertTrue(callee.isFinishing());
        // Passing the original request intent lets the shadow match it to its request code and
        // call the caller's onActivityResult.
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void editedAndScannedCourierIdsReturnToTheShipmentScreen() {
        SendAddShipmentActivity shipment = Robolectric.buildActivity(SendAddShipmentActivity.class).setup().get();
        shipment.findViewById(R.id.iv_courier_arrow).performClick();
        // The arrow opens the editor for a result with request code 51, the same value the other
        // tests pass as modify_type for a courier id.
        IntentForResult open = shadowOf(shipment).getNextStartedActivityForResult();
        assertEquals(51, open.requestCode);
        ModifyInfoActivity edit = Robolectric.buildActivity(ModifyInfoActivity.class, open.intent).setup().get();
        assertEquals(title(R.string.courier_id), text(edit, R.id.tv_title_bar_center));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.iv_scan).getVisibility());
        // Confirm is disabled before any text has been entered.
        assertFalse(edit.findViewById(R.id.btn_confirm).isEnabled());

        ((EditText) edit.findViewById(R.id.et_content)).setText(" SF1001 ");
        edit.findViewById(R.id.btn_confirm).performClick();
        returnResult(shipment, open, edit);
        assertEquals("SF1001", text(shipment, R.id.et_courier_id));
        // The order button is enabled once the returned id is shown.
        assertTrue(shipment.findViewById(R.id.bt_order).isEnabled());

        // reopened with the current value, the scan button takes the courier barcode instead
        shipment.findViewById(R.id.iv_courier_arrow).performClick();
        // The reopened editor gets the id already on the shipment screen as its starting text.
        IntentForResult reopen = shadowOf(shipment).getNextStartedActivityForResult();
        ModifyInfoActivity rescan = Robolectric.buildActivity(ModifyInfoActivity.class, reopen.intent).setup().get();
        assertEquals("SF1001", text(rescan, R.id.et_content));
        // With location and camera granted up front, the scan click below starts the scanner at
        // once with no prompts to answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        rescan.findViewById(R.id.iv_scan).performClick();
        IntentForResult scan = shadowOf(rescan).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // scan_type 1 marks the courier scan; the device-id path sends no scan_type at all, so
        // getIntExtra would fall back to 0 there.
        assertEquals(1, scan.intent.getIntExtra("scan_type", 0));
        // The reply copies the scanner intent and adds the result; its trailing space is trimmed,
        // as the next assertion shows.
        shadowOf(rescan).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent(scan.intent).putExtra("extra_scan_result", "SF2002 "));
        assertEquals("SF2002", text(rescan, R.id.et_content));
        rescan.findViewById(R.id.btn_confirm).performClick();
        // Returned like the first edit, the scanned id replaces "SF1001" on the shipment screen.
        returnResult(shipment, reopen, rescan);
        assertEquals("SF2002", text(shipment, R.id.et_courier_id));
    }

    @Test
    public void eachFieldHasItsTitleAndOnlyIdsAreScanned() {
        // Indexed by type - 52: type 52 expects the receiver name title, 53 contacts, 54 address
        // and 55 phone.
        int[] titles = {R.string.title_receiver_name, R.string.title_receiver_contacts,
                R.string.title_receiver_address, R.string.title_receiver_phone};
        for (int type = 52; type <= 55; type++) {
            ModifyInfoActivity edit = Robolectric.buildActivity(ModifyInfoActivity.class,
                    new Intent(app, ModifyInfoActivity.class).putExtra("modify_type", type)).setup().get();
            assertEquals(title(titles[type - 52]), text(edit, R.id.tv_title_bar_center));
            // None of the receiver fields offers scanning; only the device-id and courier-id types
            // show the scan button.
            assertEquals(View.GONE, edit.findViewById(R.id.iv_scan).getVisibility());
        }
        // a device (MMC) id asks for location services before scanning
        ModifyInfoActivity device = Robolectric.buildActivity(ModifyInfoActivity.class,
                new Intent(app, ModifyInfoActivity.class).putExtra("modify_type", 50)).setup().get();
        assertEquals(title(R.string.mmc_id), text(device, R.id.tv_title_bar_center));
        // With location services off, the scan click shows the enable_location dialog instead of
        // asking for permissions.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        device.findViewById(R.id.iv_scan).performClick();
        // The dialog is added through a fragment transaction; running pending ones lets
        // findFragmentByTag see it at once.
        device.getSupportFragmentManager().executePendingTransactions();
        CustomDialog dialog = (CustomDialog) device.getSupportFragmentManager().findFragmentByTag("enable_location");
        dialog.getView().findViewById(R.id.btn_confirm_dialog).performClick();
        // Confirming the dialog sends the user to the system's location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(device).getNextStartedActivity().getAction());
        // with location on, the location and camera grants lead to the device scanner
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        device.findViewById(R.id.iv_scan).performClick();
        // Two prompts come in turn, location and then camera, and each is answered by its own
        // allow call.
        allow(device);
        allow(device);
        IntentForResult scan = shadowOf(device).getNextStartedActivityForResult();
        // The device scan uses request code 2 and sends no scan_type, unlike the courier path's 3
        // and 1.
        assertEquals(2, scan.requestCode);
        assertFalse(scan.intent.hasExtra("scan_type"));
    }

    @Test
    public void grantingLocationForACourierIdStillOpensTheCourierScanner() {
        ModifyInfoActivity courier = Robolectric.buildActivity(ModifyInfoActivity.class,
                new Intent(app, ModifyInfoActivity.class).putExtra("modify_type", 51)).setup().get();
        // Even for a barcode, the first prompt asks for location.
        courier.findViewById(R.id.iv_scan).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(courier).getLastRequestedPermission().requestedPermissions[0]);
        allow(courier);
        assertEquals(Manifest.permission.CAMERA, shadowOf(courier).getLastRequestedPermission().requestedPermissions[0]);
        allow(courier);
        IntentForResult scan = shadowOf(courier).getNextStartedActivityForResult();
        // After the location grant the courier path keeps its own request code 3 rather than the
        // device's 2.
        assertEquals(3, scan.requestCode);
        // the courier mode: courier title and barcode layout, not the device's QR one
        assertEquals(1, scan.intent.getIntExtra("scan_type", 0));
    }

    @Test
    public void networkComingBackStartsTheUploader() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Services started while the application was being set up would otherwise be returned
        // first by getNextStartedService.
        shadowOf(app).clearStartedServices();
        // Exactly one callback is registered before the test does anything.
        assertEquals(1, connectivity.getNetworkCallbacks().size());

        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // Every registered callback is told that a network is available, as the platform does
            // on reconnect.
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }

        // Reconnecting alone starts the uploader.
        assertEquals(CommitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void connectivityBroadcastStartsTheUploaderOnlyWhenConnected() {
        // registered as IoTApplication registers it below API 21
        app.registerReceiver(new NetworkChangeReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        shadowOf(app).clearStartedServices();

        // A disconnected Wi-Fi network as the active one: the broadcast below must leave the
        // uploader unstarted.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts reach receivers on the main looper; idling runs the receiver before the
        // check.
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The same broadcast with a connected network now starts CommitService.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(CommitService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
