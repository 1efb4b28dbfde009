/*
 * Walks the app from its launcher through every activity it starts, saving an image of each, by
 * combining launch, run and next. launch resolves and starts the first activity. run advances
 * Robolectric's main looper in 20 ms steps while sleeping just as long, so the network threads
 * keep pace. next polls the application's record of started activities and builds the first one it
 * finds. The cloud rule starts the server before run and restores the JVM's proxy and trust
 * settings after it.
 */
package com.galnenor.iot.lilly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Runs the app the way a user starts it, with Robolectric as its device and the cloud stand-in as
 * its server: the manifest's launcher activity (MAIN/LAUNCHER, resolved through the
 * PackageManager) is started and the main looper runs in real time; each screen the app opens is
 * started in turn and drawn into a PNG under target/screens/ (native graphics, so text renders).
 * Not a test (surefire skips the name): `mvn -B -o test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`.
 * StartTest uses its launch and run helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    /**
     * Caps the walk, so an app that keeps starting screens still ends after ten images.
     */
    private static final int MAX_SCREENS = 10;

    @Rule
    public CloudServerRule cloud = new CloudServerRule(serverOfThisVersion());

    /** The default stand-in, offering the installed version (1.0), so no upgrade is asked for. */
    static coldchain.server.CloudServer serverOfThisVersion() {
        // Keeps the default accounts and profiles and replaces only the offered version with the
        // installed one.
        coldchain.server.CloudServer server = CloudServerRule.defaultServer();
        server.setAppVersion("V-1.0", "iot_pro.apk", false);
        return server;
    }

    @Test
    public void run() throws Exception {
        File folder = new File("target/screens").getAbsoluteFile();
        folder.mkdirs();
        // get() returns the activity after setup has created, started, resumed and shown it.
        Activity screen = launch().get();
        for (int n = 1; screen != null && n <= MAX_SCREENS; n++) {
            // Runs 1.5 s first, so the screen's delayed work and network replies land before it is
            // drawn.
            run(Duration.ofMillis(1500));
            // The number prefix makes the files sort in the order the screens were reached, e.g.
            // 2-LoginActivity.png.
            File picture = new File(folder, n + "-" + screen.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(picture)) {
                draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen " + n + ": " + picture);
            // A null result after 6 s without a new start ends the loop.
            screen = next(Duration.ofSeconds(6));
        }
        System.out.println("The screens are in " + folder);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so another installed launcher activity cannot
        // be chosen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // Makes the intent explicit, because start reads the class name from the component and
        // needs one.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return start(main);
    }

    /**
     * Runs the main looper for the given time, the clock keeping pace with real time, so that the
     * app's delays pass and the replies of the network threads arrive.
     */
    static void run(Duration time) throws InterruptedException {
        // 1500 ms makes 75 steps; a time that is not a multiple of 20 rounds up, so 30 ms runs two
        // steps, or 40 ms.
        for (long left = time.toMillis(); left > 0; left -= 20) {
            // The real sleep gives threads outside the looper wall-clock time to answer, and
            // idleFor then moves the looper's clock by the same 20 ms so tasks posted with delays
            // that are now due run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the looper until the app starts an activity (at most the time given) and starts it. */
    static Activity next(Duration atMost) throws Exception {
        // The queue is checked before each 100 ms run, so an activity that was already started is
        // returned at once; 6 s allows 60 checks.
        for (long left = atMost.toMillis(); left > 0; left -= 100) {
            // Taking an intent removes it from the record, so each started activity is handed out
            // only once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return start(started).get();
            }
            run(Duration.ofMillis(100));
        }
        return null;
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; asSubclass throws ClassCastException if the named class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Bitmap draw(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // The decor view's size comes from the layout done by setup; the qualifier's 360x640 dp at
        // xhdpi, two pixels per dp, gives a 720x1280 screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
