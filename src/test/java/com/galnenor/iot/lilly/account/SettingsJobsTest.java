/*
 * Exercises settings with a stored user and local orders, along with the screens it opens: the
 * language and unit pickers that return to settings, the about screen's version check against
 * CloudServerRule's server with its five-tap log entry, and the log screen's mail export of a CSV.
 * Each test seeds its state first (signed-in user, fresh database, server version) and only then
 * builds the activity, because the screens read that state when they are created. Results are read
 * from views, from the next started activity or service, and from the saved user.
 */
package com.galnenor.iot.lilly.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.AboutActivity;
import com.galnenor.iot.lilly.activity.LanguageActivity;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.LogActivity;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.PrintQRActivity;
import com.galnenor.iot.lilly.activity.ResetStartTimeActivity;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;
import com.galnenor.iot.lilly.activity.SelectUnitActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.galnenor.iot.lilly.activity.UserInfoActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.service.CommitService;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.lilly.widget.CustomDialog;
import com.galnenor.iot.pro2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Settings and the screens it opens (language, unit, about with the hidden log export).
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * A fixed start time in epoch milliseconds; order end times and reading times are offsets from
     * it.
     */
    private static final long START = 1_714_550_400_000L;

    /**
     * Provides the server that the app's requests reach during these tests, used for sign-in,
     * session checks and version replies.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity off the queue, so each started screen is returned only once.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Builds an order that lasts 3_600_000 ms (one hour) with order id "17"; operate is the only
     * field the tests vary besides the mac and number.
     */
    private static ModuleOrder order(int operate, String mac, String number) {
        ModuleOrder order = new ModuleOrder();
        order.setOperate(operate);
        order.setOrder_id("17");
        order.setMac(mac);
        order.setNumber(number);
        order.setStart_time(new Date(START));
        order.setEnd_time(new Date(START + 3_600_000L));
        order.setBattery_level(88);
        order.setModel_num("MOT-U202");
        order.setSoftware_ver("1.2");
        return order;
    }

    private static ModuleTemperature reading(int seq, float celsius) {
        ModuleTemperature reading = new ModuleTemperature();
        reading.setSeq_no(seq);
        // Readings are 300_000 ms apart, so seq 2 falls at START + 600_000, the time the CSV test
        // expects on its reading line.
        reading.setTime(START + seq * 300_000L);
        reading.setTemperature(celsius);
        return reading;
    }

    @Test
    public void settingsShowsTheAccountAndOpensEachRow() throws Exception {
        ModuleUser user = Screens.signedIn("both", 2, 1, null);
        user.setTemperature_unit(1);
        user.setLanguage(2);
        IoTApplication.saveUser(app, user);
        // The database is reset before inserting, so the counts below see only these two orders.
        DatabaseManager db = Screens.freshDatabase();
        db.insertOrder(order(1, "A4C138000001", "SF100"));
        db.insertOrder(order(2, "A4C138000002", "SF200"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The counts load after the screen appears; with the two orders above, the local count
        // reaches 2 while the reset count shows 1.
        Screens.waitFor(() -> text(settings, R.id.tv_reset_start_count).equals(app.getString(R.string.record_count, 1))
                && text(settings, R.id.tv_local_count).equals(app.getString(R.string.record_count, 2)));

        assertEquals("both", text(settings, R.id.tv_account));
        assertEquals(app.getString(R.string.consignor), text(settings, R.id.tv_role));
        // The saved temperature unit 1 appears as Fahrenheit, and language 2 as English.
        assertEquals(app.getString(R.string.temp_unit_item_f), text(settings, R.id.tv_curr_temp_unit));
        assertEquals(app.getString(R.string.language_en), text(settings, R.id.tv_language));
        assertEquals("V1.0", text(settings, R.id.tv_version));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.parent_change_role).getVisibility());
        // Opening settings also starts the uploader.
        assertEquals(CommitService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        int[] rows = {R.id.fl_account, R.id.parent_change_role, R.id.fl_temp_unit, R.id.fl_print_qr, R.id.fl_language,
                R.id.fl_version, R.id.fl_local_record, R.id.fl_reset_start_time};
        Class<?>[] screens = {UserInfoActivity.class, SelectRoleActivity.class, SelectUnitActivity.class,
                PrintQRActivity.class, LanguageActivity.class, AboutActivity.class, LocalRecordActivity.class,
                ResetStartTimeActivity.class};
        // Each row must start its own screen; nextScreen consumes that start, so the next pass
        // sees only the next row's screen.
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(settings));
        }

        // the Pro switch is saved and decides the home on leaving
        settings.findViewById(R.id.sw_chang_app).performClick();
        assertTrue(((Switch) settings.findViewById(R.id.sw_chang_app)).isChecked());
        // The switch's state is stored in preferences as soon as it is toggled, not only when the
        // screen is left.
        assertTrue(AppPreferences.isProChanged(app));
        // With the Pro switch on, going back opens SendMultipleActivity and finishes settings.
        settings.onBackPressed();
        assertEquals(SendMultipleActivity.class.getName(), nextScreen(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changeRegionSignsOutThroughTheServerAndReturnsToLogin() throws Exception {
        // Wraps a session the server really issued in a Set-Cookie shaped value, so signing out
        // can end that session on the server.
        String cookie = "sessionid=" + cloud.server().signIn("both") + "; Path=/";
        Screens.signedIn("both", 2, 1, cookie);
        Screens.freshDatabase();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.fl_change_region).performClick();
        // The confirmation dialog appears through a fragment commit, so the test waits for it on
        // the looper.
        Screens.waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("changeRegion") != null);
        CustomDialog dialog = (CustomDialog) settings.getSupportFragmentManager().findFragmentByTag("changeRegion");
        dialog.getView().findViewById(R.id.btn_confirm_dialog).performClick();
        Screens.waitFor(settings::isFinishing);

        assertEquals(LoginActivity.class.getName(), nextScreen(settings));
        // Signing out clears the saved cookie and sets user_right to -1.
        assertNull(Screens.savedUser().getUser_cookie());
        assertEquals(-1, Screens.savedUser().getUser_right());
        // The old cookie now fails the session check with 401, which shows the sign-out reached
        // the server.
        assertEquals(401, Screens.get("iot/account/check/", cookie).getInt("result"));
    }

    @Test
    public void chosenLanguageIsSavedAppliedAndShownInSettings() throws Exception {
        Screens.signedIn("both", 2, 1, null);
        Screens.freshDatabase();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();

        language.findViewById(R.id.tv_jp).performClick();

        // Japanese is saved as language 5, and the application's locale switches to Locale.JAPAN
        // at once.
        assertEquals(5, Screens.savedUser().getLanguage());
        assertEquals(Locale.JAPAN, app.getResources().getConfiguration().getLocales().get(0));
        Intent next = shadowOf(language).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the picker started, as the user would arrive at settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.language_jp), text(settings, R.id.tv_language));
        assertEquals("設定", text(settings, R.id.tv_title_bar_center));
        // after a change, leaving settings rebuilds the home of the role
        settings.onBackPressed();
        // After a language change, going back rebuilds the home for this user's role, here
        // ColdChainSenderActivity.
        assertEquals(ColdChainSenderActivity.class.getName(), nextScreen(settings));

        // following the system (English here) brings English back
        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // The system option follows the device locale, which is English in this test environment.
        again.findViewById(R.id.tv_system).performClick();
        SettingsActivity english = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        assertEquals("Settings", text(english, R.id.tv_title_bar_center));
    }

    @Test
    public void chosenUnitIsSavedAndSettingsFollowsIt() throws Exception {
        Screens.signedIn("both", 2, 1, null);
        Screens.freshDatabase();
        SelectUnitActivity unit = Robolectric.buildActivity(SelectUnitActivity.class).setup().get();

        // The second radio button selects unit 1, which settings shows as Fahrenheit.
        unit.findViewById(R.id.radio_unit_second).performClick();
        unit.findViewById(R.id.btn_confirm).performClick();

        assertEquals(1, Screens.savedUser().getTemperature_unit());
        Intent next = shadowOf(unit).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.temp_unit_item_f), text(settings, R.id.tv_curr_temp_unit));
        // The picker finishes itself after starting settings.
        assertTrue(unit.isFinishing());
    }

    @Test
    public void aboutChecksTheVersionAndFiveTapsOpenTheLog() throws Exception {
        // The server offers V-1.0, the same as the installed version, which the screen shows as
        // "v1.0".
        cloud.server().setAppVersion("V-1.0", "iot_pro.apk", false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.0", text(about, R.id.tv_version_about));

        about.findViewById(R.id.version_check_container).performClick();
        Screens.waitFor(() -> text(about, R.id.tv_version_check).equals(app.getString(R.string.version_check_result_latest)));

        // A newer version on the server makes the check show the result and open the dialog tagged
        // "upgrade".
        cloud.server().setAppVersion("V-1.1", "iot_pro_1.1.apk", false);
        about.findViewById(R.id.version_check_container).performClick();
        Screens.waitFor(() -> about.getSupportFragmentManager().findFragmentByTag("upgrade") != null);
        assertEquals(app.getString(R.string.version_check_result_new, "V-1.1"), text(about, R.id.tv_version_check));

        // Only the fifth consecutive tap on the icon opens the log screen.
        for (int tap = 0; tap < 5; tap++) {
            about.findViewById(R.id.tv_about_icon).performClick();
        }
        assertEquals(LogActivity.class.getName(), nextScreen(about));
    }

    @Test
    public void aboutOffersAVersionWhosePartRisesPastOneDigit() throws Exception {
        // Installed 1.9 against an offered 1.10: ordered as strings, "1.10" sorts below "1.9", so
        // the check must compare each part as a number (10 > 9) to offer the update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        cloud.server().setAppVersion("V-1.10", "iot_pro_1.10.apk", false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String latest = app.getString(R.string.version_check_result_latest);
        String newer = app.getString(R.string.version_check_result_new, "V-1.10");

        about.findViewById(R.id.version_check_container).performClick();
        // Waits for either outcome, so a wrong answer fails on the assertion below rather than
        // timing out.
        Screens.waitFor(() -> text(about, R.id.tv_version_check).equals(latest) || text(about, R.id.tv_version_check).equals(newer));
        assertEquals(newer, text(about, R.id.tv_version_check));
    }

    @Test
    public void tappingAFinishedOrderMailsTheCsvOfItsReadings() throws Exception {
        Screens.signedIn("receiver", 0, 2, null);
        DatabaseManager db = Screens.freshDatabase();
        db.insertOrder(order(2, "A4C138000002", "SF200"));
        db.insertTemperatures(Arrays.asList(reading(1, 4.5f), reading(2, 5.25f)), "A4C138000002", "SF200");
        // The CSV is written to external storage, which requires this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = log.findViewById(R.id.rl_log);
        // The one finished order yields exactly one row, loaded after the screen appears.
        Screens.waitFor(() -> list.getChildCount() == 1);
        assertEquals("SF200", ((TextView) list.getChildAt(0).findViewById(R.id.tv_express_id)).getText().toString());

        list.getChildAt(0).performClick();
        // The export starts the chooser some time after the click; peek leaves the intent queued
        // for getNextStartedActivity below.
        Screens.waitFor(() -> shadowOf(log).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galnenor.iot.pro.fileProvider", stream.getAuthority());
        // The file is found under the app's csv folder by the Uri's last path segment; the
        // provider authority was checked just above.
        File csv = new File(Environment.getExternalStorageDirectory(), "mmc_iot_lilly/csv/" + stream.getLastPathSegment());
        assertNotNull(csv);
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals("A4C138000002,SF200,MOT-U202,1.2,88,", lines.get(1));
        assertEquals("", lines.get(2));
        SimpleDateFormat at = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
        assertEquals("2," + at.format(new Date(START + 600_000L)) + ",5.25,", lines.get(4));
        assertEquals(5, lines.size());
    }
}
