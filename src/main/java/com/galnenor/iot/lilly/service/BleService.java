/*
 * Runs a bound Android service that drives one Bluetooth LE temperature logger for a client that
 * talks to it through Messenger commands; each message's what code selects an action, and replies
 * go back to the sender's replyTo. A scan command matches advertisements by MAC address and
 * decodes the current temperature and battery from them. A connect command opens GATT, and a
 * successful service discovery then allows the device-information reads and the fff2 writes. A
 * read command (27) follows a fixed chain: optional MTU negotiation, a fff1 read that fixes the
 * index and time window, a fff4 range request, then fff3 notifications that are queued and decoded
 * on a pool thread by one of three packet parsers. The parsers record gaps in the index sequence
 * and request them again once the main range ends. State such as pendingCommand, the index ranges
 * and the connection flags is shared between the handler, the Bluetooth callbacks and pool
 * threads.
 */
package com.galnenor.iot.lilly.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.tables.ThermistorDecoder;
import com.galnenor.iot.lilly.util.AppUtils;
import com.galnenor.iot.lilly.util.DataUtils;
import com.galnenor.iot.lilly.util.DebugLog;
import com.galnenor.iot.lilly.util.DelayedThreadPool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements LeScanCallback itself, so the same instance is passed to startLeScan and stopLeScan
 * and one scan can be cancelled by reference.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = "BleService";

    /**
     * Wraps bleHandler; its binder is what onBind hands to clients.
     */
    private Messenger serviceMessenger;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BleHandler bleHandler;
    private DelayedThreadPool taskExecutor;

    private String softwareVersion;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat fileSimpleDateFormat;
    /**
     * Raw fff3 notification payloads, filled by onCharacteristicChanged and drained by the
     * readRunnable loop in arrival order.
     */
    private ConcurrentLinkedQueue<byte[]> dataQueue;
    /**
     * Client's requested window in milliseconds, [start, end], from the "index_time" extra of
     * command 27; end is replaced by the resolved end once fff1 is read.
     */
    private long[] indexTimeRange;
    /**
     * Index range the two older parsers check samples against; it starts as requestIndexRange and
     * is swapped for a gap range when gaps are fetched again.
     */
    private int[] indexRange;
    /**
     * Inclusive [startSeq, endSeq] computed from the fff1 reply; parseTempPacketV3 checks packet
     * indexes against it.
     */
    private int[] requestIndexRange;
    /**
     * Millisecond times matching requestIndexRange; one end comes from the codec, the other is the
     * client's value.
     */
    private long[] requestIndexTimes;
    /**
     * Gap currently being fetched again by parseTempPacketV3; its end marks when that extra
     * request is complete.
     */
    private int[] lastMissedRange;
    private BluetoothGatt bluetoothGatt;
    /**
     * Last payload queued on fff2, kept so a read-back of fff2 can be compared with it.
     */
    private byte[] lastWrittenData;
    /**
     * Normalized upper-case MAC of the target device, used to filter scan results and connection
     * callbacks.
     */
    private String deviceAddress;
    /**
     * Keeps the read loop running; cleared by resetData or when a parser reports completion (28).
     */
    private boolean reading;
    /**
     * Wall-clock time of the fff1 read, the anchor the older parsers date samples back from.
     */
    private long latestTimeMillis;
    /**
     * Newest record index reported by the device in bytes 4 to 7 of the fff1 reply.
     */
    private long latestIndex;
    /**
     * Index of the last sample handled, used to spot gaps between consecutive samples.
     */
    private int lastIndex;
    /**
     * Index of the last packet parsed by the older parsers, so a repeated packet is dropped; reset
     * to -1 on every range request.
     */
    private int lastPackageIndex;
    /**
     * Device setup time in milliseconds from "real_start_time", passed to the range codec in
     * seconds.
     */
    private long deviceSetupTime;
    /**
     * Whether command 27 carried a "first_point" value other than the -200 sentinel.
     */
    private boolean hasFirstPoint;
    /**
     * The most recent command code; callbacks use it to decide which reply to send and some clear
     * it to 0 after replying.
     */
    private int pendingCommand;
    /**
     * Updated from byte 25 of each matched advertisement and passed to ThermistorDecoder when
     * decoding raw values.
     */
    private byte decryptKey = 0x13;
    /**
     * Advertised type code (bytes 9 to 10 of the advertisement), or 0 when unknown; selects
     * decoding in onLeScan and the packet parser.
     */
    private int deviceType;

    /**
     * Stack of [start, end] gaps; the most recently added gap is fetched first.
     */
    private ArrayList<int[]> missedRanges;
    //device记录数据是否已经到达了发送范围的尽头
    private boolean reachedEnd;
    /**
     * Holds the reply message most recently built by a callback before it is sent.
     */
    private Message pendingMessage;
    /**
     * Last newState seen for the target device, or -1 after reset.
     */
    private AtomicInteger connectionState;
    /**
     * Set while a connectGatt call awaits its first state callback, so connectRunnable does not
     * open a second connection.
     */
    private AtomicBoolean connecting;
    /**
     * Status of the last service discovery, or -1 after reset or GATT_FAILURE after a disconnect;
     * most GATT operations require GATT_SUCCESS here.
     */
    private AtomicInteger gattStatus;
    /**
     * Set when a sample falls outside the expected index or time window; replies then carry arg2
     * -1.
     */
    private boolean dataError;
    /**
     * Sampling interval in milliseconds; 300000 (five minutes) unless the fff2 configuration read
     * supplies another value.
     */
    private int realTimeStep;
    /**
     * Number of rewrites done so far while verifying a fff2 write; reset after a match or after
     * giving up.
     */
    private int retryCount;
    //是否将startTime的值作为startTime
    private boolean useStartTime = true;
    /**
     * Result of TemperatureRangeCodec.computeRange; parseTempPacketV3 dates samples from its start
     * or end time depending on descending.
     */
    private TemperatureRangeCodec.SeqRange indexInfo;

    /**
     * Handles client commands on the thread of the looper the handler was created on; the weak
     * reference lets the service be collected while messages are still queued, in which case they
     * are ignored.
     */
    private static class BleHandler extends Handler {
        private WeakReference<BleService> serviceWeakReference;

        public BleHandler(BleService service) {
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleService service = serviceWeakReference.get();
            if (service == null) return;
            // Each command replaces the reply target, so all later replies, including those from
            // GATT callbacks, go to the sender of the latest command; a message without replyTo
            // leaves replies undelivered.
            service.replyMessenger = msg.replyTo;
            service.pendingCommand = msg.what;
            switch (msg.what) {
                case 21: // 开始扫描
                    service.deviceType = 0;//设备类型未知
                    service.stopScan();
                    DebugLog.debug("BLE_START_SCAN 停止掉原来的scan, 开启现在的startScan");
                    // The MAC is read from msg.obj, so a scan command has to carry it.
                    String mac = AppUtils.normalizeMac(msg.obj.toString().toUpperCase());
                    // Stored before the scan starts because onLeScan compares every result against
                    // it.
                    service.deviceAddress = mac;
                    service.taskExecutor.execute(service.startScanRunnable);
                    break;
                case 22: // 开始连接
                    DebugLog.debug("BLE_START_CONNECT: + ");
                    // Stops any scan and then falls into the reconnect case, so both codes share
                    // the connect path.
                    service.stopScan();
                    // fall through
                case -20: // 重新连接
                    // A reconnect without an address reuses the previously stored deviceAddress.
                    if (msg.obj != null) {
                        String macStr = msg.obj.toString().toUpperCase();
                        service.deviceAddress = AppUtils.normalizeMac(macStr);
                    }
                    service.taskExecutor.execute(service.connectRunnable);
                    break;
                case -21: // 停止扫描
                    DebugLog.debug("BLE_STOP_SCAN: + ");
                    service.stopScan();
                    break;
                case 23:
                case 26: // 写入数据
                    // The payload arrives in the "value" byte-array extra; writeData queues it on
                    // fff2.
                    byte[] value = msg.getData().getByteArray("value");
                    service.writeData(value);
                    break;
                case -22: // 断开连接
                    service.disconnectDevice();
                    break;

                case 27: // 读取数据

                    service.indexTimeRange = msg.getData().getLongArray("index_time");
                    // -200 acts as the "absent" sentinel, so a real first point of exactly -200
                    // would be treated as missing.
                    float firstPoint = msg.getData().getFloat("first_point", -200);
                    if (firstPoint == -200) {
                        service.hasFirstPoint = false;
                    } else {
                        service.hasFirstPoint = true;
                        //保存设备安装时间
                        service.deviceSetupTime = msg.getData().getLong("real_start_time");
                    }

                    // Nothing is read until the software revision has been fetched (command 24),
                    // since the version decides MTU handling and parsing.
                    if (!TextUtils.isEmpty(service.softwareVersion)) {
                        //5.0以上可以设置MTU
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String s = AppUtils.getVersionDigits(service.softwareVersion);
                            // Firmware digits of 300 or above first request an MTU of 247; the
                            // read then continues through onMtuChanged, setMtu and the fffA write
                            // callback, which calls readDeviceData. If the request cannot be
                            // queued, the data is read directly.
                            if (Integer.parseInt(s) >= 300) {
                                boolean requested = service.bluetoothGatt.requestMtu(247);
                                if (!requested) {
                                    service.readDeviceData();
                                }
                                break;
                            }
                        }
                        service.readDeviceData();
                    }

                    break;

                case 24:
                case 25:
                case -23: // 读取设备信息
                    // Command 25 reads the model number string, -23 reads fff2, and any other code
                    // here reads the software revision string.
                    service.readDeviceInfo(msg.what);
                    break;
                case -28://关闭notify 订阅
                    // Notifications are switched off before disconnecting so the device stops
                    // streaming.
                    service.disableNotification();
                    service.disconnectDevice();
                    break;
            }
        }


    }

    /**
     * Asks the device to stream records for the index range [range[0], range[1]] over fff4. A
     * range with end < start counts as finished, and only a completion (28, arg2 -1) is sent. A
     * negative start is raised to 0 in the caller's array.
     */
    private void writeIndexRequest(int[] range) {
        //如果数据已经读完了,直接返回
        if (range[1] - range[0] < 0) {
            pendingMessage = bleHandler.obtainMessage();
            pendingMessage.what = 28;
            pendingMessage.arg2 = -1;
            sendMessage(pendingMessage);
            return;
        }
        // Reset so that the first packet of the new request is never taken for a repeat of the
        // last one.
        lastPackageIndex = -1;

        // Request layout: bytes 0 to 3 are the start index and bytes 4 to 7 the end index, both
        // little-endian.
        byte[] buff = new byte[8];
        if (range[0] < 0)
            range[0] = 0;
        int start = range[0];
        int end = range[1];

        for (int i = 0; i < 4; i++) {
            buff[i] = (byte) (start >> (8 * i) & 0xFF);
        }
        // Java masks an int shift distance to its low five bits, so 8 * i for i = 4..7 shifts by
        // 0, 8, 16 and 24; for example end 0x0102 gives buff[4] = 0x02, buff[5] = 0x01 and zeros
        // after.
        for (int i = 4; i < 8; i++) {
            buff[i] = (byte) (end >> (8 * i) & 0xFF);
        }


        BluetoothGattCharacteristic characteristic = bluetoothGatt
                .getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"));

        characteristic.setValue(buff);

        // With pendingCommand 27, onCharacteristicWrite reacts to this write by enabling fff3
        // notifications, which then carry the records.
        bluetoothGatt.writeCharacteristic(characteristic);

    }

    /**
     * Acts only when the link is up and discovery succeeded; it clears local notification delivery
     * and then writes the disable value to the 2902 client configuration descriptor.
     */
    private void disableNotification() {
        if (bluetoothGatt == null) return;
        if (connectionState.get() == BluetoothGatt.STATE_CONNECTED && gattStatus.get() == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattCharacteristic characteristic
                    = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
            if (characteristic == null) return;

            boolean disNotify = bluetoothGatt.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            boolean isSuc = bluetoothGatt.writeDescriptor(descriptor);

            Log.e(TAG, "DISNOTIFY:" + disNotify + "   " + isSuc);
        }
    }

    /**
     * Asks the stack to disconnect and clears session state straight away; the GATT handle itself
     * is closed later in onConnectionStateChange. Any exception is printed and swallowed.
     */
    private void disconnectDevice() {
        DebugLog.debug("disconnect -- disconnect");
        try {
            stopScan();
            if (bluetoothGatt != null && bluetoothGatt.getDevice() != null) {
                bluetoothGatt.disconnect();
            }
            // Runs even when there is no GATT handle, so a disconnect command always leaves the
            // flags in their reset state.
            resetData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the characteristic from the command: -23 reads fff2 in the fff0 service, 25 reads 2A24
     * and any other code reads 2A28 in the standard Device Information service (180A). The value
     * arrives in onCharacteristicRead.
     */
    private void readDeviceInfo(int command) {
        try {
            if (connectionState.get() != BluetoothGatt.STATE_CONNECTED || gattStatus.get() != BluetoothGatt.GATT_SUCCESS) return;
            if (bluetoothGatt == null) return;
            String serviceStr;
            String uuidStr;

            if (command == -23) {
                serviceStr = "0000fff0-0000-1000-8000-00805f9b34fb";
                uuidStr = "0000fff2-0000-1000-8000-00805f9b34fb";
            } else {
                serviceStr = "0000180a-0000-1000-8000-00805f9b34fb";
                uuidStr = (command == 25 ? "00002a24-0000-1000-8000-00805f9b34fb"
                        : "00002a28-0000-1000-8000-00805f9b34fb");
            }

            if (TextUtils.isEmpty(serviceStr) || TextUtils.isEmpty(uuidStr)) return;

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(serviceStr));
            if (gattService == null) {
                Log.e(TAG, "getDeviceInfo: service == null");
                return;
            }
            // If the service lacks the characteristic, the read call gets null and the exception
            // is caught below.
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(uuidStr));
            bluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a line to a per-device log under external storage; it does nothing without write
     * permission. The file name combines the address without separators, the current minute and
     * deviceType, so a new file starts each minute.
     */
    private void writeErrorLog(String msg) {
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
        try {
            String rootPath = Environment.getExternalStorageDirectory().getPath()
                    + "/mmc_iot_lilly/report/";
            File file = new File(rootPath);
            if (fileSimpleDateFormat == null) {
                // Created lazily on first use and reused afterwards.
                fileSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            File logFile = new File(file, "error_" + DataUtils.stripSeparators(deviceAddress) + "_" + fileSimpleDateFormat.format(new Date(System.currentTimeMillis())) + "_" + deviceType + ".txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            FileWriter writer = new FileWriter(logFile, true);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(msg + "\n");
            bufferedWriter.flush();
            bufferedWriter.close();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readDeviceData() {
        // When no advertisement set the type, it is inferred from the firmware digits: above 200
        // gives 49603, otherwise 49602; for example digits 300 give 49603.
        if (deviceType == 0) {
            String s = AppUtils.getVersionDigits(softwareVersion);
            if (Integer.parseInt(s) > 200) {
                deviceType = 49603;
            } else {
                deviceType = 49602;
            }
            Log.i(TAG, "requestCount: curUUID为空，根据版本号赋值curUUID= " + deviceType);
        }

        // Cleared for each new read so an earlier out-of-range sample does not block the new one.
        dataError = false;

        if (connectionState.get() == BluetoothGatt.STATE_CONNECTED && gattStatus.get() == BluetoothGatt.GATT_SUCCESS && bluetoothGatt != null) {
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
            if (service == null) return;
            String serviceUuid = service.getUuid().toString();

            if (serviceUuid.equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null) {
                    // The reply is handled in onCharacteristicRead, which computes the index range
                    // and sends the fff4 request.
                    bluetoothGatt.readCharacteristic(characteristic);
                } else {
                    Log.e(TAG, "ERROR:NO CHARACTOR!");
                }
            } else {
                Log.e(TAG, "uuid not SERVICE_UUID_MMC: uuid:" + serviceUuid);
            }
        }
    }

    /**
     * Subscribes to fff3 locally and writes the enable value to its 2902 descriptor; record
     * packets arrive through onCharacteristicChanged from then on.
     */
    private void enableNotification(BluetoothGatt gatt) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = gatt
                .getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
        if (bluetoothGattCharacteristic != null) {
            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic
                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns session state to defaults and cancels queued scan and connect runnables. Clearing
     * reading ends the read loop, and setting connectionState and gattStatus to -1 makes the
     * guarded GATT calls refuse until a new connection and discovery succeed.
     */
    private void resetData() {
        DebugLog.debug("resetData -- resetData");

        realTimeStep = 300000;
        indexTimeRange = null;
        softwareVersion = null;
        dataError = false;
        if (missedRanges != null) {
            missedRanges.clear();
        }
        reachedEnd = false;
        taskExecutor.remove(startScanRunnable);
        taskExecutor.remove(connectRunnable);
        dataQueue.clear();
        reading = false;
        connectionState.set(-1);
        gattStatus.set(-1);
        connecting.set(false);
    }

    public boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reply target taken from the latest command; sendMessage does nothing while it is null.
     */
    private Messenger replyMessenger;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    /**
     * Creates the handler, executor and atomic flags that every other method expects; the 300000
     * ms step is the five-minute default interval.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bleHandler = new BleHandler(this);
        serviceMessenger = new Messenger(bleHandler);
        realTimeStep = 300000;
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:sss");
        dataQueue = new ConcurrentLinkedQueue<>();
        taskExecutor = new DelayedThreadPool();
        taskExecutor.allowCoreThreadTimeOut(false);
        connecting = new AtomicBoolean(false);
        connectionState = new AtomicInteger(-1);
        gattStatus = new AtomicInteger(-1);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        String address = bluetoothDevice.getAddress();

        if (deviceAddress.equals(address)) {
            // The fields below are read up to index 30, so shorter advertisement data is ignored.
            if (bytes == null || bytes.length < 31) return;

            DebugLog.debug("onLeScan  : 匹配成功 ");
            stopScan();
            boolean isTempCorrect = true;
            // Type is bytes 9 and 10 little-endian; for example 0xC2 then 0xC1 gives 0xC1C2, which
            // is 49602.
            int type = bytes[9] & 0xff | (bytes[10] << 8) & 0xff00;


            // This type is not reported: the scan is restarted and a later advertisement is
            // awaited.
            if (type == 15194) {
                Log.e(TAG, "onLeScan-0x3B5A: 15194");
                taskExecutor.execute(startScanRunnable);
                return;
            } else if (type == 53199) {
                // This type is still reported, but flagged as incorrect, with temperature 0 and a
                // battery value derived from raw 0.
                isTempCorrect = false;
            }

            // Kept so readDeviceData and the read loop choose the matching packet format.
            deviceType = type;

            float temperature = 0;
            int battery_level = 0;
            int battery_life = 0;
            if (type == 49602) {

                // The byte at 25 is kept as the decode key for later thermistor packets of this
                // session.
                decryptKey = bytes[25];
                battery_level = bytes[26] & 0xff;
                int b8 = bytes[27] & 0xff;
                int b9 = (bytes[28] << 8) & 0xff00;
                int b10 = (bytes[29] << 16) & 0xff0000;
                int b11 = (bytes[30] << 24) & 0xff000000;

                // Raw value is bytes 27 to 30 little-endian, turned into temperature by
                // ThermistorDecoder and then the correction polynomial.
                int temp = b11 | b10 | b9 | b8;
                double triValue = ThermistorDecoder.temperatureOf(temp, decryptKey);

                triValue = calcTemperature(triValue);

                temperature = (float) triValue;

            } else if (type == 49603) {

                decryptKey = bytes[25];
                battery_level = bytes[26] & 0xff;
                int b8 = bytes[27] & 0xff;
                int b9 = (bytes[28] << 8) & 0xff00;
                int b10 = (bytes[29] << 16) & 0xff0000;
                int b11 = (bytes[30] << 24) & 0xff000000;

                int temp = b11 | b10 | b9 | b8;
                // Only the low 16 bits count, as signed hundredths of a degree; for example 0x0A
                // then 0x09 gives 2314, which is 23.14, and 0xFF 0xFF gives -1, flagged as
                // incorrect.
                short v = (short) temp;
                if (v == -1) isTempCorrect = false;
                temperature = v / 100f;
            } else if (type == 49604) {

                decryptKey = bytes[25];
                battery_level = bytes[26] & 0xff;
                int b8 = bytes[27] & 0xff;
                int b9 = (bytes[28] << 8) & 0xff00;
                int b10 = (bytes[29] << 16) & 0xff0000;
                int b11 = (bytes[30] << 24) & 0xff000000;

                int temp = b11 | b10 | b9 | b8;
                short v = (short) temp;
                if (v == -1) isTempCorrect = false;
                temperature = v / 100f;
            } else if (type == 49605) {

                decryptKey = bytes[25];
                battery_level = bytes[26] & 0xff;
                int b8 = bytes[27] & 0xff;
                int b9 = (bytes[28] << 8) & 0xff00;
                int b10 = (bytes[29] << 16) & 0xff0000;
                int b11 = (bytes[30] << 24) & 0xff000000;

                int temp = b11 | b10 | b9 | b8;
                short v = (short) temp;
                if (v == -1) isTempCorrect = false;
                temperature = v / 100f;
            }
            pendingMessage = Message.obtain(bleHandler);
            pendingMessage.what = 21;
            Bundle bundle = new Bundle();
            // Types 49604 and 49605 report the advertised byte as the level directly; all others
            // go through the linear conversion.
            if (type != 49604 && type != 49605)
                battery_level = calcBatteryPercent(battery_level);
            // Integer arithmetic; for example level 80 gives 80 * 547 / 100 = 437.
            battery_life = battery_level * 547 / 100;
            bundle.putFloat("temp_now", temperature);
            bundle.putBoolean("isTempCorrect", isTempCorrect);
            bundle.putInt("battery_level", battery_level);
            bundle.putInt("battery_life", battery_life);
            pendingMessage.setData(bundle);
            // Replies only while the scan command is still pending and then clears it, so one scan
            // command yields a single reply.
            if (pendingCommand == 21) {
                pendingCommand = 0;
                sendMessage(pendingMessage);
            }

        }
    }

    private Runnable startScanRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }

                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                        || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    DebugLog.debug("startLeScan  : ");
                    // The scan is filtered on the standard Health Thermometer service UUID, and
                    // results go to onLeScan.
                    bluetoothAdapter.startLeScan(new UUID[]{UUID.fromString("00001809-0000-1000-8000-00805f9b34fb")}, BleService.this);
                } else {
                    // When Bluetooth is off, it is switched on and the scan retried every second;
                    // if enable() returns false no retry is scheduled.
                    if (bluetoothAdapter.enable()) {
                        taskExecutor.executeDelayed(this, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            if (characteristic.getUuid().toString().equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                //数据包入队，未在读取时开始读取
                if (dataQueue.offer(value) && !reading) {
                    startReading();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            DebugLog.debug("curConnDeviceAddr: + " + deviceAddress);
            DebugLog.debug("gatt.getDevice().getAddress(): + " + gatt.getDevice().getAddress());

            DebugLog.debug("address: " + gatt.getDevice().getAddress() + " status: " + status + " newState: " + newState);

            // Events for other devices only get their handle closed; they never change this
            // device's state.
            if (gatt.getDevice().getAddress().equalsIgnoreCase(deviceAddress)) {
                connectionState.set(newState);
                connecting.set(false);

                Log.i(TAG, "onConnectionStateChange: status= " + status);
                Log.i(TAG, "onConnectionStateChange: newState= " + newState);

                // Any queued connect retry is cancelled because the attempt has produced a result.
                taskExecutor.remove(connectRunnable);

                // A drop during a data read is handled as a disconnect whatever its status, so the
                // client hears of it.
                if (status == BluetoothGatt.GATT_SUCCESS
                        || newState == BluetoothGatt.STATE_DISCONNECTED && pendingCommand == 27) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // The handle is stored here again and discovery requested;
                        // onServicesDiscovered sends the connected reply.
                        bluetoothGatt = gatt;
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // Both the callback's handle and the stored one are closed, as they may be
                        // different objects after retries.
                        gatt.close();
                        if (bluetoothGatt != null) {
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                        }
                        // Marks discovery as failed so guarded operations stop until a new
                        // connection completes discovery.
                        gattStatus.set(BluetoothGatt.GATT_FAILURE);
                        pendingMessage = Message.obtain(bleHandler);
                        pendingMessage.what = 20;
                        if (pendingCommand == 27) {
                            // arg1 -27 tells the client the link dropped during a data read;
                            // otherwise arg1 carries the GATT status, and arg2 carries newState.
                            pendingMessage.arg1 = -27;
                        } else {
                            pendingMessage.arg1 = status;
                        }

                        pendingMessage.arg2 = newState;
                        sendMessage(pendingMessage);
                    }
                } else {

                    // A failed status closes and discards the GATT handle. A reconnect is tried
                    // only while a connect command (22) is the one pending.
                    gatt.close();
                    bluetoothGatt = null;
                    if (pendingCommand == 22) {
                        taskExecutor.execute(connectRunnable);
                    }
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                gatt.close();
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Stored before the checks so guards in readDeviceInfo, writeData and readDeviceData
            // reflect the outcome.
            gattStatus.set(status);


            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt
                        .getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));

                // A device without the Device Information service gets no connected reply.
                if (gattService == null) return;
                pendingMessage = Message.obtain(bleHandler);
                pendingMessage.what = 20;
                pendingMessage.arg1 = 2;
                // arg1 2 means connected and discovered; arg2 echoes the command that led to the
                // connection.
                pendingMessage.arg2 = pendingCommand;
                sendMessage(pendingMessage);
                pendingCommand = 0;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The MTU is sent as one byte, so only its low 8 bits survive; 247 is sent as
                // 0xF7. The fffA write callback then starts readDeviceData.
                setMtu(gatt, new byte[]{(byte) mtu});
            } else {
                readDeviceData();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String uuid = characteristic.getUuid().toString();
            byte[] value = characteristic.getValue();
            if (value != null && status == BluetoothGatt.GATT_SUCCESS) {
                Message message = bleHandler.obtainMessage();
                // Bytes are decoded with the platform default charset.
                String valueStr = new String(value);
                if (uuid.equals("00002a28-0000-1000-8000-00805f9b34fb")) {
                    // Kept because the firmware digits decide MTU negotiation, type inference,
                    // write verification and the packet parser.
                    softwareVersion = valueStr;
                    message.what = 24;
                    message.obj = valueStr;
                    sendMessage(message);
                } else {
                    if (uuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                        message.what = 25;
                        message.obj = valueStr;
                        sendMessage(message);
                    } else if (uuid.equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                        // With command 23 pending, this read checks the previous fff2 write: a
                        // match replies arg1 0, a mismatch rewrites up to three times, then
                        // replies arg1 257.
                        if (pendingCommand == 23) {

                            message.what = pendingCommand;
                            if (isSameHex(characteristic.getValue(), lastWrittenData)) {
                                message.arg1 = 0;
                                retryCount = 0;
                            } else if (retryCount < 3) {
                                // The rewrite triggers onCharacteristicWrite again, which reads
                                // fff2 back, so the check repeats until match or limit.
                                writeData(lastWrittenData);
                                retryCount++;
                                return;
                            } else {
                                message.arg1 = 257;
                                retryCount = 0;
                            }
                        } else {
                            //value[2]为采样间隔，单位30秒
                            int stepUnits = 10;
                            int firstByte = 0;
                            // value[2] is the interval in 30-second units; for example 10 gives
                            // 300000 ms. A reply of three bytes or fewer keeps the 300000 ms
                            // default and reports arg1 10, arg2 0.
                            if (value.length > 2) {
                                stepUnits = value[2] & 0xff;
                                firstByte = value[0] & 0xff;
                                realTimeStep = stepUnits * 30000;
                            } else {
                                realTimeStep = 300000;
                            }
                            message.what = -23;
                            message.arg1 = stepUnits;
                            message.arg2 = firstByte;
                        }
                        sendMessage(message);
                    } else if (uuid.equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                        // A reply shorter than 8 bytes ends the read at once with arg1 100 and
                        // arg2 -1, and notifications are turned off.
                        if (value.length < 8) {
                            message.what = 28;
                            message.arg1 = 100;
                            message.arg2 = -1;
                            sendMessage(message);
                            disableNotification();
                            return;
                        }
                        // Bytes 4 to 7 little-endian give the newest record index; zero means
                        // nothing has been recorded, which ends the read with arg2 -1.
                        latestIndex = (value[4] & 0xff) | (value[5] << 8 & 0xff00)
                                | (value[6] << 16 & 0xff0000) | (value[7] << 24 & 0xff000000);
                        if (latestIndex == 0) {
                            Message fail_msg = bleHandler.obtainMessage();
                            fail_msg.what = 28;
                            fail_msg.arg2 = -1;
                            sendMessage(fail_msg);
                            return;
                        }

                        // Requires the window supplied with command 27; an end of 0 means up to
                        // now.
                        long startTime = indexTimeRange[0];
                        long endTime = indexTimeRange[1];
                        long curTime = System.currentTimeMillis();
                        if (endTime == 0) {
                            endTime = curTime;
                        }

                        DebugLog.debug("startTime  " + timeFormat.format(new Date(startTime)));
                        DebugLog.debug("endTime  " + timeFormat.format(new Date(endTime)));
                        DebugLog.debug("deviceSetupTime  " + timeFormat.format(new Date(deviceSetupTime)));

                        int[] deviceInfos = DataUtils.decodeRange(value);

                        // The codec works in seconds, so every millisecond time is divided by 1000
                        // and the step converted; for example 300000 ms becomes 300.
                        indexInfo = TemperatureRangeCodec.computeRange("", "",
                                deviceSetupTime / 1000,
                                hasFirstPoint,
                                startTime / 1000,
                                endTime / 1000,
                                System.currentTimeMillis() / 1000,
                                deviceInfos[0],
                                deviceInfos[1],
                                deviceInfos[2],
                                realTimeStep / 1000);
                        requestIndexRange = new int[2];
                        requestIndexTimes = new long[2];
                        requestIndexRange[0] = indexInfo.startSeq;
                        requestIndexRange[1] = indexInfo.endSeq;
                        // The older packet formats check each sample against indexRange and the
                        // resolved time window, and date it back from the newest record, logged
                        // by now.
                        indexRange = requestIndexRange;
                        indexTimeRange[1] = endTime;
                        latestTimeMillis = curTime;
                        // A descending result anchors times at the codec's end time, otherwise at
                        // its start; the other end keeps the client's value.
                        useStartTime = !indexInfo.descending;
                        if (useStartTime) {
                            requestIndexTimes[0] = indexInfo.startTime * 1000L;
                            requestIndexTimes[1] = endTime;
                        } else {
                            requestIndexTimes[1] = indexInfo.endTime * 1000L;
                            requestIndexTimes[0] = startTime;
                        }
                        DebugLog.debug("index_request_new[0] " + requestIndexRange[0]);
                        DebugLog.debug("index_request_new[1] " + requestIndexRange[1]);
                        DebugLog.debug("index_time_new[0] " + requestIndexTimes[0] + " str : " + timeFormat.format(new Date(requestIndexTimes[0])));
                        DebugLog.debug("index_time_new[1] " + requestIndexTimes[1] + " str : " + timeFormat.format(new Date(requestIndexTimes[1])));
                        // The resolved end time is sent to the client before the records start.
                        message = bleHandler.obtainMessage();
                        message.what = 27;
                        Bundle bundle = new Bundle();
                        bundle.putLong("end_time", requestIndexTimes[1]);
                        message.setData(bundle);
                        sendMessage(message);

                        writeIndexRequest(requestIndexRange);
                    }
                }
            } else {
                Log.e(TAG, "onCharacteristicRead: status= " + status);
                Log.e(TAG, "onCharacteristicRead: uuid= " + uuid);
            }

        }

        // Compares two arrays through concatenated Integer.toHexString of each byte; negative
        // bytes sign-extend, so (byte) 0xF7 becomes "fffffff7". Null arrays or different lengths
        // give false.
        private boolean isSameHex(byte[] inBytes, byte[] outBytes) {
            StringBuilder srInfoStrB = new StringBuilder();
            StringBuilder dstStrB = new StringBuilder();
            if (inBytes != null && outBytes != null && inBytes.length == outBytes.length) {
                for (int i = 0; i < inBytes.length; i++) {
                    srInfoStrB.append(Integer.toHexString(inBytes[i]));
                    dstStrB.append(Integer.toHexString(outBytes[i]));
                }
                if (srInfoStrB.toString().equalsIgnoreCase(dstStrB.toString())) {
                    return true;
                }

            }
            return false;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            String uuid = characteristic.getUuid().toString();
            // Write completions are routed by the pending command; other commands get no reaction
            // here.
            switch (pendingCommand) {
                case 27:
                    if (uuid.equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
                        // The fff4 range request has been written, so the record notifications can
                        // now be enabled.
                        enableNotification(gatt);
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000fffA-0000-1000-8000-00805f9b34fb")) {
                        // The fffA MTU write has completed, so the data read continues with fff1.
                        readDeviceData();
                    }
                    break;
                case 23:
                    if (uuid.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {

                        // Firmware at 405 or above is checked by reading fff2 back (see
                        // onCharacteristicRead). Older firmware is reported with the write's own
                        // status as soon as the write completes.
                        if (Integer.parseInt(AppUtils.getVersionDigits(softwareVersion)) >= 405) {
                            readDeviceInfo(-23);
                        } else {
                            Message message = bleHandler.obtainMessage();
                            message.what = pendingCommand;
                            message.arg1 = status;
                            sendMessage(message);
                        }
                    }

                    break;
            }
        }


    };

    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks on the runnable itself, so overlapping runs on pool threads are serialized.
            synchronized (this) {
                Log.e(TAG, "mConnectRunnable: curMac:" + deviceAddress);
                // Already connected: reply at once if discovery succeeded, otherwise wait silently
                // for onServicesDiscovered.
                if (connectionState.get() == BluetoothProfile.STATE_CONNECTED) {
                    if (gattStatus.get() == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = bleHandler.obtainMessage();
                        msg.what = 20;
                        msg.arg1 = 2;
                        msg.arg2 = pendingCommand;
                        sendMessage(msg);
                    }
                    return;
                }

                if (TextUtils.isEmpty(deviceAddress)) {
                    return;
                }
                //判断蓝牙可用.
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    // Switches Bluetooth on and retries every second until the adapter reports
                    // STATE_ON.
                    bluetoothAdapter.enable();
                    taskExecutor.executeDelayed(this, 1000);
                    return;
                }

                // The connecting flag stops a second connectGatt until onConnectionStateChange
                // clears it.
                if (!connecting.get()) {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    DebugLog.debug("device: + " + device.getAddress());
                    DebugLog.debug("curConnDeviceAddr: + " + deviceAddress);

                    // Direct connection (autoConnect false); the handle is stored at once so a
                    // disconnect can reach it before the connected callback.
                    bluetoothGatt = device.connectGatt(BleService.this, false, gattCallback);
                    connecting.set(true);

                }
            }

        }
    };

    /**
     * Cancels any queued scan start and runs stopLeScan on the pool; the stop runnable is built
     * once and reused.
     */
    public void stopScan() {
        DebugLog.debug("stopScan -- stopScan");
        taskExecutor.remove(startScanRunnable);
        if (stopScanRunnable == null) {
            stopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(BleService.this);
                    }
                }
            };
        }
        taskExecutor.execute(stopScanRunnable);

    }

    private Runnable stopScanRunnable;

    /**
     * Android calls this when all clients have unbound, and the device is disconnected then.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.debug("onUnbind    阿拉啦啦啦 了啦啦啦啦 啦啦啦啦: + ");
        disconnectDevice();
        return super.onUnbind(intent);
    }

    /**
     * Writes the negotiated MTU byte to fffA; if the characteristic is missing, the read starts
     * directly instead.
     */
    private void setMtu(BluetoothGatt gatt, byte[] bytes) {
        BluetoothGattCharacteristic gattCharacteristic = gatt
                .getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"));
        if (gattCharacteristic != null) {
            gattCharacteristic.setValue(bytes);
            boolean written = gatt.writeCharacteristic(gattCharacteristic);
            Log.i(TAG, "setDeviceMTU: " + written);
        } else {

            readDeviceData();
        }
    }

    /**
     * Queues a fff2 write only while connected; lastWrittenData is updated only when the write was
     * accepted, so verification compares against what was actually sent.
     */
    private void writeData(byte[] idata) {
        if (connectionState.get() != BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        if (characteristic != null) {
            characteristic.setValue(idata);
            boolean isSuc = bluetoothGatt.writeCharacteristic(characteristic);
            if (isSuc) {
                lastWrittenData = idata;
            }
        }
    }

    private void startReading() {
        // Set before the runnable is submitted so further notifications do not start a second
        // loop.
        reading = true;

        if (readRunnable == null) {
            readRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polls the queue without blocking until reading is cleared by resetData or a
                    // parser's completion; exceptions from one packet are printed and the loop
                    // continues.
                    while (reading) {
                        if (!dataQueue.isEmpty()) {
                            try {
                                // Newer types use the two-byte format on firmware digits of 300 or
                                // above and the four-byte-slot short format below; 49602 uses
                                // thermistor packets.
                                if (deviceType == 49603 || deviceType == 49604 || deviceType == 49605) {
                                    String s = AppUtils.getVersionDigits(softwareVersion);
                                    if (Integer.parseInt(s) >= 300) {
                                        parseTempPacketV3(dataQueue.poll());
                                    } else {
                                        parseTempPacketShort(dataQueue.poll());
                                    }
                                } else if (deviceType == 49602) {
                                    parseTempPacket(dataQueue.poll());
                                } else {
                                    Log.i(TAG, "run: 错误的UUID= " + deviceType);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!reading) {
                        Log.i(TAG, "run: stop read");
                    }

                }
            };
        }
        taskExecutor.execute(readRunnable);
    }

    private Runnable readRunnable;

    /**
     * Packet format: a 4-byte little-endian index followed by 4-byte raw thermistor values.
     * Parsing stops for good once dataError is set, and a packet repeating the previous index is
     * logged and dropped.
     */
    private void parseTempPacket(byte[] value) {
        if (value == null || value.length < 4) return;
        if (dataError) return;
        //这是硬件上的index值
        int hardIndex = (value[0] & 0xff) | (value[1] << 8 & 0xff00) | (value[2] << 16 & 0xff0000) | (value[3] << 24 & 0xff000000);


        if (lastPackageIndex == hardIndex) {

            writeErrorLog("repeat data package，lastIndex = packageIndex=" + hardIndex);
            return;
        }
        lastPackageIndex = hardIndex;

        //从硬件index值到设备上应该显示的index值
        int startIndex = 4;
        // Number of whole 4-byte samples after the header; for example 20 bytes give 4 samples.
        int count = (value.length - 4) / 4;
        int rawValue;
        try {
            for (int i = 0, j = startIndex; i < count && reading; i++, j += 4) {
                rawValue = (value[j]) & 0xff |
                        ((value[j + 1] << 8) & 0xff00) |
                        ((value[j + 2] << 16) & 0xff0000)
                        | ((value[j + 3] << 24) & 0xff000000);


                // 0xEEEEEEEE and -1 mark invalid readings; they are logged and skipped without a
                // reply.
                if (rawValue == 0xEEEEEEEE || rawValue == -1) {
                    writeErrorLog("error temp : mdata= " + rawValue);
                    continue;
                }
                double triValue = ThermistorDecoder.temperatureOf(rawValue, decryptKey);

                triValue = calcTemperature(triValue);

                // The first sample, at j = 4, gets the packet index itself, and each later one
                // adds 1.
                int trueIndex = j / 4 + hardIndex - 1;
                // Counts back from the newest record; for example latestIndex 1000, index 990 and
                // a 300000 ms step give 3000000 ms, or 50 minutes, before the fff1 read.
                long trueTime = latestTimeMillis - ((latestIndex - trueIndex) * realTimeStep);

                // A sample outside the index range or time window sets dataError; it is still
                // replied, with no data and arg2 -1, and later packets are ignored.
                if (trueIndex < indexRange[0] ||//如果trueIndex小于设定范围
                        trueTime < indexTimeRange[0] ||
                        trueIndex > indexRange[1] ||
                        trueTime > indexTimeRange[1]) {
                    String errorMessage = "Skip: true_time:" + timeFormat.format(trueTime)
                            + "  true_index:" + trueIndex
                            + "  index_time[0]:" + timeFormat.format(indexTimeRange[0])
                            + "  index_request[0]:" + indexRange[0]
                            + "  index_time[1]:" + timeFormat.format(indexTimeRange[1])
                            + "  index_request[1]:" + indexRange[1];
                    Log.e(TAG, errorMessage);
                    writeErrorLog(errorMessage);
                    dataError = true;
                }


                //开始时间对应的index_start不会有丢包信息，所以需要加以甄别
                if (trueIndex != indexRange[0] && trueIndex - lastIndex != 1 && !reachedEnd) {
                    if (missedRanges == null) {
                        missedRanges = new ArrayList<>();
                    }
                    int[] missedItem = new int[]{lastIndex + 1, trueIndex - 1};
                    missedRanges.add(missedItem);
                }

                lastIndex = trueIndex;
                Message message = new Message();
                // Percentage through the current range; for example range [100, 300] and index 150
                // give 25.
                int progress = (int) ((trueIndex - indexRange[0]) * 100f / (indexRange[1] - indexRange[0]));

                if (!dataError) {
                    ModuleTemperature moduleTemperature = new ModuleTemperature();
                    moduleTemperature.setSeq_no(trueIndex);
                    moduleTemperature.setTime(trueTime);
                    moduleTemperature.setTemperature((float) triValue);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("temp", moduleTemperature);
                    message.setData(bundle);
                }
                // At the range end the newest gap is requested and becomes the active range;
                // without gaps the reply is completion (28) and the loop stops.
                if (dataError || trueIndex == indexRange[1]) {
                    if (missedRanges != null && missedRanges.size() > 0) {
                        int[] range = missedRanges.get(missedRanges.size() - 1);
                        if (trueIndex == indexRange[1]) {
                            reachedEnd = true;
                            writeIndexRequest(range);
                            indexRange = range;
                            missedRanges.remove(missedRanges.size() - 1);
                        }

                        message.what = -27;
                    } else {
                        message.what = 28;
                        reading = false;
                    }
                } else {
                    message.what = -27;
                }

                // While gaps are being re-read, progress stays at 99.
                if (reachedEnd) progress = 99;
                message.arg2 = dataError ? -1 : 1;
                message.arg1 = progress;
                sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cubic correction of the decoded thermistor value; for example 25 gives about 23.80 and 0
     * gives -6.44.
     */
    public double calcTemperature(double triValue) {
        return Math.pow(triValue, 3) * 9.94408123930913E-5 + Math.pow(triValue, 2) * -0.0114841989877623 + triValue * 1.4345809516733 + -6.44140480679273;
    }

    private int calcBatteryPercent(int level) {
        // Linear map truncated to int and capped at 100; for example level 170 gives 99 and level
        // 180 gives 130, capped to 100.
        int percentage = (int) (level * 3.1 - 428);
        if (percentage > 100) {
            percentage = 100;
        }
        return percentage;
    }

    /**
     * Packet format: a 4-byte little-endian start index followed by 2-byte signed hundredths, one
     * per consecutive index. Unlike the older parsers it has no repeat check, and dataError only
     * marks replies with arg2 -1 without stopping the parse.
     */
    private void parseTempPacketV3(byte[] value) {
        if (value == null || value.length < 4) return;
        DebugLog.debug("开始解析标签了哟 .. . " + value.length);
        int packageIndex = (value[0] & 0xff) | (value[1] << 8 & 0xff00) | (value[2] << 16 & 0xff0000) | (value[3] << 24 & 0xff000000);

        // Checked against the computed request range, which stays fixed while gaps are re-read.
        if (packageIndex < requestIndexRange[0] || packageIndex > requestIndexRange[1]) {
            String s = " 错误: index_request_new[0]:" + requestIndexRange[0]
                    + "  index_request_new[1]:" + requestIndexRange[1];
            DebugLog.debug(s);
            writeErrorLog(s);
            dataError = true;
        }

        int tempRawValue;

        // Gap detection as in the older parsers, but also during re-reads; lastIndex is set just
        // before a gap's start so its first packet counts as contiguous.
        if (packageIndex != requestIndexRange[0] && packageIndex - lastIndex != 1) {
            DebugLog.debug("有丢包了哟哟哟 .. . packageIndex  " + packageIndex);
            if (missedRanges == null) {
                missedRanges = new ArrayList<>();
            }
            int[] missedItem = new int[]{lastIndex + 1, packageIndex - 1};
            DebugLog.debug("missedItem[0] " + missedItem[0] + "  missedItem[1] " + missedItem[1]);
            missedRanges.add(missedItem);
        }
        Message message;

        ModuleTemperature moduleTemperature;
        int startIndex = 4;
        int count = (value.length - 4) / 2;
        DebugLog.debug("packageIndex -- " + packageIndex);
        DebugLog.debug("temp_All_index -- " + count);
        int progress;
        long trueTime;
        // Inclusive length; for example [0, 99] gives 100.
        int len = requestIndexRange[1] - requestIndexRange[0] + 1;
        // Steps two bytes per sample and moves the index along; a trailing odd byte is ignored.
        for (int j = startIndex; j + 1 < value.length; j += 2, packageIndex++) {

            // For example 0x0A then 0x09 gives 2314, which is 23.14 degrees; 0xFF 0xFF gives
            // -0.01.
            tempRawValue = (short) ((value[j]) & 0xff | ((value[j + 1] << 8) & 0xff00));
            double tri = tempRawValue / 100d;

            // Descending: for example endSeq 100, index 100 and a 300000 ms step give endTime
            // minus 300000 ms. Ascending: index 0 gives startTime plus 300000 ms.
            if (indexInfo.descending) {
                trueTime = indexInfo.endTime * 1000L - ((long) (indexInfo.endSeq - packageIndex + 1) * realTimeStep);
            } else {
                trueTime = indexInfo.startTime * 1000L + ((long) (packageIndex + 1) * realTimeStep);
            }
            progress = (int) ((packageIndex - requestIndexRange[0]) * 100f / len);

            message = new Message();
            moduleTemperature = new ModuleTemperature();

            moduleTemperature.setSeq_no(packageIndex);
            moduleTemperature.setTime(trueTime);

            DebugLog.debug("moduleTemperature.getTime() --- " + DataUtils.formatMillis(moduleTemperature.getTime())
                    + "  now_index   " + moduleTemperature.getSeq_no()
                    + "  realTimeStep " + realTimeStep
                    + " index_time_new[1]  " + DataUtils.formatMillis(requestIndexTimes[1])
                    + " index_request_new[1] " + requestIndexRange[1]);

            moduleTemperature.setTemperature((float) tri);

            Bundle bundle = new Bundle();
            bundle.putParcelable("temp", moduleTemperature);
            message.setData(bundle);
            // Reaching either the end of the request or the end of the gap being fetched decides
            // between requesting the next gap and finishing.
            if (packageIndex == requestIndexRange[1] || (reachedEnd && packageIndex == lastMissedRange[1])) {
                DebugLog.debug("走到了尽头 --  " + progress);
                if (missedRanges != null && missedRanges.size() > 0) {

                    DebugLog.debug("有丢包咯咯  -- " + progress);
                    int[] range = missedRanges.get(missedRanges.size() - 1);
                    // Remembered so its end is recognized; gaps are taken from the top of the
                    // stack, so later gaps are fetched first.
                    lastMissedRange = range;
                    lastIndex = lastMissedRange[0] - 1;
                    reachedEnd = true;

                    writeIndexRequest(range);
                    missedRanges.remove(missedRanges.size() - 1);

                    message.what = -27;

                } else {
                    DebugLog.debug("没有丢包咯咯 -- " + progress);
                    message.what = 28;
                    reading = false;
                }
                progress = reachedEnd ? 99 : progress;
                message.arg2 = dataError ? -1 : 1;
                message.arg1 = progress;
                sendMessage(message);
                if (!reachedEnd) {
                    lastIndex = packageIndex;
                }
                // Returns at the end index, so any samples after it in this packet are dropped.
                return;
            }
            if (reachedEnd) progress = 99;
            message.arg2 = dataError ? -1 : 1;

            message.arg1 = progress;
            message.what = -27;
            sendMessage(message);
            lastIndex = packageIndex;
        }
    }


    /**
     * Same framing, repeat check and range handling as parseTempPacket, but each 4-byte slot holds
     * signed hundredths of a degree in its low two bytes instead of a thermistor value.
     */
    private void parseTempPacketShort(byte[] value) {
        if (value == null || value.length < 4) return;
        if (dataError) return;
        int hardIndex = (value[0] & 0xff) | (value[1] << 8 & 0xff00) | (value[2] << 16 & 0xff0000) | (value[3] << 24 & 0xff000000);
        if (lastPackageIndex == hardIndex) {
            writeErrorLog("repeat data package，lastIndex = packageIndex=" + hardIndex);
            return;
        }
        lastPackageIndex = hardIndex;
        int deviceIndex;
        int startIndex = 4;
        int count = (value.length - 4) / 4;
        long trueTime;
        int rawValue;
        try {
            for (int i = 0, j = startIndex; i < count && reading; i++, j += 4) {
                rawValue = (value[j]) & 0xff |
                        ((value[j + 1] << 8) & 0xff00) |
                        ((value[j + 2] << 16) & 0xff0000)
                        | ((value[j + 3] << 24) & 0xff000000);


                if (rawValue == 0xEEEEEEEE || rawValue == -1) {
                    writeErrorLog("error temp : mdata= " + rawValue);
                    continue;
                }
                int byte0 = value[j] & 0xff;

                int byte1 = value[j + 1] << 8 & 0xff00;

                // The slot's upper two bytes are ignored; for example 0x0A, 0x09 gives 2314, read
                // as 23.14 degrees.
                short sum = (short) (byte1 | byte0);
                //设备上获取的真实非小数温度

                float temp = (float) (sum / 100.0);

                // The first sample gets the packet index itself, as in parseTempPacket.
                deviceIndex = j / 4 + hardIndex - 1;
                trueTime = latestTimeMillis - ((latestIndex - deviceIndex) * realTimeStep);

                if (deviceIndex < indexRange[0] ||//如果trueIndex小于设定范围
                        trueTime < indexTimeRange[0] ||
                        deviceIndex > indexRange[1] ||
                        trueTime > indexTimeRange[1]) {
                    String errStr = "Skip: true_time:" + timeFormat.format(trueTime)
                            + "  true_index:" + deviceIndex
                            + "  index_time[0]:" + timeFormat.format(indexTimeRange[0])
                            + "  index_request[0]:" + indexRange[0]
                            + "  index_time[1]:" + timeFormat.format(indexTimeRange[1])
                            + "  index_request[1]:" + indexRange[1];
                    Log.e(TAG, errStr);
                    writeErrorLog(errStr);
                    dataError = true;
                }


                //开始时间对应的index_start不会有丢包信息，所以需要加以甄别
                if (deviceIndex != indexRange[0] && deviceIndex - lastIndex != 1 && !reachedEnd) {
                    if (missedRanges == null) {
                        missedRanges = new ArrayList<>();
                    }
                    int[] missedItem = new int[]{lastIndex + 1, deviceIndex - 1};
                    missedRanges.add(missedItem);
                }

                lastIndex = deviceIndex;
                Message message = new Message();
                int progress = (int) ((deviceIndex - indexRange[0]) * 100f / (indexRange[1] - indexRange[0]));

                if (!dataError) {
                    ModuleTemperature moduleTemperature = new ModuleTemperature();
                    moduleTemperature.setSeq_no(deviceIndex);
                    moduleTemperature.setTime(trueTime);
                    moduleTemperature.setTemperature(temp);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("temp", moduleTemperature);
                    message.setData(bundle);
                }
                if (dataError || deviceIndex == indexRange[1]) {
                    if (missedRanges != null && missedRanges.size() > 0) {
                        int[] range = missedRanges.get(missedRanges.size() - 1);
                        if (deviceIndex == indexRange[1]) {
                            reachedEnd = true;
                            writeIndexRequest(range);
                            indexRange = range;
                            missedRanges.remove(missedRanges.size() - 1);
                        }

                        message.what = -27;
                    } else {
                        message.what = 28;
                        reading = false;
                    }
                } else {
                    message.what = -27;
                }

                if (reachedEnd) progress = 99;
                message.arg2 = dataError ? -1 : 1;
                message.arg1 = progress;
                sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends to the reply target of the latest command; with none the reply is dropped, and send
     * failures are printed.
     */
    private void sendMessage(Message msg) {
        try {
            if (replyMessenger != null) {
                replyMessenger.send(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
