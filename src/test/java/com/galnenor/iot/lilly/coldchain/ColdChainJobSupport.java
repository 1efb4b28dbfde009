/*
 * Shared steps for the cold-chain screen tests, run under Robolectric with the main looper driven
 * by hand. Each test first calls setUpPhone, then signIn or sentShipment to put a user and a
 * registered order in place, and then drives screens with click, allow and pressDialogButton.
 * Server replies land on the main looper, so waitFor, startedScreen, startedForResult and
 * pressDialogButton all poll it until their condition holds. The saved user is the state every
 * step shares: the last signIn decides whose cookie and temperature unit the screens use.
 */
package com.galnenor.iot.lilly.coldchain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.StartedScreens;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.util.DataUtils;

import coldchain.server.CloudServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the cold-chain job tests: the phone, a signed-in user, a sent shipment, waiting, dialogs. */
final class ColdChainJobSupport {

    private ColdChainJobSupport() {
    }

    /**
     * The phone with Bluetooth on and no permission granted yet (the screens' prompts ask for
     * them), and the app's database singleton let go (it still holds the previous test's closed
     * database otherwise).
     */
    static void setUpPhone() {
        try {
            // Clears the static "instance" field so that the next DatabaseManager.getInstance
            // builds a fresh database for this test; a reflection failure becomes an
            // AssertionError so the test fails at once.
            Field instance = DatabaseManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The user answers the screen's latest permission prompt with "allow", and the system's page closes. */
    static void allow(Activity activity) {
        // Expects the activity to have asked for permissions already; if nothing was asked, asked
        // is null and the later calls throw.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        Intent page = shadow.peekNextStartedActivity();
        // The request also queued the system permission page as a started activity; it is taken
        // off both started-activity queues so that later startedScreen lookups never see it.
        if (page != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(page.getAction())) {
            shadow.getNextStartedActivity();
            shadow.getNextStartedActivityForResult();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The results array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission comes back as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        // Runs whatever the screen posted in reaction to the grant before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user as the login screen saves it, with the stand-in's session cookie. */
    static void signIn(String cookieSession, String username, int unit) {
        ModuleUser user = new ModuleUser();
        user.setUsername(username);
        // Stored in the same shape as a server Set-Cookie value, with the session id from the
        // server's signIn.
        user.setUser_cookie("sessionid=" + cookieSession + "; Path=/");
        user.setTemperature_unit(unit);
        user.setLanguage(4);
        IoTApplication.saveUser(RuntimeEnvironment.getApplication(), user);
    }

    /** Runs the main looper until the condition holds (the replies arrive there), at most 60 s. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 60 s, running the main looper between checks so queued
        // replies and UI updates are delivered.
        long end = System.currentTimeMillis() + 60000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // The last evaluation of the condition decides the result, so a condition met exactly at
        // the deadline still passes; the latest toast is often the screen's error message, which
        // makes a timeout easier to read.
        assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), met);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the polling loop's caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails rather than clicks a disabled view, because performClick on a disabled view would
        // run no listener and the test would carry on without its step.
        assertTrue("not enabled", view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen of this class the activity started for a result, waited for. */
    static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<? extends Activity> screen) {
        // A one-element array lets the lambda store the match it found, since lambdas may only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = StartedScreens.nextForResult(activity, screen)) != null);
        return started[0];
    }

    /** The screen of this class the activity started, waited for. */
    static Intent startedScreen(Activity activity, Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = StartedScreens.next(activity, screen)) != null);
        return started[0];
    }

    /**
     * A shipment the sender registered on the server (as ColdChainSenderActivity sends it: the
     * start in UTC wall-clock time, the "Vaccines" profile, 2~8 °C); returns its order id.
     */
    static int sentShipment(CloudServer server, String mac, String number, long startMillis) {
        // Signs in as "sender" first; a test that then acts as the receiver must call signIn
        // again, because this overwrites the saved user.
        signIn(server.signIn("sender"), "sender", 0);
        // The start is shifted by the app's timezone offset before formatting, so the server
        // receives UTC wall-clock time; 8f and 2f are the upper and lower limits of the 2~8 °C
        // band.
        ColdChainParamRegisterOrderBean order = new ColdChainParamRegisterOrderBean(mac, number, 90,
                "City Clinic", "1 Main St", 4.5f, "Ann", "555-0100",
                DataUtils.formatMillis(startMillis - IoTApplication.getTimezoneOffset()), 1, 0, "{\"triggers\":[]}",
                "Vaccines", "Vaccines", 5f, "121.47,31.23", "V3.1.0", "MOT-U201", 8f, 2f, 0f, 0f, 1, 0, 0, 1, 0, 0,
                false, 2, "");
        // blockingFirst waits for the server's reply on this thread, so the order exists before
        // the caller continues.
        return ApiClient.INSTANCE.getApi().registerOrder(order).blockingFirst().getOrder_id();
    }

    /** Presses the button with this text on the screen's message dialog. */
    static void pressDialogButton(FragmentActivity activity, String text) {
        Fragment[] dialog = new Fragment[1];
        // The dialog fragment is added before its view is inflated, so both conditions are needed
        // before the button can be searched for.
        waitFor(() -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag("MaterialMsgDialog")) != null
                && dialog[0].getView() != null);
        Button button = findButton((ViewGroup) dialog[0].getView(), text);
        assertTrue("no button " + text, button != null);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search through the view tree that returns the first Button whose text matches
     * exactly, or null when none does.
     */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
