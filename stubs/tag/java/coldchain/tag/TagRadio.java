/*
 * Stand-in for the BLE temperature tag, a device these machines lack (tests only): its radio.
 * It puts a TemperatureTag on the air through Robolectric's Bluetooth shadows. Every 50 ms it
 * advertises to the scans the phone is running: the BluetoothAdapter.startLeScan callbacks
 * (ShadowBluetoothAdapter) and the BluetoothLeScanner scans whose filters the advertisement
 * passes (ShadowBluetoothLeScanner), each getting a ScanResult parsed from the raw 31 bytes. A
 * connectGatt on the tag's BluetoothDevice reaches it through ShadowBluetoothDevice's
 * connection interceptor and becomes a TagLink.
 */
package coldchain.tag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

class TagRadio implements Runnable {

    static final long ADVERTISING_INTERVAL_MS = 50;
    /**
     * The phone always hears this fixed RSSI for every advertisement, whereas a real receiver's
     * RSSI changes from packet to packet and with distance.
     */
    static final int RSSI = -60;

    private final TemperatureTag tag;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<TagLink> links = new ArrayList<>();
    private volatile boolean on;
    private Thread advertiser;

    TagRadio(TemperatureTag tag) {
        this.tag = tag;
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // the adapter hands out one BluetoothDevice per address, so the phone's code gets this one
        device = adapter.getRemoteDevice(tag.mac());
    }

    void start() {
        on = true;
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        advertiser = new Thread(this, "tag " + tag.mac() + " advertising");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    void stop() {
        on = false;
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
        advertiser.interrupt();
        try {
            advertiser.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (links) {
            for (TagLink link : links) link.drop();
            links.clear();
        }
    }

    @Override
    public void run() {
        while (on) {
            advertise();
            try {
                Thread.sleep(ADVERTISING_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One advertising event, heard by every scan running now. */
    private void advertise() {
        byte[] bytes = tag.advertisement();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), RSSI,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : snapshot(shadowAdapter.getLeScanCallbacks())) {
            // Every startLeScan callback hears the tag. Android's BluetoothAdapter filters these
            // callbacks by the service UUIDs passed to startLeScan(UUID[], callback), but no such
            // filter is applied here.
            callback.onLeScan(device, RSSI, bytes.clone());
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : snapshot(shadowScanner.getActiveScans())) {
            if (scan.scanCallback() != null && passes(scan.scanFilters(), result)) {
                // Results always come through onScanResult as CALLBACK_TYPE_ALL_MATCHES, whatever
                // the scan's ScanSettings ask. Android would honour the first-match and match-lost
                // callback types, and would batch results into onBatchScanResults when a report
                // delay is set.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** A copy of the shadow's live collection, taken again if the phone changed it meanwhile. */
    private static <T> List<T> snapshot(Collection<T> live) {
        while (true) {
            try {
                return new ArrayList<>(live);
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    int openClients() {
        int open = 0;
        synchronized (links) {
            for (TagLink link : links) if (!link.closed()) open++;
        }
        return open;
    }

    /** connectGatt on the tag's device: a new link, connected a moment later. */
    private void connected(BluetoothGatt gatt) {
        if (!on) return;
        TagLink link = new TagLink(tag, gatt);
        synchronized (links) {
            links.add(link);
        }
        link.open();
    }
}
