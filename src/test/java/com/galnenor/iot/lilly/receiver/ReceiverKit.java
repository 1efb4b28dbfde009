/*
 * Holds the helpers every receiver test drives the app with: signing a user in, registering an
 * order as the sender's phone would, storing a finished receive in SQLite, answering BleService
 * binds and running a requested CommitService. Screen helpers type an id on the home screen's MMC
 * tab and then wait for the dialog or the next screen it brings up. Every wait goes through
 * loopUntil, which runs the main looper until a condition holds. Calls that post work, such as
 * Volley replies or service callbacks, must therefore be followed by such a wait before their
 * results are read.
 */
package com.galnenor.iot.lilly.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.StartedScreens;
import com.galnenor.iot.lilly.activity.ReceiverActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivityDefault;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.fragment.ReceiverFragmentScanMMC;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import coldchain.server.CloudServer;

/** Shared setup of the receiver tests: the signed-in user, a sent order, BleService, CommitService. */
final class ReceiverKit {
    /**
     * The tag's address without colons: it is what is typed on the MMC tab and the key under which
     * orders are registered and records stored, while tags themselves are built with the colon
     * form.
     */
    static final String MAC = "AABBCCDDEE01";
    /** The tag's interval: 10 units of 30 s. */
    static final long INTERVAL_MS = 300_000;

    /** Held as Android holds a running service (BleService's handler keeps it only weakly). */
    private static BleService bleService;
    /**
     * Set when runStartedCommitService runs a service, so the running service stays referenced for
     * the rest of the test.
     */
    private static CommitService commitService;

    private ReceiverKit() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the account in on the stand-in and saves it as the app's user, as the login screen does. */
    static ModuleUser signIn(CloudServer server, String username, int companyId, int unit) throws Exception {
        ModuleUser user = new ModuleUser();
        user.setUsername(username);
        user.setCompany("Example Pharmacy");
        user.setCompany_id(companyId);
        user.setTemperature_unit(unit);
        user.setUser_role(2);
        user.setLanguage(4);
        // The cookie wraps the session id the server issued for this user, in the same form as the
        // sender's cookie in registerSentOrder.
        user.setUser_cookie("sessionid=" + server.signIn(username) + "; Path=/");
        IoTApplication.saveUser(app(), user);
        // The permissions the user grants at the screens' first start.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // DatabaseManager keeps one instance per process and reads the company from the user once.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new instance for the user
        // saved above; without it, an instance from an earlier test would keep that test's
        // company.
        instance.set(null, null);
        return user;
    }

    /** What the sender's phone registers: an order on the tag, started at start (epoch ms). */
    static int registerSentOrder(CloudServer server, String number, long start) throws Exception {
        // The server receives the start in UTC to the second, so any milliseconds of start are
        // dropped.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject body = new JSONObject()
                .put("mac", MAC).put("number", number).put("start_time", utc.format(new Date(start)))
                .put("operate", 1).put("status", 1).put("good_type", "Vaccines").put("profile_id", 1)
                .put("high_temp", 8).put("low_temp", 2).put("record_interval", 5).put("version", 0)
                .put("client_id", "City Clinic").put("company_address", "1 Main St")
                .put("contact_id", "Ann").put("contact_number", "555-0100").put("content", "{\"triggers\":[]}");
        // The order is registered under a session of its own for the sender account, apart from
        // the receiver's cookie.
        String cookie = "sessionid=" + server.signIn("sender") + "; Path=/";
        JSONObject reply = post("iot/order/register/", cookie, body);
        // Returns the server's id of the new order; a failed request has already thrown from post.
        return reply.getInt("order_id");
    }

    /**
     * A shipment as a finished receive leaves it in SQLite: the record (operate 2) and one reading
     * per interval from start.
     */
    static ModuleOrder storeReceived(String number, long start, String orderId, int commitState, float... readings) {
        DatabaseManager db = DatabaseManager.getInstance(app());
        ModuleOrder order = new ModuleOrder();
        order.setOperate(2);
        order.setMac(MAC);
        order.setNumber(number);
        order.setOrder_id(orderId);
        order.setStart_time(new Date(start));
        // End falls one interval after the last reading: with three readings and start s, readings
        // fall at s+300000, s+600000 and s+900000, and end at s+1200000.
        order.setEnd_time(new Date(start + (readings.length + 1) * INTERVAL_MS));
        order.setGood_type("Vaccines");
        order.setLow_temp(2f);
        order.setHigh_temp(8f);
        order.setRecord_interval(5f);
        order.setSoftware_ver("405");
        order.setModel_num("MOT-U201");
        order.setContent("{\"triggers\":[]}");
        order.setClient_id("City Clinic");
        order.setDataSize(readings.length);
        order.setCommit_state(commitState);
        List<ModuleTemperature> temps = new ArrayList<>();
        for (int i = 0; i < readings.length; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setSeq_no(i);
            t.setTime(start + (i + 1) * INTERVAL_MS);
            t.setTemperature(readings[i]);
            temps.add(t);
            // Any reading outside the limits 2 to 8 set above flags the record; 8 or 2 themselves
            // stay normal.
            if (readings[i] > 8f || readings[i] < 2f) order.setIs_abnormal(true);
        }
        // Readings and record are written under the same address and number that findOrder and
        // getTemperatures look up.
        db.insertTemperatures(temps, MAC, number);
        db.insertOrder(order);
        return order;
    }

    /** One request through the app's own Volley client, waiting for its reply. */
    static JSONObject post(String path, String cookie, JSONObject body) {
        // The callbacks run on the main looper during loopUntil, so their answers are carried out
        // through references; the wait ends when either one is set.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        IoTApplication.getDataCenter().sendPost(app(), path, "1", cookie, body, reply::set, new ErrorCallback() {
            @Override
            public void reportError(String tag, String text) {
                error.set(text);
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                error.set(String.valueOf(volleyError));
            }
        });
        loopUntil(() -> reply.get() != null || error.get() != null);
        // An error text becomes an AssertionError naming the path; a request that gets no answer
        // at all ends in loopUntil's timeout.
        if (reply.get() == null) throw new AssertionError(path + ": " + error.get());
        return reply.get();
    }

    /** Bluetooth on, and bindService(BleService) answered with a real BleService, as Android does. */
    static void bleServiceBindable() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A real service is created so the screen's bind receives its binder, and the static field
        // keeps it referenced.
        bleService = Robolectric.buildService(BleService.class).create().get();
        // Only bind intents for BleService are answered this way, so the tests call this before
        // the receive screen is built and binds.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), BleService.class),
                new ComponentName(app(), BleService.class), bleService.onBind(new Intent()));
    }

    /** Runs the CommitService start the app asked for (Robolectric only records startService). */
    static boolean runStartedCommitService() {
        Intent started;
        // Started intents are consumed while searching: starts of other services before the first
        // CommitService are dropped, and a later CommitService start stays queued.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent() != null && CommitService.class.getName().equals(started.getComponent().getClassName())) {
                // The recorded intent is handed to the service, which is created and given one
                // start command with flags 0 and start id 1.
                commitService = Robolectric.buildService(CommitService.class, started).create().startCommand(0, 1).get();
                return true;
            }
        }
        return false;
    }

    /** The Pro receiver home with the id typed on its MMC tab and confirmed. */
    static FragmentActivity typeOnMmcTab(String mmcId) {
        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivityDefault.class).setup().get();
        View tab = null;
        // If several MMC tab fragments exist, the last one wins; if none exists, tab stays null
        // and the next line throws a NullPointerException.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReceiverFragmentScanMMC) tab = fragment.getView();
        }
        ((EditText) tab.findViewById(R.id.et_id)).setText(mmcId);
        // Confirming starts the lookup of the typed id; its outcome appears later on the main
        // looper, so callers wait for it.
        tab.findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    /** The home after an id that no order holds: the "sender not set" question is up. */
    static FragmentActivity lookUpNothing(String mmcId) {
        FragmentActivity screen = typeOnMmcTab(mmcId);
        // The dialog counts only once its view exists, so this wait also covers the dialog's
        // layout.
        loopUntil(() -> dialog(screen, "not_send") != null);
        return screen;
    }

    /** The receive screen that the lookup of the typed id opened. */
    static Intent lookUp(String mmcId) {
        return startedScreen(typeOnMmcTab(mmcId), ReceiverActivity.class);
    }

    /** The screen's CustomDialog of this tag, once its view is up; null before. */
    static CustomDialog dialog(FragmentActivity screen, String tag) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // A dialog whose fragment is added but whose view is not yet created is skipped, so
            // callers polling with loopUntil see null until it can be clicked.
            if (fragment instanceof CustomDialog && tag.equals(((CustomDialog) fragment).getDialogTag())
                    && fragment.getView() != null) {
                return (CustomDialog) fragment;
            }
        }
        return null;
    }

    /** The screen of this class that from started, waited for. */
    static Intent startedScreen(Activity from, Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        // The one-slot array carries the intent out of the lambda, which can only capture
        // effectively final variables; StartedScreens.next is polled until it yields an intent.
        loopUntil(() -> (started[0] = StartedScreens.next(from, screen)) != null);
        return started[0];
    }

    /** The screen of this class that from started for a result, waited for. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        loopUntil(() -> (started[0] = StartedScreens.nextForResult(from, screen)) != null);
        return started[0];
    }

    /** Runs the main looper (where Volley, BleService and the broadcasts answer) until done; 60 s at most. */
    static void loopUntil(BooleanSupplier done) {
        // The 60 s limit is wall-clock time; done is checked first, so a condition that already
        // holds returns without running the looper.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets work on other threads, such as network requests, move on
                // between passes of the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
