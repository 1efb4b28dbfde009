/*
 * Checks the app's two network paths against a local CloudServer. A login is posted through the
 * app's data center with Volley, and the test pumps the main looper until a reply or an error
 * arrives. An order is registered through ApiClient's API on the test thread, and the test then
 * reads back what the server stored.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.galnenor.iot.lilly.api.ApiClient;
import com.galnenor.iot.lilly.callback.ErrorCallback;
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean;
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultRegisterOrderBean;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.util.AppPreferences;

import coldchain.server.StoredOrder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

// With the hosts as written and CloudServerRule's setting, the app's own request paths reach the
// cloud stand-in and come back with its answers.
@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Test
    public void loginThroughVolleyComesBackWithTheStandInsAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The US region, as the login screen saves it: Volley goes to america.cloud.example.
        AppPreferences.saveBaseUrlType(context, 3);
        // The account whose user_right is 2 in defaultServer, as asserted below.
        JSONObject body = new JSONObject().put("username", "both").put("password", "both123");
        // The callbacks write these and the waiting loop reads them; a non-null value in either
        // one ends the wait.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        // The tag passed here comes back in the answer's tag field, as the assertions check.
        IoTApplication.getDataCenter().sendPost(context, "iot/account/login/", "38", null, body, reply::set,
                new ErrorCallback() {
                    @Override
                    public void reportError(String tag, String text) {
                        error.set(text);
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        error.set(String.valueOf(volleyError));
                    }
                });
        // Volley answers on the main looper.
        for (long end = System.currentTimeMillis() + 20000; reply.get() == null && error.get() == null
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked first, so a failure shows the error text rather than only a missing reply.
        assertNull(error.get());
        JSONObject answer = reply.get();
        assertNotNull(answer);
        assertEquals("38", answer.getString("tag"));
        assertEquals(200, answer.getInt("result"));
        assertEquals(2, answer.getJSONObject("data").getInt("user_right"));
        assertEquals("http://america.cloud.example/media/logo/1.png", answer.getJSONObject("data").getString("url"));
        // The session cookie comes back inside the answer under Set-Cookie.
        assertTrue(answer.getString("Set-Cookie").startsWith("sessionid="));
    }

    @Test
    public void orderRegistrationThroughApiClientGetsTheStandInsOrderId() {
        Context context = RuntimeEnvironment.getApplication();
        ModuleUser user = new ModuleUser();
        user.setUsername("sender");
        // Built from a session the server opened for sender, in the form a Set-Cookie value takes,
        // so the request carries a valid session.
        user.setUser_cookie("sessionid=" + cloud.server().signIn("sender") + "; Path=/");
        IoTApplication.saveUser(context, user);
        ApiClient.INSTANCE.setApiRegion(1);
        // As ColdChainSenderActivity fills it: tag, number, battery, the receiver, temperature at
        // connect, start (UTC), profile, goods type, interval, place; then the bean's defaults.
        ColdChainParamRegisterOrderBean order = new ColdChainParamRegisterOrderBean("A4C138000001", "SF100", 90,
                "Clinic", "1 Main St", 4.5f, "Ann", "555", "2024-05-01 08:00:00", 1, 0, "{\"triggers\":[]}",
                "Vaccines", "Vaccines", 5f, "121.47,31.23", "", "", 8f, 2f, 0f, 0f, 0, 0, 0, 1, 0, 0, false, 2, "");

        // blockingFirst waits on the test thread for the first emitted reply, so no looper pumping
        // is needed here.
        ColdChainResultRegisterOrderBean reply = ApiClient.INSTANCE.getApi().registerOrder(order).blockingFirst();

        // Success is 0 on this API, while the Volley login above answered 200.
        assertEquals(0, reply.getResult());
        // The order id from the reply looks up what the server actually stored.
        StoredOrder stored = cloud.server().getOrder(reply.getOrder_id());
        assertNotNull(stored);
        assertEquals("A4C138000001", stored.getMac());
        assertEquals("SF100", stored.getNumber());
        // Matches the account whose session was saved for the user.
        assertEquals("sender", stored.getSendUser());
        // The same tag and number again is refused.
        assertEquals(1, ApiClient.INSTANCE.getApi().registerOrder(order).blockingFirst().getResult());
        // The refused second registration stored nothing.
        assertEquals(1, cloud.server().getOrders().size());
    }
}
