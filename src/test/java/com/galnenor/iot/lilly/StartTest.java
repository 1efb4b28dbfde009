/*
 * Exercises the app's start-up. Each test prepares saved state or the server's offered version,
 * launches the launcher activity through AppHost and then checks which screen follows within the
 * time given, or that an upgrade dialog holds the splash instead. One test calls attachBaseContext
 * directly to check which language applies when no user is saved.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

// The app started from the manifest's launcher (AppHost), with the cloud stand-in offering the
// installed version unless a test says otherwise; the splash moves on after its 4 s.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule(AppHost.serverOfThisVersion());

    @Test
    public void aFreshStartReachesTheLoginScreen() throws Exception {
        AppHost.launch();

        // Six seconds leaves two past the splash's delay before giving up.
        assertTrue(AppHost.next(Duration.ofSeconds(6)) instanceof LoginActivity);
    }

    @Test
    public void aStartWithASavedSenderReachesTheSenderHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The record as the login saves it for sender (user_right 1), its session open on the server.
        ModuleUser user = new ModuleUser();
        user.setUsername("sender");
        user.setUser_right(1);
        user.setUser_role(1);
        user.setLanguage(4);
        user.setPsw("sender123");
        user.setUser_cookie("sessionid=" + cloud.server().signIn("sender") + "; Path=/");
        IoTApplication.saveUser(context, user);
        // The Pro switch is off, so the plain sender home is expected; AccountJobsTest shows the
        // Pro switch leading to SendMultipleActivity instead.
        AppPreferences.saveProChanged(context, false);

        AppHost.launch();

        assertTrue(AppHost.next(Duration.ofSeconds(6)) instanceof ColdChainSenderActivity);
    }

    @Test
    public void aNewProcessWithoutAUserTakesTheSystemsLanguage() {
        // A new process attaches the app before onCreate has read the system's language (English),
        // with no user saved; Robolectric re-applies its own configuration after attaching its app,
        // so the attach runs here on a fresh context.
        Context base = RuntimeEnvironment.getApplication().createConfigurationContext(new Configuration());
        // A locale other than the system's English is set first, so the assertion shows that
        // attaching replaced it rather than keeping it.
        IoTApplication.currentLocale = Locale.CHINA;
        new IoTApplication().attachBaseContext(base);

        // the application context's strings, as the app's toasts show them
        assertEquals("Wrong user name or password.", base.getString(R.string.toast_login_wrong_name_or_psw));
    }

    @Test
    public void aNewerMandatoryVersionShowsTheUpgradeDialogAndStaysThere() throws Exception {
        // Set before launch, so the splash's very first version request already sees the newer,
        // mandatory version.
        cloud.server().setAppVersion("V-2.0", "iot_pro_2.apk", true);

        AppCompatActivity splash = (AppCompatActivity) AppHost.launch().get();
        // Two seconds lets the version request finish and the dialog appear, short of the 4 s
        // after which the splash would move on.
        AppHost.run(Duration.ofSeconds(2));

        CustomDialog dialog = (CustomDialog) splash.getSupportFragmentManager().findFragmentByTag("upgrade");
        View view = dialog.requireView();
        assertEquals(splash.getString(R.string.title_app_upgrade),
                ((TextView) view.findViewById(R.id.tv_dialog_custom_title)).getText().toString());
        // Mandatory: no cancel, and the splash no longer moves on.
        assertEquals(View.GONE, view.findViewById(R.id.btn_cancel_dialog).getVisibility());
        // Five more seconds, seven after launch, passes the splash's delay; null means no activity
        // was started.
        Activity next = AppHost.next(Duration.ofSeconds(5));
        assertNull(next);
    }

    @Test
    public void aVersionWhosePartRisesPastOneDigitIsNewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed 1.9 against offered 1.10: compared as text "1.10" sorts below "1.9", but
        // compared part by part 10 is above 9, so the offer must count as newer for the dialog to
        // appear.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.9";
        cloud.server().setAppVersion("V-1.10", "iot_pro_1.10.apk", true);

        AppCompatActivity splash = (AppCompatActivity) AppHost.launch().get();
        AppHost.run(Duration.ofSeconds(2));

        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("upgrade"));
    }
}
