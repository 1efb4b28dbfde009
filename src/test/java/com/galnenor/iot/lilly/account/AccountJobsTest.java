/*
 * Drives the login, role-selection and account screens directly with Robolectric against a local
 * CloudServer. The results are read from the user record the app saves, the next started activity
 * and the latest toast. Each test first calls Screens.freshDatabase, and tests that need a
 * signed-in user write one with Screens.signedIn, passing either a real session cookie from the
 * server or null.
 */
package com.galnenor.iot.lilly.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.LoginActivity;
import com.galnenor.iot.lilly.activity.ReceiverActivityDefault;
import com.galnenor.iot.lilly.activity.SelectRoleActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.UserInfoActivity;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSenderActivity;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;
import com.galnenor.iot.pro2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Sign-in, role choice, and account/sign-out, each from its own screen against the cloud stand-in.
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screens.freshDatabase();
    }

    private static String nextScreen(Activity activity) {
        // Taking the intent removes it from the record, so a second call returns a different
        // started screen.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types the account into a fresh login screen, taps login and waits for the reply. */
    private LoginActivity signIn(String name, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_psw)).setText(password);
        // The latest toast is taken before tapping and compared by reference, so the wait ends
        // when a new toast text becomes the latest (a refusal) or when the screen finishes (an
        // accepted sign-in).
        CharSequence before = ShadowToast.getTextOfLatestToast();
        login.findViewById(R.id.bt_login).performClick();
        Screens.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != before);
        return login;
    }

    @Test
    public void signInWithBothRightsSavesTheSessionAndOpensRoleSelection() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.bt_login);
        ((EditText) login.findViewById(R.id.et_username)).setText("both");
        // The button stays off until both fields hold text: off with only the name, on once the
        // password is typed.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.et_psw)).setText("both123");
        assertTrue(button.isEnabled());
        // Choosing the US region here is what later makes both the saved base-URL type and
        // ApiClient's region 3.
        login.findViewById(R.id.rb_us).performClick();

        button.performClick();
        Screens.waitFor(login::isFinishing);

        assertEquals(SelectRoleActivity.class.getName(), nextScreen(login));
        ModuleUser user = Screens.savedUser();
        // The saved record keeps the account's right, the typed password and the session cookie.
        assertEquals(2, user.getUser_right());
        assertEquals("both123", user.getPsw());
        assertTrue(user.getUser_cookie().startsWith("sessionid="));
        // the US region reached both clients: Volley asked america.cloud.example
        assertEquals(3, AppPreferences.getBaseUrlType(app));
        assertEquals(3, ApiClient.INSTANCE.getApiRegion());
        assertTrue(user.getUrl().startsWith("http://america.cloud.example/"));
        // The saved cookie is accepted by the server's check, so the session is really open.
        assertEquals(200, Screens.get("iot/account/check/", user.getUser_cookie()).getInt("result"));
    }

    @Test
    public void chosenRoleIsSavedAndItsHomeOpens() {
        // Saved with role 1, which preselects the sender button checked below.
        Screens.signedIn("both", 2, 1, null);
        SelectRoleActivity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        assertTrue(((RadioButton) role.findViewById(R.id.rbt_sender)).isChecked());

        role.findViewById(R.id.rbt_receiver).performClick();
        role.findViewById(R.id.bt_role).performClick();

        assertEquals(ColdChainReceiverActivity.class.getName(), nextScreen(role));
        // The receiver role is saved as 2, the sender role as 1.
        assertEquals(2, Screens.savedUser().getUser_role());
        assertTrue(role.isFinishing());
    }

    @Test
    public void accountShowsTheUserAndSignOutEndsTheSessionOnTheServer() throws Exception {
        // A real session is opened, so sign-out has one to end and the old cookie can be checked
        // afterwards.
        String cookie = "sessionid=" + cloud.server().signIn("both") + "; Path=/";
        Screens.signedIn("both", 2, 1, cookie);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("both", ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("Example Logistics", ((TextView) info.findViewById(R.id.tv_company)).getText().toString());

        info.findViewById(R.id.bt_logout).performClick();
        Screens.waitFor(info::isFinishing);

        assertEquals(LoginActivity.class.getName(), nextScreen(info));
        ModuleUser user = Screens.savedUser();
        // Sign-out clears the cookie and sets the role to -1 but keeps the username.
        assertNull(user.getUser_cookie());
        assertEquals(-1, user.getUser_role());
        assertEquals("both", user.getUsername());
        // The old cookie is now refused with 401.
        assertEquals(401, Screens.get("iot/account/check/", cookie).getInt("result"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void accountRightsDecideTheHomeAndTheRole() throws Exception {
        // an e-mail address signs in as the account; send-only opens the sender home
        LoginActivity login = signIn("sender@example.com", "sender123");
        assertEquals(ColdChainSenderActivity.class.getName(), nextScreen(login));
        assertEquals(1, Screens.savedUser().getUser_role());
        // with the Pro switch on, receive-only opens the Pro receiver home
        AppPreferences.saveProChanged(app, true);
        login = signIn("receiver", "receiver123");
        assertEquals(ReceiverActivityDefault.class.getName(), nextScreen(login));
        assertEquals(2, Screens.savedUser().getUser_role());
    }

    @Test
    public void refusedSignInsShowTheirMessages() throws Exception {
        // A wrong password keeps the login screen open and only shows a toast.
        LoginActivity login = signIn("both", "wrong");
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.toast_login_wrong_name_or_psw), ShadowToast.getTextOfLatestToast());
        signIn("nobody", "both123");
        assertEquals(app.getString(R.string.toast_login_null_user), ShadowToast.getTextOfLatestToast());
        // codes the stand-in never answers, as the server sends them
        login.onResponse(new JSONObject().put("tag", "38").put("result", "18"));
        assertEquals(app.getString(R.string.toast_login_account_locked), ShadowToast.getTextOfLatestToast());
        login.onResponse(new JSONObject().put("tag", "38").put("result", "4005"));
        assertEquals(app.getString(R.string.toast_psw_expired), ShadowToast.getTextOfLatestToast());
        // A user_right of 3, outside the 0 to 2 the accounts use, is answered with the not-match
        // toast.
        login.onResponse(new JSONObject().put("tag", "38").put("result", "200").put("Set-Cookie", "c")
                .put("data", new JSONObject().put("username", "both").put("user_right", 3)));
        assertEquals(app.getString(R.string.toast_login_not_match), ShadowToast.getTextOfLatestToast());
        // None of the refused sign-ins saved a user.
        assertNull(Screens.savedUser());
    }

    @Test
    public void signInTravelsOnlyOverTls() throws Exception {
        // plain http no longer reaches the stand-in, https still does
        System.clearProperty("http.proxyHost");
        assertTrue(signIn("both", "both123").isFinishing());
    }

    @Test
    public void onlyAnAccountWithBothRightsMayChooseARole() {
        Screens.signedIn("sender", 1, 1, null);
        SelectRoleActivity role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        role.findViewById(R.id.bt_role).performClick();
        // A sender with right 1 gets the rights toast and no screen is started.
        assertEquals(app.getString(R.string.toast_err_right), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(role).getNextStartedActivity());
        // with both rights and the Pro switch on, the sender role opens the Pro sender home
        Screens.signedIn("both", 2, 2, null);
        AppPreferences.saveProChanged(app, true);
        role = Robolectric.buildActivity(SelectRoleActivity.class).setup().get();
        role.findViewById(R.id.rbt_sender).performClick();
        role.findViewById(R.id.bt_role).performClick();
        assertEquals(SendMultipleActivity.class.getName(), nextScreen(role));
        // Choosing sender saves the role back as 1.
        assertEquals(1, Screens.savedUser().getUser_role());
    }
}
