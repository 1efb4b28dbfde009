/*
 * Helpers shared by the account and settings tests. waitFor polls the Robolectric main looper
 * until a condition holds or 60 s pass, and get relies on it because Volley replies arrive on that
 * looper. signedIn stores a user the screens will read. freshDatabase resets the DatabaseManager
 * singleton so each test works against its own database. All of them run on the test thread and
 * never from a looper callback.
 */
package com.galnenor.iot.lilly.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared setup of the account and settings job tests. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper (where Volley and the screens' handlers answer, and views are laid out)
     * until done, at most 60 s.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper clock by 20 ms and also sleeps 20 ms of real time, so
        // replies from background network threads have time to be posted; the 60000 ms deadline
        // counts wall-clock time.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
        }
        // One last check after the deadline, so a condition that became true right at the end
        // still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A signed-in user saved as the login screen saves it. */
    static ModuleUser signedIn(String name, int right, int role, String cookie) {
        ModuleUser user = new ModuleUser();
        user.setUsername(name);
        user.setUser_right(right);
        user.setUser_role(role);
        user.setCompany("Example Logistics");
        user.setCompany_id(1);
        user.setLanguage(4);
        user.setUser_cookie(cookie);
        // Saved through IoTApplication so that screens created later read this user; the returned
        // object can be changed and saved again by the caller.
        IoTApplication.saveUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** The server's answer to a GET through the app's own Volley path (e.g. the session check). */
    static JSONObject get(String path, String cookie) throws InterruptedException {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // Both error callbacks do nothing, so a failed request leaves reply null and the wait
        // below ends in a timeout instead of an error.
        IoTApplication.getDataCenter().sendGet(RuntimeEnvironment.getApplication(), path, "311", cookie, reply::set,
                new ErrorCallback() {
                    @Override
                    public void reportError(String tag, String text) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    static ModuleUser savedUser() {
        return IoTApplication.getUser(RuntimeEnvironment.getApplication());
    }

    /**
     * The database singleton outlives a test's application (IoTApplication.onTerminate even leaves
     * a closed one behind); each test opens its own.
     */
    public static DatabaseManager freshDatabase() throws Exception {
        // Clearing the private static field through reflection makes getInstance build a new
        // database for this test's application.
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
