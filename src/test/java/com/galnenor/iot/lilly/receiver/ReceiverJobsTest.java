/*
 * Runs the receiver's main paths through real screens under Robolectric: the home screen looks a
 * tag up on the cloud server, the receive screen downloads the tag's log over BleService, and
 * CommitService uploads it. Each test first signs in through ReceiverKit, which also resets the
 * database singleton, and then registers orders on the server as the sender would. It then drives
 * the screens until their text or the stored rows show the result. The server comes fresh from the
 * rule for each test, and a tag switched on by a test is switched off after it.
 */
package com.galnenor.iot.lilly.receiver;

import static com.galnenor.iot.lilly.receiver.ReceiverKit.INTERVAL_MS;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.MAC;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.app;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.dialog;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.lookUp;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.lookUpNothing;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.loopUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.activity.ReceiverActivity;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.pro2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import coldchain.server.Reading;
import coldchain.server.StoredOrder;
import coldchain.tag.TemperatureTag;

/** The receiver's jobs run from their screens, against the cloud and tag stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Set only by tests that switch a tag on; tagOff allows it to stay null.
     */
    private TemperatureTag tag;

    @After
    public void tagOff() {
        if (tag != null) tag.switchOff();
    }

    /** J1: the MMC id typed on the home screen finds the one open order and opens the receive screen for it. */
    @Test
    public void homeLooksUpTheTypedTagAndOpensItsOrder() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        long start = System.currentTimeMillis() - 3_600_000;
        ReceiverKit.registerSentOrder(cloud.server(), "SF100", start);

        Intent receive = lookUp(MAC);

        ModuleOrder order = receive.getBundleExtra("data").getParcelable("order");
        assertEquals("SF100", order.getNumber());
        // The start reaches the server formatted to the second, so milliseconds are lost: a start
        // ending in 123456 comes back ending in 123000.
        assertEquals(start / 1000 * 1000, order.getStart_time().getTime());
    }

    /**
     * J2 + J7: the order found on the server is received: the tag's log is downloaded, stored in
     * SQLite, its statistics are shown, and CommitService uploads readings and end to the server.
     */
    @Test
    public void receivesAShipmentEndToEnd() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        int n = 30;
        float[] readings = new float[n];
        // The values cycle 4.0, 4.5, 5.0, 5.5, 6.0; index 10 would be 4.0 and becomes 9.5, above
        // the high limit of 8.
        for (int i = 0; i < n; i++) readings[i] = 4f + (i % 5) * 0.5f;
        readings[10] = 9.5f;
        tag = new TemperatureTag("AA:BB:CC:DD:EE:01").limits(8f, 2f).softwareVersion("405").settings(0, 10)
                .record(readings).switchOn();
        // 30 readings at 300000 ms each span 9000000 ms, so the extra 5 s puts the order's start
        // before the tag's first reading.
        long start = System.currentTimeMillis() - n * INTERVAL_MS - 5_000;
        int orderId = ReceiverKit.registerSentOrder(cloud.server(), "SF100", start);
        Intent receive = lookUp(MAC);
        ReceiverKit.bleServiceBindable();

        FragmentActivity screen = Robolectric.buildActivity(ReceiverActivity.class, receive).setup().get();
        TextView nowTemp = screen.findViewById(R.id.tv_now_temp);
        // the tag's latest reading, from its advertisement
        loopUntil(() -> "6.0\u2103".contentEquals(nowTemp.getText()));
        screen.findViewById(R.id.btn_connect).performClick();
        // The MKT view appears only once the statistics are shown, so the test takes it as the end
        // of the download.
        loopUntil(() -> screen.findViewById(R.id.tv_mkt) != null);

        DatabaseManager db = DatabaseManager.getInstance(app());
        List<ModuleTemperature> stored = db.getTemperatures(MAC, "SF100", 0, Long.MAX_VALUE);
        assertEquals(n, stored.size());
        assertEquals(9.5f, stored.get(10).getTemperature(), 0.001f);
        ModuleOrder record = db.findOrder(2, MAC, "SF100");
        assertNotNull(record);
        // 9.5 lies above the high limit of 8, so the record is flagged; commit state 0 means not
        // yet uploaded, and it turns 1 after the upload below.
        assertTrue(record.is_abnormal());
        assertEquals(0, record.getCommit_state());
        assertEquals(screen.getString(R.string.out_of_temp),
                ((TextView) screen.findViewById(R.id.tv_abnormal_status)).getText().toString());
        // (30 x 5.0 + 5.5) / 30
        assertEquals("5.2\u2103", ((TextView) screen.findViewById(R.id.tv_average)).getText().toString());
        // 155.5 / 30 is 5.183, which the screen shows to one decimal; the MKT value is checked
        // only for its suffix, not its number.
        assertTrue(((TextView) screen.findViewById(R.id.tv_mkt)).getText().toString().endsWith("\u2103"));

        // Robolectric only records the start the screen asked for, so the service is run here; the
        // status text then reaches the success text with the count of 30.
        assertTrue(ReceiverKit.runStartedCommitService());
        TextView upload = screen.findViewById(R.id.tv_upload_status);
        String uploaded = screen.getString(R.string.upload_ok_sum, n);
        loopUntil(() -> uploaded.contentEquals(upload.getText()));
        StoredOrder onServer = cloud.server().getOrder(orderId);
        // Status 2 and the highest value 9.5 show that the end of the shipment reached the server,
        // not only its readings.
        assertEquals(2, onServer.getStatus());
        assertTrue(onServer.isAbnormal());
        assertEquals(9.5f, onServer.getHighestTemp(), 0.001f);
        List<Reading> sent = cloud.server().getReadings(orderId);
        assertEquals(n, sent.size());
        assertEquals(1, db.findOrder(2, MAC, "SF100").getCommit_state());
    }

    /** J1/J3 start: a tag the sender never registered is offered for receiving in not-send mode. */
    @Test
    public void homeOffersAnUnsentTagForReceivingWithoutOrder() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // the loading dialog turns into the "sender not set" question
        FragmentActivity home = lookUpNothing(MAC);
        dialog(home, "not_send").getView().findViewById(R.id.btn_confirm_dialog).performClick();

        Intent receive = shadowOf(home).getNextStartedActivity();
        assertEquals(ReceiverActivity.class.getName(), receive.getComponent().getClassName());
        assertTrue(receive.getBundleExtra("data").getBoolean("not_send"));
        ModuleOrder order = receive.getBundleExtra("data").getParcelable("order");
        assertEquals(MAC, order.getMac());
        // With no sent order, the receive screen gets a default window of 7 x 86400000 ms between
        // start and end.
        assertEquals(7 * 86_400_000L, order.getEnd_time().getTime() - order.getStart_time().getTime());
    }
}
