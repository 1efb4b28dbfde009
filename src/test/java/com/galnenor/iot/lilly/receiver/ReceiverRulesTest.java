/*
 * Tests the CommitService upload against the fake server: each seeds an uncommitted record, starts
 * the service and runs it with ReceiverKit, then checks the server's stored orders, the local row
 * and the last upload-result broadcast. The TemperatureProcessor tests need no server. process()
 * builds readings five minutes apart, sets a 2..8 °C band and an optional trigger profile, runs
 * the processor on the test thread and returns it for its statistics, zone counts and alarm.
 */
package com.galnenor.iot.lilly.receiver;

import static com.galnenor.iot.lilly.receiver.ReceiverKit.MAC;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.app;
import static com.galnenor.iot.lilly.receiver.ReceiverKit.loopUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galnenor.iot.lilly.CloudServerRule;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.database.DatabaseManager;
import com.galnenor.iot.lilly.service.CommitService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import coldchain.server.StoredOrder;

/** The upload rules of CommitService and the statistics and alarm rules of TemperatureProcessor. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Test
    public void uploadRegistersARecordTheSenderNeverSent() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // A null order id and flag 0 make the record uncommitted, so the service must register the
        // order itself.
        ReceiverKit.storeReceived("SF300", System.currentTimeMillis() - 86_400_000, null, 0, 4f, 5f, 6f);
        app().startService(new Intent(app(), CommitService.class));

        assertTrue(ReceiverKit.runStartedCommitService());
        DatabaseManager db = DatabaseManager.getInstance(app());
        // The upload has finished once nothing is uncommitted.
        loopUntil(() -> db.countUncommitted() == 0);

        StoredOrder order = cloud.server().getOrders().get(0);
        assertEquals("SF300", order.getNumber());
        // The server keeps the order with status 2, the highest of 4, 5 and 6, and all three
        // readings.
        assertEquals(2, order.getStatus());
        assertEquals(6f, order.getHighestTemp(), 0.001f);
        assertEquals(3, cloud.server().getReadings(order.getOrderId()).size());
        // The local row now holds the server's order id.
        assertEquals(String.valueOf(order.getOrderId()), db.findOrder(2, MAC, "SF300").getOrder_id());
        // The success path ends with result 43 in the last broadcast; the failure test below waits
        // for 44 instead.
        assertEquals(43, lastUploadResult());
    }

    @Test
    public void uploadSendsTheRangeOfANumberWrittenWithASpace() throws Exception {
        ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        // Even with a space in the shipment number, the lowest (4) and highest (6) readings must
        // reach the server.
        ReceiverKit.storeReceived("SF 301", System.currentTimeMillis() - 86_400_000, null, 0, 4f, 5f, 6f);
        app().startService(new Intent(app(), CommitService.class));

        assertTrue(ReceiverKit.runStartedCommitService());
        loopUntil(() -> DatabaseManager.getInstance(app()).countUncommitted() == 0);

        StoredOrder order = cloud.server().getOrders().get(0);
        assertEquals(4f, order.getLowestTemp(), 0.001f);
        assertEquals(6f, order.getHighestTemp(), 0.001f);
    }

    @Test
    public void aFailedUploadLeavesTheRecordForTheNextPass() throws Exception {
        ModuleUser user = ReceiverKit.signIn(cloud.server(), "receiver", 2, 0);
        ReceiverKit.storeReceived("SF300", System.currentTimeMillis() - 86_400_000, null, 0, 4f, 5f);
        // the session has expired: the server refuses the registration
        user.setUser_cookie("sessionid=expired");
        // The changed user is saved before the service starts, so the service reads the expired
        // cookie.
        IoTApplication.saveUser(app(), user);
        app().startService(new Intent(app(), CommitService.class));

        assertTrue(ReceiverKit.runStartedCommitService());
        // No record changes state on failure, so the test waits on the broadcast result instead.
        loopUntil(() -> lastUploadResult() == 44);

        // The record stays uncommitted and the server stores no order.
        assertEquals(1, DatabaseManager.getInstance(app()).countUncommitted());
        assertTrue(cloud.server().getOrders().isEmpty());
    }

    @Test
    public void statisticsWithoutTriggersCountTheZonesAgainstTheLimits() {
        // With a null profile there are no triggers, and zones come from the 2..8 °C band set in
        // process().
        TemperatureProcessor processor = process(null, 4f, 9f, 1f, 5f);

        assertEquals(9f, processor.getTemp_highest(), 0f);
        assertEquals(1f, processor.getTemp_lowest(), 0f);
        // (4 + 9 + 1 + 5) / 4 = 19 / 4 = 4.75.
        assertEquals(4.75f, processor.getAverage(), 0.001f);
        // MKT with ΔH/R = 10 000 K
        double sum = 0;
        for (float t : new float[]{4f, 9f, 1f, 5f}) sum += Math.exp(-10000 / (273.15 + t));
        // Mirrors the MKT formula: average exp(−ΔH/R ÷ T in K) over the readings, take its log,
        // divide back and convert to °C.
        assertEquals(10000 / -Math.log(sum / 4) - 273.15, processor.getMkt(), 0.01);
        assertTrue(processor.isAbnormal());
        // Zones are above, within and below the band: 9 is above 8; 4 and 5 are within; 1 is below
        // 2.
        assertArrayEquals(new int[]{1, 2, 1}, processor.sectionSize);
        assertEquals(4, processor.getAll_data().size());
    }

    @Test
    public void aRunWithoutReadingsAfterOneWithThemKeepsNoResultOfTheFirst() {
        TemperatureProcessor processor = process(null, 4f, 9f, 1f, 5f);
        // The same processor runs again on an empty list, to prove no result of the first run is
        // kept.
        processor.setTemperatures(new ArrayList<>());
        processor.run();

        assertEquals(0, processor.getAll_data().size());
        assertArrayEquals(new int[]{0, 0, 0}, processor.sectionSize);
        assertEquals(-1, processor.getAlarm_time());
        // With no readings, average and MKT take −10000 and the alarm time −1.
        assertEquals(-10000f, processor.getAverage(), 0f);
        assertEquals(-10000f, processor.getMkt(), 0f);
    }

    @Test
    public void aDurationTriggerAlarmsOnlyOnceItsTimeIsExceeded() {
        // A type 0 trigger over 2..8 and a type 3 trigger over 8..12 with duration 10.
        String content = "{\"triggers\":[{\"type\":0,\"symbol1\":1,\"temp1\":2,\"symbol2\":1,\"temp2\":8},"
                + "{\"type\":3,\"symbol1\":0,\"temp1\":8,\"symbol2\":0,\"temp2\":12,\"duration\":10}]}";

        // two readings of 5 min in 8..12 °C: 10 min, not more than the 10 allowed
        assertFalse(process(content, 5f, 9f, 10f, 5f).isAbnormal());
        // Here 9, 10 and 11 fall in 8..12: three 5-minute readings make 15 minutes, which is over
        // 10. The alarm time is that of the fourth reading (index 3): 1 000 000 + 4 × 300 000 = 2
        // 200 000.
        TemperatureProcessor alarmed = process(content, 5f, 9f, 10f, 11f, 5f);
        assertTrue(alarmed.isAbnormal());
        assertEquals(1_000_000L + 4 * 300_000L, alarmed.getAlarm_time());
    }

    private static TemperatureProcessor process(String content, float... readings) {
        ArrayList<ModuleTemperature> temps = new ArrayList<>();
        for (int i = 0; i < readings.length; i++) {
            ModuleTemperature t = new ModuleTemperature();
            t.setSeq_no(i);
            // Reading i is timed at 1 000 000 + (i + 1) × 300 000 ms, five minutes apart to match
            // the log interval of 5 set below.
            t.setTime(1_000_000L + (i + 1) * 300_000L);
            t.setTemperature(readings[i]);
            temps.add(t);
        }
        TemperatureProcessor processor = new TemperatureProcessor(0, new Handler(Looper.getMainLooper()));
        processor.setTemperatures(temps);
        processor.setSafe_temp_low(2f);
        processor.setSafe_temp_high(8f);
        processor.setProfile_content(content);
        processor.setLog_interval(5f);
        // run is called directly, so every result can be read as soon as it returns.
        processor.run();
        return processor;
    }

    private static int lastUploadResult() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searches newest first, so the most recent upload result wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("mmc.iot.lilly.action.upload_result".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("upload_result", -1);
            }
        }
        // Returns −1 when no upload-result broadcast was sent; getIntExtra also gives −1 when the
        // extra is missing.
        return -1;
    }
}
