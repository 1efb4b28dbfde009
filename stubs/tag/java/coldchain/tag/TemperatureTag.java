/*
 * Stand-in for the BLE temperature tag, a device these machines lack (tests only; no registry
 * serves it). One object is one tag: its MAC, type, alarm limits, battery, model, software
 * version, settings (delay and logging interval) and the log of readings a test gives it. It
 * builds its advertisement, answers reads and writes of its GATT characteristics and cuts the
 * requested part of its log into record packets. switchOn() puts it on the air through
 * Robolectric's Bluetooth shadows (TagRadio), so the app's own Bluetooth code talks to it.
 *
 * Protocol, every integer little-endian:
 *  advertisement (31 bytes): flags, 16-bit service UUID 0x1809, manufacturer data whose bytes
 *   9-30 of the record are type(2) MAC(6, display order) high(2) low(2) count(4) key(1)
 *   battery(1) temperature(2, hundredths of a degree) delay(1) interval(1, 30 s units);
 *  0x180A: 0x2A24 model, 0x2A28 software revision (ASCII);
 *  0xFFF0: FFF1 = newest sequence(4) count(4); FFF2 = settings [delay/5 min, 0, interval in
 *   30 s units, 0], read and write, a write starts a new log at sequence 0; FFF3 = record
 *   packets, first sequence(4) then readings(2 each, hundredths; below software 300 4 each,
 *   the hundredths in the low 2), notified; FFF4 = requested range, first(4) last(4),
 *   inclusive; FFFA = the MTU, first byte.
 */
package coldchain.tag;

import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TemperatureTag {

    public static final UUID THERMOMETER_SERVICE = uuid16(0x1809);
    public static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    public static final UUID MODEL_NUMBER = uuid16(0x2A24);
    public static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    public static final UUID TAG_SERVICE = uuid16(0xFFF0);
    public static final UUID RECORD_RANGE = uuid16(0xFFF1);
    public static final UUID SETTINGS = uuid16(0xFFF2);
    public static final UUID RECORDS = uuid16(0xFFF3);
    public static final UUID REQUEST = uuid16(0xFFF4);
    public static final UUID MTU = uuid16(0xFFFA);
    public static final UUID CLIENT_CONFIG = uuid16(0x2902);

    /** The largest ATT MTU the tag agrees to. */
    public static final int MAX_MTU = 247;

    private final String mac;
    private int type = 0xC1C3;
    private int highLimit = 800;
    private int lowLimit = 200;
    private byte key = 0x13;
    private int battery = 170;
    private String model = "MOT-U201";
    private String softwareVersion = "405";
    private byte[] settings = {0, 0, 10, 0};
    private int temperature = 2325;
    /** Sequence number of the oldest reading held. */
    private int firstSeq;
    private final List<Short> readings = new ArrayList<>();
    private final List<int[]> requests = new ArrayList<>();
    private int mtuByte = -1;
    private int settingsWritesToLose;
    private int settingsWritesToRefuse;
    private int[] packetsToLose;
    private int connectionsToRefuse;
    private int outOfReachAt = -1;
    private TagRadio radio;

    /** @param mac the tag's address, e.g. "AA:BB:CC:DD:EE:01" */
    public TemperatureTag(String mac) {
        this.mac = mac.toUpperCase(Locale.US);
        if (!this.mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            throw new IllegalArgumentException("not a MAC address: " + mac);
        }
    }

    static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    // ---------------------------------------------------------------- set up by a test

    /** 0xC1C3 (default), 0xC1C4 or 0xC1C5: readings in hundredths of a degree. */
    public synchronized TemperatureTag type(int type) {
        this.type = type;
        return this;
    }

    public synchronized TemperatureTag limits(float high, float low) {
        this.highLimit = hundredths(high);
        this.lowLimit = hundredths(low);
        return this;
    }

    /** The raw battery byte the tag advertises (170 reads as 99 % for type 0xC1C3). */
    public synchronized TemperatureTag battery(int raw) {
        this.battery = raw & 0xFF;
        return this;
    }

    public synchronized TemperatureTag model(String model) {
        this.model = model;
        return this;
    }

    public synchronized TemperatureTag softwareVersion(String version) {
        this.softwareVersion = version;
        return this;
    }

    /** Present settings as the tag holds them: delay in 5-minute units, interval in 30 s units. */
    public synchronized TemperatureTag settings(int delayUnits, int intervalUnits) {
        this.settings = new byte[]{(byte) delayUnits, 0, (byte) intervalUnits, 0};
        return this;
    }

    /** The temperature the tag measures now (advertised). */
    public synchronized TemperatureTag temperature(float celsius) {
        this.temperature = hundredths(celsius);
        return this;
    }

    /** Appends readings (°C) to the log; the last one is also the temperature now. */
    public synchronized TemperatureTag record(float... celsius) {
        for (float c : celsius) {
            readings.add((short) hundredths(c));
            temperature = hundredths(c);
        }
        return this;
    }

    /**
     * The next n settings writes are acknowledged but not kept, as by a tag whose memory write
     * fails; reading FFF2 back then shows the old settings.
     */
    public synchronized TemperatureTag loseSettingsWrites(int n) {
        this.settingsWritesToLose = n;
        return this;
    }

    /** The next n settings writes fail with GATT_FAILURE (257) and are not kept. */
    public synchronized TemperatureTag refuseSettingsWrites(int n) {
        this.settingsWritesToRefuse = n;
        return this;
    }

    /**
     * The next stream of records loses n packets from its first-th (0-based) on: they never reach
     * the phone, as on a noisy link.
     */
    public synchronized TemperatureTag losePackets(int first, int n) {
        this.packetsToLose = new int[]{first, n};
        return this;
    }

    /**
     * The next stream of records ends before its packet-th packet (0-based): the link drops with
     * status 8 (supervision timeout), as when the tag is carried out of reach.
     */
    public synchronized TemperatureTag outOfReachAt(int packet) {
        this.outOfReachAt = packet;
        return this;
    }

    /** The next n connection attempts fail with status 133, as when the tag is out of reach. */
    public synchronized TemperatureTag refuseConnections(int n) {
        this.connectionsToRefuse = n;
        return this;
    }

    private static int hundredths(float celsius) {
        return Math.round(celsius * 100);
    }

    // ---------------------------------------------------------------- what a test checks

    public String mac() {
        return mac;
    }

    public synchronized byte[] settings() {
        return settings.clone();
    }

    public synchronized int delayUnits() {
        return settings[0] & 0xFF;
    }

    public synchronized int intervalUnits() {
        return settings[2] & 0xFF;
    }

    public synchronized int count() {
        return readings.size();
    }

    /** Sequence number of the newest reading (0 when the log is empty). */
    public synchronized int newestSeq() {
        return readings.isEmpty() ? 0 : firstSeq + readings.size() - 1;
    }

    /** The logged readings, oldest first, in °C. */
    public synchronized List<Float> readings() {
        List<Float> list = new ArrayList<>();
        for (short r : readings) list.add(r / 100f);
        return list;
    }

    /** GATT clients the phone opened to this tag and has not closed. */
    public synchronized int openClients() {
        return radio == null ? 0 : radio.openClients();
    }

    /** Every range written to FFF4, in order. */
    public synchronized List<int[]> requests() {
        return new ArrayList<>(requests);
    }

    /** The MTU last written to FFFA, or -1. */
    public synchronized int mtuWritten() {
        return mtuByte;
    }

    // ---------------------------------------------------------------- on the air

    /** Starts advertising and accepting connections. */
    public synchronized TemperatureTag switchOn() {
        if (radio == null) {
            radio = new TagRadio(this);
            radio.start();
        }
        return this;
    }

    /** Stops advertising and drops its connections. */
    public void switchOff() {
        TagRadio r;
        synchronized (this) {
            r = radio;
            radio = null;
        }
        if (r != null) r.stop();
    }

    /** The 31-byte legacy advertisement. */
    public synchronized byte[] advertisement() {
        byte[] b = new byte[31];
        int i = 0;
        b[i++] = 0x02; b[i++] = 0x01; b[i++] = 0x06;                       // flags
        b[i++] = 0x03; b[i++] = 0x03; b[i++] = 0x09; b[i++] = 0x18;        // service 0x1809
        b[i++] = 0x17; b[i++] = (byte) 0xFF;                               // manufacturer data
        i = putLe(b, i, type, 2);
        for (String octet : mac.split(":")) {
            b[i++] = (byte) Integer.parseInt(octet, 16);
        }
        i = putLe(b, i, highLimit, 2);
        i = putLe(b, i, lowLimit, 2);
        i = putLe(b, i, readings.size(), 4);
        b[i++] = key;
        b[i++] = (byte) battery;
        i = putLe(b, i, temperature, 2);
        b[i++] = settings[0];
        b[i] = settings[2];
        return b;
    }

    // ---------------------------------------------------------------- GATT server side

    /** The value of a readable characteristic, or null if it can't be read. */
    synchronized byte[] read(UUID characteristic) {
        if (MODEL_NUMBER.equals(characteristic)) return model.getBytes(StandardCharsets.US_ASCII);
        if (SOFTWARE_REVISION.equals(characteristic)) {
            return softwareVersion.getBytes(StandardCharsets.US_ASCII);
        }
        if (RECORD_RANGE.equals(characteristic)) {
            byte[] b = new byte[8];
            putLe(b, 0, newestSeq(), 4);
            putLe(b, 4, readings.size(), 4);
            return b;
        }
        if (SETTINGS.equals(characteristic)) return settings.clone();
        return null;
    }

    /** Takes a write; returns the GATT status the tag answers with. */
    synchronized int write(UUID characteristic, byte[] value) {
        int length = value == null ? 0 : value.length;
        if (SETTINGS.equals(characteristic)) {
            if (length != 4) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            if (settingsWritesToRefuse > 0) {
                settingsWritesToRefuse--;
                return BluetoothGatt.GATT_FAILURE;
            }
            if (settingsWritesToLose > 0) {
                settingsWritesToLose--;
                return BluetoothGatt.GATT_SUCCESS;
            }
            settings = value.clone();
            readings.clear();
            firstSeq = 0;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (REQUEST.equals(characteristic)) {
            if (length != 8) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            requests.add(new int[]{getLe(value, 0), getLe(value, 4)});
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (MTU.equals(characteristic)) {
            if (length < 1 || length > 8) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            mtuByte = value[0] & 0xFF;
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    /**
     * Record packets for the readings held in [from, to], each at most maxLength bytes:
     * first sequence then the readings. Empty when the log holds none of them.
     */
    synchronized List<byte[]> packets(int from, int to, int maxLength) {
        List<byte[]> packets = new ArrayList<>();
        int slot = Integer.parseInt(softwareVersion.replaceAll("\\D", "")) < 300 ? 4 : 2;
        int perPacket = Math.max(1, (maxLength - 4) / slot);
        int first = Math.max(from, firstSeq);
        int last = Math.min(to, firstSeq + readings.size() - 1);
        for (int seq = first; seq <= last; seq += perPacket) {
            int n = Math.min(perPacket, last - seq + 1);
            byte[] p = new byte[4 + slot * n];
            putLe(p, 0, seq, 4);
            for (int k = 0; k < n; k++) {
                putLe(p, 4 + slot * k, readings.get(seq - firstSeq + k) & 0xFFFF, slot);
            }
            packets.add(p);
        }
        return packets;
    }

    /** The packet the coming stream drops the link at, or -1; asked once per stream. */
    synchronized int takeOutOfReachAt() {
        int at = outOfReachAt;
        outOfReachAt = -1;
        return at;
    }

    /** Whether this connection attempt fails (see refuseConnections). */
    synchronized boolean refusesConnection() {
        if (connectionsToRefuse == 0) return false;
        connectionsToRefuse--;
        return true;
    }

    /** The packets the coming stream loses, {first, n}, or null; asked once per stream. */
    synchronized int[] takePacketsToLose() {
        int[] lose = packetsToLose;
        packetsToLose = null;
        return lose;
    }

    private static int putLe(byte[] b, int at, int value, int length) {
        for (int k = 0; k < length; k++) {
            b[at + k] = (byte) (value >> (8 * k));
        }
        return at + length;
    }

    private static int getLe(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }
}
