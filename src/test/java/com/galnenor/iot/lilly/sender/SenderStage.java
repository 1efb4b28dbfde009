/*
 * Builds the environment the sender tests run in. It saves a signed-in user the way the app stores
 * one, grants permissions, and turns on location and Bluetooth. It registers one BleService
 * instance so that every bind to that component gets its binder. Tests drive screens with click,
 * type and text. They move between screens with opened and returnResult, or started, and feed
 * scanner results through returnScan or a built camera frame in showToCamera. Each helper idles
 * the main looper after acting, so posted work runs before the next assertion.
 */
package com.galnenor.iot.lilly.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dtr.zbar.scan.CameraPreview;
import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.StartedScreens;
import com.android.volley.VolleyError;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.service.BleService;
import com.galnenor.iot.pro2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import coldchain.tag.TemperatureTag;

/**
 * What the sender jobs run on: the signed-in sender, the cloud stand-in, a tag on the air with
 * BleService bound as the screens bind it, and the hand-over of started screens and their results.
 */
final class SenderStage {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * MAC without separators; sentOrder sends and stores this form as the device id.
     */
    static final String DEVICE_ID = "AABBCCDDEE01";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests share this tag through the stage; nothing in this class switches it on.
     */
    final TemperatureTag tag = new TemperatureTag(MAC).temperature(4.5f).battery(170).model("MOT-U201")
            .softwareVersion("405").settings(3, 2);
    /**
     * Maps each screen built by opened to the intent that started it, so returnResult can pass
     * that intent back as the request; a screen built any other way has no entry.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();
    /** Held here: the service's handler holds it only weakly, as Android's service record would. */
    private final BleService ble;

    /** Signs the sender in on the stand-in and saves the user as the login screen does. */
    SenderStage(CloudServerRule cloud) throws Exception {
        // Sets DatabaseManager's static instance field to null by reflection, dropping any manager
        // an earlier test left behind.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ModuleUser user = new ModuleUser();
        user.setUsername("sender");
        user.setUser_id(1);
        user.setCompany("Example Logistics");
        user.setCompany_id(1);
        user.setUser_role(1);
        user.setUser_right(1);
        user.setLanguage(4);
        user.setUrl("http://cloud.example/media/logo/1.png");
        // The cookie wraps the session id that the rule's server returns for signing in the user
        // sender, in the form sessionid=...; Path=/.
        user.setUser_cookie("sessionid=" + cloud.server().signIn("sender") + "; Path=/");
        IoTApplication.saveUser(app, user);
        // Granted up front so screens that check these permissions go ahead instead of asking for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Created directly, not through a bind. Robolectric then returns this binder from any
        // bindService for the BleService component, so every screen reaches this one instance.
        ble = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                ble.onBind(new Intent()));
    }

    ModuleUser user() {
        // Reads back the user the constructor saved, so the cookie set there is the one later
        // calls send.
        return IoTApplication.getUser(app);
    }

    /**
     * An order this phone sent earlier on the tag, started at start (epoch ms): registered on the
     * stand-in through the app's own client and kept in SQLite, as a send leaves it. Its server id.
     */
    int sentOrder(String number, long start) throws Exception {
        // start_time is sent as UTC text in this pattern, and setting the zone keeps the text the
        // same on any machine.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject body = new JSONObject().put("mac", DEVICE_ID).put("number", number)
                .put("start_time", utc.format(new Date(start))).put("operate", 1).put("status", 1)
                .put("good_type", "Vaccines").put("profile_id", 1).put("high_temp", 8).put("low_temp", 2)
                .put("record_interval", 5).put("version", 0).put("OS", 2);
        // The success callback fills this on the main looper; either error callback fails the test
        // instead.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        IoTApplication.getDataCenter().sendPost(app, "iot/order/register/", "31", user().getUser_cookie(), body,
                reply::set, new ErrorCallback() {
                    @Override
                    public void reportError(String tag, String error) {
                        fail(error);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fail(String.valueOf(error));
                    }
                });
        // The reply only arrives while the looper is idled, so this polls for up to 60 s.
        waitUntil("the registration", () -> reply.get() != null);
        // Builds the row a send leaves in SQLite: operate 1, commit state 1, DEVICE_ID, and the
        // server's order_id kept as text.
        ModuleOrder order = new ModuleOrder();
        order.setOperate(1);
        order.setCommit_state(1);
        order.setMac(DEVICE_ID);
        order.setNumber(number);
        order.setStart_time(new Date(start));
        order.setOrder_id(reply.get().getString("order_id"));
        DatabaseManager.getInstance(app).insertOrder(order);
        // The same order_id is returned as an int; JSONObject.getInt throws if the id is not
        // numeric.
        return reply.get().getInt("order_id");
    }

    /** Lets the main looper run until the condition holds (Volley and the tag answer on it). */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The 60 s deadline is wall-clock time. Each pass drains the main looper before checking,
        // so a condition already met after one idle returns at once without sleeping.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws, so a timeout ends the loop here.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // A 10 ms pause lets work on other threads post to the looper before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that `from` started for a result, as the system would open it. */
    <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Waits until from has started this class for a result, then builds and sets up the screen
        // with exactly that intent.
        ShadowActivity.IntentForResult started = startedForResult(from, screen);
        T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Kept so returnResult can hand this intent back as the original request.
        requests.put(activity, started.intent);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    void returnResult(Activity from, Activity finished) {
        // Only a screen that has called finish has a result to hand back; this fails if it is
        // still open.
        assertEquals(true, finished.isFinishing());
        // Passes the remembered request, plus the result code and data the finished screen set. A
        // screen not opened through opened has no entry, so null goes in as the request.
        shadowOf(from).receiveResult(requests.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen `from` started of this class (plain or for a result), waited for. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // A one-element array lets the lambda store what it found; StartedScreens.next is polled
        // until it yields an intent.
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName() + " to be started",
                () -> (found[0] = StartedScreens.next(from, screen)) != null);
        return found[0];
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> screen) {
        // Same polling as started, but through nextForResult, which yields the request record that
        // receiveResult needs.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil(screen.getSimpleName() + " to be started",
                () -> (found[0] = StartedScreens.nextForResult(from, screen)) != null);
        return found[0];
    }

    /** The result a scanner or edit screen hands back: the key the screens read. */
    void returnScan(Activity from, Class<? extends Activity> screen, String key, String text) {
        ShadowActivity.IntentForResult started = startedForResult(from, screen);
        // The result data is a copy of the request intent with key set to text, returned as
        // RESULT_OK. The screen sees its own extras plus the scanned or edited text.
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, new Intent(started.intent).putExtra(key, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type that the support fragment manager holds, and
        // fails if there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        // Fails with an assertion when the id is not in this view tree, instead of a
        // NullPointerException at the click.
        assertNotNull(view);
        view.performClick();
        // Idling runs anything the click posted, such as a started screen or a toast, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A phone with a back camera and its flash (as features), whose player can play the beep. */
    void phoneWithCamera() {
        // Registering both features with the package manager makes feature checks for a camera and
        // flash succeed.
        for (String name : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        // Robolectric's player plays any source once told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Holds a QR code of the text in front of the scanner's camera: one luminance (Y800) preview
     * frame of the camera's preview size, the code in its middle, handed to the preview callback
     * the scanner gave its CameraPreview (the one CameraPreview hands the camera once a surface
     * exists, which Robolectric never creates).
     */
    void showToCamera(Activity scanner, String text) throws Exception {
        // The scanner's CameraPreview is the first child of the capture_preview frame.
        FrameLayout preview = scanner.findViewById(R.id.capture_preview);
        CameraPreview view = (CameraPreview) preview.getChildAt(0);
        // Reads the private camera field so the frame matches the preview size the scanner
        // configured.
        Camera camera = (Camera) field(view, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code's side is a third of the shorter edge; a 640x480 preview gives 160.
        int side = Math.min(size.width, size.height) / 3;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // One byte per pixel, all 0xff (white), because a Y800 frame is only the luminance plane.
        byte[] frame = new byte[size.width * size.height];
        Arrays.fill(frame, (byte) 0xff);
        // Offsets that centre the code: at 640x480 with a 160 code, left is 240 and top is 160.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules become 0 (black) at row-major index (top + y) * width + left + x.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        ((Camera.PreviewCallback) field(view, "previewCallback")).onPreviewFrame(frame, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only searches the object's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
