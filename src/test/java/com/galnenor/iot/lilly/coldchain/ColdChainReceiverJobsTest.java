/*
 * Tests the receiver's screens against the cloud server from CloudServerRule and a simulated
 * temperature tag that is switched on for each test. A shipment is registered as the sender with
 * sentShipment; the test then signs in as "receiver", types the tag's device id and follows the
 * screens the app opens. Robolectric does not start those screens itself, so each started intent
 * is built into the next activity by hand. Checks are made on the server's stored order and
 * readings, the local database and the visible texts once the chart button appears.
 */
package com.galnenor.iot.lilly.coldchain;

import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.allow;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.click;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.setUpPhone;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.pressDialogButton;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.sentShipment;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.signIn;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedForResult;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.startedScreen;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.text;
import static com.galnenor.iot.lilly.coldchain.ColdChainJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverChartActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverDetailActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainReceiverDetailNotSendActivity;
import com.galnenor.iot.lilly.coldchain.activity.ColdChainSelectGoodsTypeActivity;
import com.galnenor.iot.lilly.coldchain.bean.Order;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;
import com.galnenor.iot.pro2.R;

import coldchain.server.StoredOrder;
import coldchain.tag.TemperatureTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

// The receiver's jobs: a shipment found, its tag read for the trip, the readings uploaded.
@RunWith(RobolectricTestRunner.class)
public class ColdChainReceiverJobsTest {
    /**
     * The tag's MAC; the device id the receiver types is the same hex without colons.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:20";
    /**
     * Sixty readings at 2-minute intervals cover two hours of logging.
     */
    private static final int READINGS = 60;
    /** The tag logs every 2 minutes (4 half-minutes). */
    private static final long INTERVAL_MS = 120_000L;

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private TemperatureTag tag;

    @Before
    public void setUp() {
        setUpPhone();
        float[] readings = new float[READINGS];
        // Readings 30, 31 and 32 are 9.5 °C, above the 8 °C limit; all others cycle from 3.0 to
        // 5.7 °C, in steps of 0.3.
        for (int i = 0; i < READINGS; i++) readings[i] = i >= 30 && i < 33 ? 9.5f : 3f + (i % 10) * 0.3f;
        // The tag is built with these readings and switched on before any screen scans for it, and
        // it is switched off after each test.
        tag = new TemperatureTag(MAC).type(0xC1C4).battery(80).model("MOT-U201").softwareVersion("V3.1.0")
                .settings(0, 4).record(readings).switchOn();
    }

    @After
    public void tearDown() {
        tag.switchOff();
    }

    private long tripStart() {
        // Sixty readings × 120 000 ms is 7 200 000 ms, or two hours, plus one more minute, so the
        // start lies before the oldest reading and the whole log falls inside the trip.
        return System.currentTimeMillis() - READINGS * INTERVAL_MS - 60_000L;
    }

    /** The receiver's screen, its prompt allowed, after the device id was typed, and the detail screen it opened. */
    private Intent findByDeviceId() {
        // The receiver screen asks for permissions at start, so allow must come before the device
        // id is typed.
        ColdChainReceiverActivity receiver = Robolectric.buildActivity(ColdChainReceiverActivity.class).setup().get();
        allow(receiver);
        ((EditText) receiver.findViewById(R.id.et_mmc_id)).setText("AABBCCDDEE20");
        // No button is pressed: setting the text is enough to start the lookup, and the detail
        // screen is waited for.
        return startedScreen(receiver, ColdChainReceiverDetailActivity.class);
    }

    @Test
    public void findsTheShipmentByItsTagAndOpensItsDetail() {
        // The shipment is registered as the sender, and the signIn after it switches the saved
        // user to the receiver.
        int orderId = sentShipment(cloud.server(), "AABBCCDDEE20", "SF2001", tripStart());
        signIn(cloud.server().signIn("receiver"), "receiver", 0);

        Intent detail = findByDeviceId();

        // The detail screen receives the server's order as a Parcelable "order" extra, and its id
        // and number match the ones registered.
        Order order = detail.getParcelableExtra("order");
        assertEquals(orderId, order.getOrder_id());
        assertEquals("SF2001", order.getNumber());
    }

    @Test
    public void readsTheTagForTheTripAndUploadsTheReadings() {
        int orderId = sentShipment(cloud.server(), "AABBCCDDEE20", "SF2002", tripStart());
        signIn(cloud.server().signIn("receiver"), "receiver", 0);
        // The intent found by findByDeviceId is used to start the detail screen, as the system
        // would.
        ColdChainReceiverDetailActivity detail = Robolectric.buildActivity(ColdChainReceiverDetailActivity.class,
                findByDeviceId()).setup().get();
        assertEquals("SF2002", text(detail, R.id.tv_courier_id));
        assertEquals("Vaccines", text(detail, R.id.tv_goods_type));

        // Connect stays disabled until the screen is ready, so the click waits for it.
        waitFor(() -> detail.findViewById(R.id.btn_connect).isEnabled());
        click(detail, R.id.btn_connect);
        // The chart button appears only once the readings have been read and uploaded, so it marks
        // the end of the upload.
        waitFor(() -> detail.findViewById(R.id.btn_chart).getVisibility() == View.VISIBLE);

        assertEquals(READINGS, cloud.server().getReadings(orderId).size());
        // Index 30 is the first of the three 9.5 °C readings, so the upload kept their order.
        assertEquals(9.5f, cloud.server().getReadings(orderId).get(30).getTemperature(), 0.001f);
        StoredOrder stored = cloud.server().getOrder(orderId);
        assertEquals(2, stored.getStatus());
        assertEquals("receiver", stored.getReceiveUser());
        // The 9.5 °C readings exceed the 8 °C upper limit, so the server flags the order and keeps
        // 9.5 as its highest temperature.
        assertTrue(stored.isAbnormal());
        assertEquals(9.5f, stored.getHighestTemp(), 0.001f);
        // The order is also stored locally under the same device id and courier number, with all
        // 60 readings counted.
        ModuleOrder saved = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).findOrder(2, "AABBCCDDEE20", "SF2002");
        assertNotNull(saved);
        assertEquals(READINGS, saved.getDataSize());
        assertEquals(detail.getString(R.string.out_of_temp), text(detail, R.id.tv_abnormal_status));

        click(detail, R.id.btn_chart);
        startedScreen(detail, ColdChainReceiverChartActivity.class);
    }

    /** The not-sent screen the receiver opened for the tag, with the trip's start, goods type and courier number. */
    private ColdChainReceiverDetailNotSendActivity unsentShipment(long startMillis, String number) {
        // Signs in as the receiver only; no order is registered, so the search for the tag finds
        // none.
        signIn(cloud.server().signIn("receiver"), "receiver", 0);
        // No order on the tag: the receiver confirms registering it here.
        ColdChainReceiverActivity receiver = Robolectric.buildActivity(ColdChainReceiverActivity.class).setup().get();
        allow(receiver);
        ((EditText) receiver.findViewById(R.id.et_mmc_id)).setText("AABBCCDDEE20");
        // With no order for the tag, the screen asks whether to register one here, and confirming
        // opens the not-sent screen.
        pressDialogButton(receiver, receiver.getString(R.string.str_btn_sure));
        Intent opened = startedScreen(receiver, ColdChainReceiverDetailNotSendActivity.class);

        ColdChainReceiverDetailNotSendActivity notSent = Robolectric.buildActivity(
                ColdChainReceiverDetailNotSendActivity.class, opened).setup().get();
        // The current temperature appears only after the tag has been read, so waiting for it
        // keeps the later steps from racing the connection.
        waitFor(() -> !text(notSent, R.id.tv_now_temp).isEmpty());
        // When the trip began.
        click(notSent, R.id.tv_start_time);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        // The start time is given by sending the time picker's result straight to the screen, with
        // the Calendar under "extra_value" just as SetTimeActivity returns it.
        shadowOf(notSent).receiveResult(shadowOf(notSent).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_value", start));
        click(notSent, R.id.tv_goods_type);
        ShadowActivity.IntentForResult asked = startedForResult(notSent, ColdChainSelectGoodsTypeActivity.class);
        ColdChainSelectGoodsTypeActivity goods = Robolectric.buildActivity(ColdChainSelectGoodsTypeActivity.class,
                asked.intent).setup().get();
        ((GoodsTypePicker) goods.findViewById(R.id.type_selector)).setValue(0);
        click(goods, R.id.bt_ok);
        // The goods screen's own result code and intent are passed back, so the first profile
        // travels the same way as a real pick.
        shadowOf(notSent).receiveResult(asked.intent, shadowOf(goods).getResultCode(), shadowOf(goods).getResultIntent());
        EditText courier = notSent.findViewById(R.id.et_courier_id);
        courier.setText(number);
        // The courier number is taken on the keyboard's Done action, not on each keystroke.
        courier.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return notSent;
    }

    @Test
    public void tellsWhyAShortWindowOfAnUnsentShipmentHasNoReadings() {
        // From three minutes ago: one reading at most.
        ColdChainReceiverDetailNotSendActivity notSent = unsentShipment(System.currentTimeMillis() - 180_000L, "SF2004");
        // With a three-minute window and a reading every 2 minutes, there is at most one reading
        // to upload.
        click(notSent, R.id.btn_connect);
        // The screen explains the empty download with a toast instead of uploading, and the test
        // waits until that toast is the latest one.
        waitFor(() -> notSent.getString(R.string.no_data_available).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registersAnUnsentShipmentAndUploadsItsReadings() {
        // The two-hour start covers all 60 readings.
        ColdChainReceiverDetailNotSendActivity notSent = unsentShipment(tripStart(), "SF2003");
        click(notSent, R.id.tv_receiver);
        // The receiver name is sent back as the receiver picker's "content" result.
        shadowOf(notSent).receiveResult(shadowOf(notSent).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("content", "Central Pharmacy"));

        click(notSent, R.id.btn_connect);
        waitFor(() -> notSent.findViewById(R.id.btn_chart).getVisibility() == View.VISIBLE);

        // The server had no order before, so the single order there was created by this screen.
        assertEquals(1, cloud.server().getOrders().size());
        StoredOrder stored = cloud.server().getOrders().get(0);
        assertEquals("SF2003", stored.getNumber());
        // The receiver name picked on the screen is stored in the order under "client_id".
        assertEquals("Central Pharmacy", stored.get("client_id"));
        assertEquals(2, stored.getStatus());
        assertEquals(READINGS, cloud.server().getReadings(stored.getOrderId()).size());
        // Like a sent shipment, the registered trip is saved locally under the tag's id and
        // courier number.
        assertNotNull(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).findOrder(2, "AABBCCDDEE20", "SF2003"));
        click(notSent, R.id.btn_chart);
        startedScreen(notSent, ColdChainReceiverChartActivity.class);
    }
}
