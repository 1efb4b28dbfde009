/*
 * Stand-in for the BLE temperature tag, a device these machines lack (tests only): one GATT
 * connection between the phone and a TemperatureTag. It takes the place of the app's
 * BluetoothGattCallback in Robolectric's ShadowBluetoothGatt, which calls it back at once for
 * every request the app makes (connect, service discovery, read, write, descriptor write, MTU
 * request). The link lets the tag answer (reads give the tag's current values, writes change
 * the tag, the MTU is capped at 247) and hands the answers to the app's callback on a thread of
 * its own, in order and one connection interval (10 ms) later, as the Bluetooth stack does. A
 * connection the tag refuses ends with status 133 instead of coming up.
 * After an FFF4 request, once the app has written 01 00 to FFF3's client configuration, it
 * notifies the requested records on FFF3 once, in packets that fit the MTU, less those the tag
 * is set to lose, or up to where it is set to go out of reach (the link then drops, status 8).
 */
package coldchain.tag;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class TagLink extends BluetoothGattCallback {

    /** How long the link takes to come up after connectGatt. */
    static final long CONNECT_DELAY_MS = 20;
    /** One connection interval: the time an answer or a notification takes to reach the phone. */
    static final long INTERVAL_MS = 10;
    static final int DEFAULT_MTU = 23;

    private final TemperatureTag tag;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic records;
    /** Everything the phone hears from the tag, one after the other. */
    private final ScheduledExecutorService air;

    private boolean connected;
    private int mtu = DEFAULT_MTU;
    private boolean notifying;
    private int[] pendingRequest;

    TagLink(TemperatureTag tag, BluetoothGatt gatt) {
        this.tag = tag;
        this.gatt = gatt;
        shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService info = new BluetoothGattService(TemperatureTag.DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(TemperatureTag.MODEL_NUMBER, 0));
        info.addCharacteristic(readable(TemperatureTag.SOFTWARE_REVISION, 0));
        BluetoothGattService main = new BluetoothGattService(TemperatureTag.TAG_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(readable(TemperatureTag.RECORD_RANGE, 0));
        main.addCharacteristic(readable(TemperatureTag.SETTINGS, BluetoothGattCharacteristic.PROPERTY_WRITE));
        records = new BluetoothGattCharacteristic(TemperatureTag.RECORDS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        records.addDescriptor(new BluetoothGattDescriptor(TemperatureTag.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        main.addCharacteristic(records);
        main.addCharacteristic(writable(TemperatureTag.REQUEST));
        main.addCharacteristic(writable(TemperatureTag.MTU));
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(main);
        shadow.allowCharacteristicNotification(records);
        air = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tag " + tag.mac() + " link");
            t.setDaemon(true);
            return t;
        });
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, int moreProperties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | moreProperties,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // the shadow answers a read only when the characteristic holds a value; the tag's own
        // value replaces it in onCharacteristicRead
        c.setValue(new byte[0]);
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    void open() {
        if (tag.refusesConnection()) {
            air.schedule(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED),
                    CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
            air.shutdown();
            return;
        }
        air.schedule(() -> shadow.notifyConnection(tag.mac()), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Whether the phone has closed this GATT client. */
    boolean closed() {
        return shadow.isClosed();
    }

    /** The tag goes away: the phone sees the link drop. */
    void drop() {
        send(() -> shadow.notifyDisconnection(tag.mac()));
        air.shutdown();
    }

    /**
     * Each answer reaches the app's callback on the link's own air thread, exactly INTERVAL_MS
     * later. Android would run these callbacks on the Handler passed to connectGatt if one was
     * given, and its delays vary.
     */
    private void send(Runnable toPhone) {
        try {
            // same delay for all, so they arrive in the order they were sent
            air.schedule(() -> {
                try {
                    toPhone.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, INTERVAL_MS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the link is down
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        if (!connected) {
            notifying = false;
            pendingRequest = null;
        }
        send(() -> app.onConnectionStateChange(g, status, newState));
        if (!connected) air.shutdown();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        send(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        answerRead(g, c);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        answerRead(g, c);
    }

    private void answerRead(BluetoothGatt g, BluetoothGattCharacteristic c) {
        byte[] value = tag.read(c.getUuid());
        if (value == null) {
            send(() -> app.onCharacteristicRead(g, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED));
            return;
        }
        send(() -> {
            c.setValue(value);
            app.onCharacteristicRead(g, c, value, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue() == null ? null : c.getValue().clone();
        int answer = tag.write(c.getUuid(), value);
        send(() -> app.onCharacteristicWrite(g, c, answer));
        if (answer == BluetoothGatt.GATT_SUCCESS && TemperatureTag.REQUEST.equals(c.getUuid())) {
            List<int[]> requests = tag.requests();
            pendingRequest = requests.get(requests.size() - 1);
            if (notifying) stream();
        }
    }

    @Override
    public synchronized void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] value = d.getValue();
        if (d.getCharacteristic() == records && TemperatureTag.CLIENT_CONFIG.equals(d.getUuid())) {
            notifying = value != null && value.length > 0 && (value[0] & 0x01) != 0;
        }
        send(() -> app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS));
        if (notifying && pendingRequest != null) stream();
    }

    @Override
    public synchronized void onMtuChanged(BluetoothGatt g, int requested, int status) {
        mtu = Math.max(DEFAULT_MTU, Math.min(requested, TemperatureTag.MAX_MTU));
        int agreed = mtu;
        send(() -> app.onMtuChanged(g, agreed, BluetoothGatt.GATT_SUCCESS));
    }

    /** Notifies the pending request's records once; a notification carries at most MTU - 3 bytes. */
    private void stream() {
        int[] range = pendingRequest;
        pendingRequest = null;
        int told = tag.mtuWritten();
        int payload = Math.min(mtu, told > 0 ? told : mtu) - 3;
        List<byte[]> packets = tag.packets(range[0], range[1], payload);
        int[] lose = tag.takePacketsToLose();
        int outOfReach = tag.takeOutOfReachAt();
        for (int k = 0; k < packets.size(); k++) {
            if (k == outOfReach) {
                send(() -> {
                    synchronized (this) {
                        connected = false;
                    }
                    app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
                });
                air.shutdown();
                return;
            }
            if (lose != null && k >= lose[0] && k < lose[0] + lose[1]) continue;
            byte[] packet = packets.get(k);
            send(() -> {
                synchronized (this) {
                    if (!connected || !notifying) return;
                }
                records.setValue(packet);
                app.onCharacteristicChanged(gatt, records, packet);
            });
        }
    }
}
