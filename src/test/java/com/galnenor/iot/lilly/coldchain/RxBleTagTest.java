/*
 * Exercises the BLE calls the cold-chain screens make, on a plain Application with location
 * granted and the adapter enabled, against a tag advertising 5.75 °C, 87 % battery and interval 4.
 * The first test scans with a MAC filter, parses the advertisement with DataUtils, then reads two
 * Device Information characteristics on one connection. The second records 300 readings and runs
 * the download chain: MTU request, MTU write, held-range read, range computation, sequence-range
 * write, then notifications decoded until the last sequence arrives. Every blocking call has a
 * 20-second timeout, so a stalled step fails the test instead of hanging it.
 */
package com.galnenor.iot.lilly.coldchain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.service.TemperatureRangeCodec;
import com.galnenor.iot.lilly.util.DataUtils;
import com.galnenor.iot.lilly.util.model.SensorData;
import com.galnenor.iot.lilly.util.record.DecodedTemperatures;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import coldchain.tag.TemperatureTag;

/**
 * RxAndroidBle's own client, made as IoTApplication makes it, against the stand-in tag
 * (coldchain.tag) behind Robolectric's Bluetooth shadows: the first steps of the cold-chain
 * screens (scan for the order's MAC, parse the advertisement, connect, read version and model)
 * and their download chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxBleTagTest {

    private static final String MAC = "AA:BB:CC:DD:EE:02";
    /**
     * The Bluetooth SIG's Software Revision String (0x2A28) and Model Number String (0x2A24)
     * characteristics on the base UUID.
     */
    private static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private TemperatureTag tag;
    private RxBleClient client;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // What the screens' prompts ask for before a scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The adapter is switched on so the client sees Bluetooth as available before scanning or
        // connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The tag is configured here but switched on in each test, so the download test can record
        // readings first.
        tag = new TemperatureTag(MAC).type(0xC1C4).battery(87).temperature(5.75f)
                .model("MOT-U201").softwareVersion("V3.1.0").settings(0, 4);
        // A new client per test, built the same way for both.
        client = RxBleClient.create(app);
    }

    @After
    public void tearDown() {
        tag.switchOff();
    }

    @Test
    public void findsTheTagByScanAndReadsItsModel() {
        tag.switchOn();

        // The filter takes the colon form that formatMac makes from the plain id; blockingFirst
        // returns the first matching result's parsed advertisement.
        SensorData advertised = client.scanBleDevices(
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        new ScanFilter.Builder().setDeviceAddress(DataUtils.formatMac("AABBCCDDEE02")).build())
                .timeout(20, TimeUnit.SECONDS)
                .map(result -> DataUtils.parseSensorData(result.getBleDevice().getMacAddress(),
                        result.getScanRecord().getBytes()))
                .blockingFirst();
        assertEquals(5.75f, advertised.getTemperature(), 0.001f);
        assertEquals(87, advertised.getBattery());
        assertEquals(4, advertised.getInterval());

        List<String> read = new ArrayList<>();
        // On one connection the version read finishes before the model read starts, so the list
        // holds the version at 0 and the model at 1.
        client.getBleDevice(MAC).establishConnection(false)
                .flatMapSingle(connection -> connection.readCharacteristic(SOFTWARE_REVISION)
                        .doOnSuccess(version -> read.add(new String(version, StandardCharsets.UTF_8)))
                        .flatMap(version -> connection.readCharacteristic(MODEL_NUMBER)))
                .map(model -> new String(model, StandardCharsets.UTF_8))
                .doOnNext(read::add)
                .timeout(20, TimeUnit.SECONDS)
                .blockingFirst();
        assertEquals("V3.1.0", read.get(0));
        assertEquals("MOT-U201", read.get(1));
    }

    @Test
    public void downloadsARangeThroughTheScreensChain() {
        int n = 300;
        float[] readings = new float[n];
        // Values run from -1.5 up in 0.21 steps over 50 indices and then repeat, all with at most
        // two decimals, so the rounded comparison below is exact.
        for (int i = 0; i < n; i++) readings[i] = -1.5f + (i % 50) * 0.21f;
        tag.record(readings).switchOn();
        // 4 half-minute units × 30 s = 120 s between readings.
        long intervalSeconds = 4 * 30;
        long now = System.currentTimeMillis() / 1000;
        // 300 × 120 + 5 = 36,005 s before now, a little before the oldest reading, so the whole
        // record lies inside the window.
        long start = now - n * intervalSeconds - 5;

        List<ModuleTemperature> samples = new ArrayList<>();
        // A one-element array lets the range computed inside the chain be read by the later decode
        // and stop steps and by the assertions.
        TemperatureRangeCodec.SeqRange[] range = new TemperatureRangeCodec.SeqRange[1];
        client.getBleDevice(MAC).establishConnection(false)
                .flatMap(connection -> connection.requestMtu(247)
                        .flatMap(mtu -> connection.writeCharacteristic(uuid("fffa"), DataUtils.toByteArray(mtu)))
                        .flatMap(written -> connection.readCharacteristic(uuid("fff1")))
                        .flatMap(bytes -> {
                            int[] held = DataUtils.decodeRange(bytes);
                            range[0] = TemperatureRangeCodec.computeRange("", "", 0, false, start, now, now,
                                    held[0], held[1], held[2], (int) intervalSeconds);
                            // The computed start and end sequence numbers are written to fff4; the
                            // tag records this as the request checked at the end.
                            return connection.writeCharacteristic(uuid("fff4"),
                                    DataUtils.encodeTwoInts(range[0].startSeq, range[0].endSeq));
                        })
                        .flatMapObservable(written -> connection.setupNotification(uuid("fff3"),
                                NotificationSetupMode.QUICK_SETUP))
                        .flatMap(notifications -> notifications))
                .map(packet -> TemperatureRangeCodec.decodeTemperatures(MAC, "courier", packet, range[0], intervalSeconds))
                .doOnNext(decoded -> samples.addAll(decoded.getTemperatures()))
                .takeUntil((DecodedTemperatures decoded) -> decoded.getIndexEnd() >= range[0].endSeq)
                .timeout(20, TimeUnit.SECONDS)
                .blockingLast();

        assertNotNull(range[0]);
        assertEquals(0, range[0].startSeq);
        assertEquals(n - 1, range[0].endSeq);
        assertEquals(n, samples.size());
        for (int i = 0; i < n; i++) {
            assertEquals(i, samples.get(i).getSeq_no());
            // Each sample must equal its reading rounded to two decimals, for example -1.29 for
            // index 1.
            assertEquals(Math.round(readings[i] * 100) / 100f, samples.get(i).getTemperature(), 0.001f);
        }
        assertArrayEquals(new int[]{0, n - 1}, tag.requests().get(0));
        // The MTU granted by requestMtu(247) is what the tag saw written to fffa.
        assertEquals(247, tag.mtuWritten());
    }

    private static UUID uuid(String shortUuid) {
        // Expands a 16-bit short id such as "fff1" onto the Bluetooth base UUID.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
