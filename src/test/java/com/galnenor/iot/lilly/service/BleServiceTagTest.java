/*
 * Drives BleService over the same Messenger that bound screens use. Each test configures a
 * TemperatureTag, switches it on, sends numbered messages with replyTo set, and waits for numbered
 * replies. A main-looper handler collects those replies into a list. await drops every reply
 * before the code asked for, so a test asserts only on the replies it waits for. The waits
 * alternate idling the main looper with short sleeps, since the service and tag answer from other
 * threads. tearDown sends -22, idles, and switches the tag off before the next test builds a new
 * tag and service.
 */
package com.galnenor.iot.lilly.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import coldchain.tag.TemperatureTag;

/**
 * BleService driven over its Messenger, as the activities bind it, against the stand-in tag
 * (coldchain.tag) behind Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleServiceTagTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * awaitAny allows this much per reply, not per test.
     */
    private static final long TIMEOUT_MS = 60_000;
    /** 10 units of 30 s. */
    private static final long INTERVAL_MS = 300_000;

    private TemperatureTag tag;
    private Messenger service;
    private final List<Message> replies = new ArrayList<>();
    /**
     * A Looper recycles a message once it has been handled, so each reply is copied with
     * Message.obtain. Returning true marks the message handled.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        replies.add(Message.obtain(msg));
        return true;
    }));

    @Before
    public void setUp() {
        // The adapter is enabled before the service is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Defaults: limits 8 and 2, battery 170, settings with delay 0 and interval 10. Each test
        // changes what it needs before switchOn.
        tag = new TemperatureTag(MAC).limits(8.00f, 2.00f).battery(170).model("MOT-U201")
                .softwareVersion("405").settings(0, 10);
        BleService bleService = Robolectric.buildService(BleService.class).create().get();
        // Calls onBind directly and wraps the binder, as a bound screen would receive it.
        service = new Messenger(bleService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        send(-22, null, null);
        idle();
        tag.switchOff();
    }

    @Test
    public void scanReportsTheTagsTemperatureAndBattery() {
        // Code 21 with the lower-case device id must yield reply 21 with the tag's temperature.
        // Battery 170 must come back as battery_level 99 and battery_life 541.
        tag.temperature(23.25f).switchOn();

        send(21, "aabbccddee01", null);

        Bundle data = await(21).getData();
        assertEquals(23.25f, data.getFloat("temp_now"), 0.001f);
        assertTrue(data.getBoolean("isTempCorrect"));
        assertEquals(99, data.getInt("battery_level"));
        assertEquals(541, data.getInt("battery_life"));
    }

    @Test
    public void closesAFailedConnectionBeforeTryingAgain() {
        // The first connection attempt is refused. Once connect succeeds, the tag must count a
        // single open client, so the refused attempt was closed rather than left open.
        tag.refuseConnections(1).switchOn();

        connect();
        assertEquals(1, tag.openClients());
    }

    @Test
    public void connectsAndReadsModelAndVersion() {
        // The version set here, not the 405 from setUp, must come back as reply 24's obj.
        tag.softwareVersion("310").switchOn();

        connect();
        send(25, null, null);
        assertEquals("MOT-U201", await(25).obj);
        send(24, null, null);
        assertEquals("310", await(24).obj);
    }

    @Test
    public void writesTheSettingsToTheTag() {
        // Two readings are recorded first, so the count of 0 afterwards shows that the write
        // cleared the log.
        tag.record(5.0f, 5.5f).switchOn();
        connectAndReadVersion();

        // delay 30 min, interval 5 min
        send(23, null, settings(6, 10));

        Message reply = await(23);
        assertEquals(0, reply.arg1);
        assertArrayEquals(new byte[]{6, 0, 10, 0}, tag.settings());
        assertEquals("a settings write starts a new log", 0, tag.count());
    }

    @Test
    public void writesTheSettingsAgainWhenTheReadBackDiffers() {
        // The first settings write is lost. The service must notice from the read-back and write
        // again before it answers.
        tag.loseSettingsWrites(1).switchOn();
        connectAndReadVersion();

        send(23, null, settings(6, 10));

        Message reply = await(23);
        assertEquals(0, reply.arg1);
        assertArrayEquals("the reply comes once the tag holds the settings",
                new byte[]{6, 0, 10, 0}, tag.settings());
        // No further reply of any code may arrive within 500 ms, so a single 23 is sent.
        assertNoReplyFor(500);
    }

    @Test
    public void reportsAFailedSettingsWrite() {
        // With four writes lost, reply 23 carries arg1 257 and the tag keeps setUp's settings {0,
        // 0, 10, 0}.
        tag.loseSettingsWrites(4).switchOn();
        connectAndReadVersion();

        send(23, null, settings(6, 10));

        assertEquals(257, await(23).arg1);
        assertArrayEquals(new byte[]{0, 0, 10, 0}, tag.settings());
    }

    @Test
    public void reportsASettingsWriteTheTagRefused() {
        // A tag at version 310 refusing one write gives the same 257 and unchanged settings.
        tag.softwareVersion("310").refuseSettingsWrites(1).switchOn();
        connectAndReadVersion();

        send(23, null, settings(6, 10));

        assertEquals(257, await(23).arg1);
        assertArrayEquals(new byte[]{0, 0, 10, 0}, tag.settings());
    }

    @Test
    public void downloadsTheRequestedRecords() {
        int n = 250;
        float[] readings = new float[n];
        // Varying readings: for i = 8, 2.5 + 8 * 0.13 - 1 * 0.5 = 3.04.
        for (int i = 0; i < n; i++) readings[i] = 2.5f + (i % 40) * 0.13f - (i % 7) * 0.5f;
        tag.record(readings).switchOn();
        connectAndReadVersion();
        send(-23, null, null);
        Message settings = await(-23);
        // arg1 10 and arg2 0 match setUp's settings(0, 10).
        assertEquals(10, settings.arg1);
        assertEquals(0, settings.arg2);

        // the order started when the tag's log did: one record per interval since
        long start = System.currentTimeMillis() - n * INTERVAL_MS - 5_000;
        // The window opens 5 s before n intervals back, so all n records fall after it; 250 *
        // 300,000 ms is 75,000,000 ms.
        Bundle request = new Bundle();
        request.putLongArray("index_time", new long[]{start, 0});
        send(27, null, request);

        // end_time must reach at least start plus n intervals.
        assertTrue(await(27).getData().getLong("end_time") >= start + n * INTERVAL_MS);
        List<ModuleTemperature> samples = collectUntil28();
        assertEquals(n, samples.size());
        for (int i = 0; i < n; i++) {
            ModuleTemperature sample = samples.get(i);
            assertEquals(i, sample.getSeq_no());
            // Temperatures come rounded to two decimals, as round(reading * 100) / 100.
            assertEquals(Math.round(readings[i] * 100) / 100f, sample.getTemperature(), 0.001f);
            // Times are start cut to whole seconds plus (i + 1) intervals. A start ending in 500
            // ms loses those 500 ms, and record 0 then lies 300,000 ms after that.
            assertEquals(start / 1000 * 1000 + (i + 1) * INTERVAL_MS, sample.getTime());
        }
        assertEquals(1, tag.requests().size());
        // A single request covering indexes 0 to n - 1, with MTU 247 written.
        assertArrayEquals(new int[]{0, n - 1}, tag.requests().get(0));
        assertEquals(247, tag.mtuWritten());
        // the reader has stopped, so the service's queued work runs again
        send(-20, null, null);
        // Reply 20 carries arg1 2, the same arg1 connect expects.
        assertEquals(2, await(20).arg1);
    }

    @Test
    public void fetchesWhatTheLinkLostOnce() {
        int n = 500;
        float[] readings = new float[n];
        // Readings from 3.0 to 7.9, repeating every 50.
        for (int i = 0; i < n; i++) readings[i] = 3f + (i % 50) * 0.1f;
        // 120 readings a packet: the second and third, readings 120 to 359, never arrive
        tag.record(readings).losePackets(1, 2).switchOn();
        connectAndReadVersion();
        send(-23, null, null);
        await(-23);

        Bundle request = new Bundle();
        request.putLongArray("index_time", new long[]{System.currentTimeMillis() - n * INTERVAL_MS - 5_000, 0});
        send(27, null, request);

        await(27);
        List<ModuleTemperature> samples = collectUntil28();
        assertEquals(n, samples.size());
        boolean[] seen = new boolean[n];
        // Order is not checked here, only that every seq_no from 0 to 499 arrives.
        for (ModuleTemperature sample : samples) seen[sample.getSeq_no()] = true;
        for (int i = 0; i < n; i++) assertTrue("record " + i, seen[i]);
        assertEquals(2, tag.requests().size());
        // The second request asks for exactly the lost range, 120 to 359.
        assertArrayEquals(new int[]{120, 359}, tag.requests().get(1));
    }

    @Test
    public void reportsALinkLostDuringADownload() {
        tag.record(new float[500]).outOfReachAt(2).switchOn();
        connectAndReadVersion();

        Bundle request = new Bundle();
        request.putLongArray("index_time", new long[]{System.currentTimeMillis() - 500 * INTERVAL_MS - 5_000, 0});
        send(27, null, request);

        // This test gets no -27 or 28 replies; it gets reply 20 with arg1 -27.
        assertEquals(-27, await(20).arg1);
    }

    @Test
    public void downloadsFromATagBelowSoftware300() {
        float[] readings = {4.0f, 4.5f, -1.5f, 5.0f, 5.5f, 6.0f};
        // Version 250 selects the download path below 300. Times are only checked relative to the
        // first record.
        tag.softwareVersion("250").record(readings).switchOn();
        connectAndReadVersion();
        send(-23, null, null);
        await(-23);

        long start = System.currentTimeMillis() - readings.length * INTERVAL_MS - 5_000;
        Bundle request = new Bundle();
        request.putLongArray("index_time", new long[]{start, 0});
        send(27, null, request);

        await(27);
        List<ModuleTemperature> samples = collectUntil28();
        assertEquals(readings.length, samples.size());
        long first = samples.get(0).getTime();
        assertTrue(first >= start);
        for (int i = 0; i < readings.length; i++) {
            assertEquals(i, samples.get(i).getSeq_no());
            // These readings, including -1.5, come back unchanged, within 0.001.
            assertEquals(readings[i], samples.get(i).getTemperature(), 0.001f);
            // Records step by exactly one interval from the first time, which must not come before
            // start.
            assertEquals(first + i * INTERVAL_MS, samples.get(i).getTime());
        }
    }

    @Test
    public void downloadsAOneRecordWindow() {
        tag.record(4.0f, 4.1f, 4.2f, 4.3f, 4.4f, 4.5f, 4.6f, 4.7f, 4.8f, 4.9f).switchOn();
        connectAndReadVersion();
        send(-23, null, null);
        await(-23);

        // only the last interval
        Bundle request = new Bundle();
        // The window opens just over one interval back, so of ten records only seq 9 is requested
        // and returned.
        request.putLongArray("index_time", new long[]{System.currentTimeMillis() - INTERVAL_MS - 5_000, 0});
        send(27, null, request);

        await(27);
        List<ModuleTemperature> samples = collectUntil28();
        assertEquals(1, samples.size());
        assertEquals(9, samples.get(0).getSeq_no());
        assertEquals(4.9f, samples.get(0).getTemperature(), 0.001f);
        assertArrayEquals(new int[]{9, 9}, tag.requests().get(0));
    }

    // ------------------------------------------------------------------------------------------

    private void connect() {
        // Connects by MAC. Success is reply 20 with arg1 2 and arg2 22, the code that was sent.
        send(22, MAC, null);
        Message connected = await(20);
        assertEquals(2, connected.arg1);
        assertEquals(22, connected.arg2);
    }

    /**
     * Reads model (25) and then version (24), waiting for each reply before sending the next.
     */
    private void connectAndReadVersion() {
        connect();
        send(25, null, null);
        await(25);
        send(24, null, null);
        await(24);
    }

    private static Bundle settings(int delayUnits, int intervalUnits) {
        Bundle data = new Bundle();
        // Bytes are {delay, 0, interval, 0}; each count is cast to a byte, so values above 127
        // turn negative.
        data.putByteArray("value", new byte[]{(byte) delayUnits, 0, (byte) intervalUnits, 0});
        return data;
    }

    /** The samples of the -27 replies and the final 28, which must all be marked good. */
    private List<ModuleTemperature> collectUntil28() {
        List<ModuleTemperature> samples = new ArrayList<>();
        while (true) {
            // Any other code fails at once, and a missing reply fails after TIMEOUT_MS.
            Message reply = awaitAny();
            if (reply.what != -27 && reply.what != 28) fail("unexpected reply " + reply.what);
            assertEquals("arg2 of reply " + reply.what, 1, reply.arg2);
            Bundle data = reply.getData();
            // The bundle needs this class loader to unparcel ModuleTemperature.
            data.setClassLoader(ModuleTemperature.class.getClassLoader());
            ModuleTemperature sample = data.getParcelable("temp");
            assertNotNull(sample);
            samples.add(sample);
            // Reply 28 carries the last sample and ends the list.
            if (reply.what == 28) return samples;
        }
    }

    private void send(int what, Object obj, Bundle data) {
        Message message = Message.obtain(null, what);
        message.obj = obj;
        if (data != null) message.setData(data);
        // Every message carries replyTo so the service answers into replies.
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            // A RemoteException becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private void assertNoReplyFor(long ms) {
        // Fails at the first reply of any code within ms, idling between 2 ms sleeps.
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            idle();
            if (!replies.isEmpty()) fail("unexpected reply " + replies.get(0).what);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first reply with this code; replies before it are dropped. */
    private Message await(int what) {
        while (true) {
            Message reply = awaitAny();
            if (reply.what == what) return reply;
        }
    }

    private Message awaitAny() {
        // Each call gets its own 60 s, and replies are taken in arrival order.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (!replies.isEmpty()) return replies.remove(0);
            sleep();
        }
        throw new AssertionError("no reply from BleService within " + TIMEOUT_MS + " ms");
    }
}
