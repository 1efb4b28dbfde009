/*
 * Lets the user pick a time window and high/low safe temperatures for one BLE sensor, then
 * downloads that window's logged temperatures and opens a chart report. onCreate fills in the
 * defaults and starts a scan. The first advertisement from the given MAC that parses becomes
 * scanRecordToResult, which supplies the current temperature and the interval. onActivityResult
 * applies values returned by the time and temperature picker screens. The confirm button runs
 * connectDevice, which chains GATT reads and writes to agree a sequence range and then gathers
 * notification packets into temperatures. When the last sequence arrives, generateReport builds
 * the report off the main thread and starts ColdChainReceiverChartActivity; both steps read
 * scanRecordToResult, so they rely on the scan having succeeded.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.pro2.R
import com.galnenor.iot.lilly.activity.SetTimeActivity
import com.galnenor.iot.lilly.coldchain.bean.ColdChainReportBean
import com.galnenor.iot.lilly.report.ColdChainReportBuilder
import com.galnenor.iot.lilly.data_module.ModuleTemperature
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.model.SensorData
import com.galnenor.iot.lilly.service.TemperatureRangeCodec
import com.galnenor.iot.lilly.widget.TrialProgressDialog

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.security.InvalidParameterException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

class TrialActivity : ColdChainBaseActivity() {
    /**
     * Raw MAC taken from the "mmc_id" extra; it is passed through AppUtils.normalizeMac before
     * every BLE use but shown unchanged in tv_mmc_id.
     */
    private lateinit var mac: String
    private lateinit var scanDisposable: Disposable
    private lateinit var scanRecordToResult: SensorData
    private lateinit var disposableConnect: Disposable
    private lateinit var disposableState: Disposable
    private lateinit var rxBleDevice: RxBleDevice
    private lateinit var mConnection: RxBleConnection
    /**
     * Set from the report emitted by generateReport just before the chart screen is started.
     */
    private var chartReport: ColdChainReportBean? = null
    private var progressDialog: TrialProgressDialog? = null
    private var bleDeviceModel = ""
    private var bleDeviceVersion = ""
    private var deviceName = ""
    /**
     * startTime and endTime are epoch seconds, not milliseconds; they are compared with
     * System.currentTimeMillis() / 1000 and multiplied by 1000 when handed to a Calendar.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Defaults shown until the user picks new limits; onActivityResult keeps highTemp strictly
     * above lowTemp.
     */
    private var highTemp = 8f
    private var lowTemp = 2f

    /**
     * Sequence window computed in connectDevice; it is reused for every notification packet to
     * decode data and measure progress.
     */
    private lateinit var indexByTimeNew: TemperatureRangeCodec.SeqRange
    /**
     * Recreated each time the notification stream starts, so a new download never appends to a
     * previous one.
     */
    private lateinit var temperatures: ArrayList<ModuleTemperature>

    @RequiresApi(21)
    private fun connectDevice() {
        ConditionalLog.log("connectDevice")
        // The end must lie strictly before the current second; endTime set in onCreate passes only
        // once at least a second has gone by.
        if (endTime >= System.currentTimeMillis() / 1000) {
            ToastUtil.show(com.galnenor.iot.pro2.R.string.toast_wrong_current_end_time)
            return
        }

        // An empty or reversed window is rejected here, because onActivityResult accepts any
        // picked times without checking their order.
        if (startTime >= endTime) {
            ToastUtil.show(com.galnenor.iot.pro2.R.string.toast_wrong_start_end_time)
            return
        }

        // The dialog instance is kept between attempts, but it is added through a new fragment
        // transaction on every call.
        if (progressDialog == null) {
            progressDialog = TrialProgressDialog()
        }
        supportFragmentManager.beginTransaction()
            .add(progressDialog!!, "progress")
            .commit()
        val rxBleClient = IoTApplication.rxBleClient
        rxBleDevice = rxBleClient.getBleDevice(AppUtils.normalizeMac(mac))

        // Logs every connection state change, and this observer disposes of itself on the first
        // DISCONNECTED.
        disposableState = rxBleDevice.observeConnectionStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                ConditionalLog.log("newState 已经建立连接$it")
                if (it === RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    disposableState.dispose()
                }
            })

        disposableConnect = rxBleDevice.establishConnection(false) // <-- autoConnect flag
            .subscribeOn(Schedulers.io())
            .flatMapSingle(Function<RxBleConnection, SingleSource<out ByteArray>> { conn ->
                mConnection = conn
                ConditionalLog.log("mConnection 已经建立连接")
                // The steps run strictly one after another, each flatMapSingle starting only after
                // the previous read or write succeeds. This reads the standard Device Information
                // characteristic 0x2A28, whose bytes are kept as bleDeviceVersion.
                conn.readCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))
            })
            .flatMapSingle(Function<ByteArray, SingleSource<out ByteArray>> { byteArray ->
                bleDeviceVersion = String(byteArray)
                ConditionalLog.log("readCharacteristic bleDeviceVersion $bleDeviceVersion")
                mConnection.readCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))
            })
            .flatMapSingle(Function<ByteArray, SingleSource<out Int>> { byteArray ->
                bleDeviceModel = String(byteArray)
                ConditionalLog.log("readCharacteristic bleDeviceModel $bleDeviceModel")
                // The Single emits the MTU the stack actually negotiated, which may be lower than
                // 247.
                mConnection.requestMtu(247)
            })
            .flatMapSingle(Function<Int, SingleSource<out ByteArray>> { mtu ->
                ConditionalLog.log("requestMtu requestMtu $mtu")
                // The negotiated value, not the requested 247, is encoded by DataUtils.toByteArray
                // and written to fffA.
                mConnection.writeCharacteristic(
                    UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"),
                    DataUtils.toByteArray(mtu)
                )
            })
            .flatMapSingle(Function<ByteArray, SingleSource<out ByteArray>> { byteArray ->
                ConditionalLog.log("requestMtu requestMtu $byteArray")
                mConnection.readCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))
            })
            .flatMapSingle(Function<ByteArray, SingleSource<out ByteArray>> { byteArray ->
                val indexAndCount = DataUtils.decodeRange(byteArray)
                ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[0]}")
                ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[1]}")
                ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[2]}")

                // The last argument is interval * 30; generateReport passes interval * 0.5f, which
                // is one sixtieth of it. For example, an interval of 10 gives 300 here and 5.0
                // there.
                indexByTimeNew = TemperatureRangeCodec.computeRange("", "", 0, false, startTime, endTime, System.currentTimeMillis() / 1000, indexAndCount[0], indexAndCount[1], indexAndCount[2], scanRecordToResult.interval * 30)
                val indexByteValue = DataUtils.encodeTwoInts(indexByTimeNew.startSeq, indexByTimeNew.endSeq)
                ConditionalLog.log("readCharacteristic indexByteValue ${indexByTimeNew.startSeq}, ${indexByTimeNew.endSeq}")
                // A range spanning one sequence or fewer is refused; for example, startSeq 100 and
                // endSeq 101 give 1. This also keeps the progress divisor in the subscriber above
                // zero. The lambda runs before observeOn(mainThread), so the dialog is posted with
                // runOnUiThread.
                if (indexByTimeNew.endSeq - indexByTimeNew.startSeq <= 1) {

                    runOnUiThread {
                        showTips(
                            resources.getString(com.galnenor.iot.pro2.R.string.order_receiving_failed),
                            resources.getString(
                                com.galnenor.iot.pro2.R.string.order_receiving_failed_please_try_again_later
                            )
                        ) { finish() }
                    }

                    // This error ends the chain and reaches the error Consumer below, which
                    // disposes the connection and closes the progress dialog.
                    Single.error<ByteArray>(InvalidParameterException("temp size too slow can't be 1"))
                } else
                    mConnection.writeCharacteristic(
                        UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"),
                        indexByteValue
                    )
            })
            .flatMap(Function<ByteArray, ObservableSource<out Observable<ByteArray>>> {
                // Notifications on fff3 are enabled only after the sequence request write to fff4
                // has succeeded. RxAndroidBle's QUICK_SETUP emits the notification Observable
                // without waiting for the descriptor write, so early packets are less likely to be
                // lost.
                mConnection.setupNotification(
                    UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
                    NotificationSetupMode.QUICK_SETUP
                )

            })
            .flatMap(Function<Observable<ByteArray>, ObservableSource<out ByteArray>> { notificationObservable ->
                temperatures = ArrayList()
                notificationObservable
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {

                // Each notification packet is decoded on its own against the same range and
                // period, and yields its own indexStart and indexEnd.
                val bleNotifyResultBean =
                    TemperatureRangeCodec.decodeTemperatures(
                        mac,
                        deviceName,
                        it,
                        indexByTimeNew,
                        (scanRecordToResult.interval * 30).toLong()
                    )
                ConditionalLog.log("bleNotifyResultBean index_start ${bleNotifyResultBean.indexStart}")
                ConditionalLog.log("bleNotifyResultBean index_end ${bleNotifyResultBean.indexEnd}")
                if (progressDialog != null) {
                    // Percent done is taken from sequences, not bytes. With startSeq 100, endSeq
                    // 300 and indexEnd 200, it is 100 / 200 * 100 = 50.
                    progressDialog!!.setProgress((((bleNotifyResultBean.indexEnd - indexByTimeNew.startSeq).toFloat() / (indexByTimeNew.endSeq - indexByTimeNew.startSeq)) * 100).toInt())
                }

                temperatures.addAll(bleNotifyResultBean.temperatures)

                // Completion means the latest packet has reached endSeq. Disposing ends the
                // RxAndroidBle connection before the report is built from the collected
                // temperatures.
                if (bleNotifyResultBean.indexEnd >= indexByTimeNew.endSeq) {
                    disposableConnect.dispose()
                    generateReport()
                }

                // This runs for every packet, not only the final one.
                dismissLoading()

            }, Consumer<Throwable> {
                // Any failure in the chain, including the short range error and a dropped
                // connection, ends here, and its message goes to handleError.
                disposableConnect.dispose()
                progressDialog?.dismissAllowingStateLoss()
                dismissLoading()
                handleError(it.message)
            })
        addDisposable(disposableConnect)

        addDisposable(disposableState)
    }

    private fun updateConfirmButton() {
        // Within this class tv_now_temp is written only by startScan, while the other four fields
        // are filled in onCreate. Confirming therefore waits for a parsed advertisement, which
        // connectDevice needs for scanRecordToResult.
        findViewById<Button>(R.id.btn_trial_confirm).isEnabled = findViewById<TextView>(R.id.tv_now_temp).text.toString().isNotEmpty()
                && findViewById<TextView>(R.id.tv_safe_high).text.toString().isNotEmpty()
                && findViewById<TextView>(R.id.tv_safe_low).text.toString().isNotEmpty()
                && findViewById<TextView>(R.id.tv_start_time).text.toString().isNotEmpty()
                && findViewById<TextView>(R.id.tv_end_time).text.toString().isNotEmpty()
    }

    private fun startScan() {
        showBleLoading()
        val rxBleClient = IoTApplication.rxBleClient
        val scanSettings = ScanSettings.Builder()
            .setScanMode(2)
            .build()
        val scanFilters = ScanFilter.Builder()
            .setDeviceAddress(AppUtils.normalizeMac(mac))
            .build()
        // The timeout fires if no advertisement from the filtered address arrives within 20
        // seconds of subscribing or of the previous one. Advertisements that fail to parse still
        // reset the timer.
        scanDisposable = rxBleClient.scanBleDevices(scanSettings, scanFilters)
            .timeout(20, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                val bleDevice = it.bleDevice
                val parsed = DataUtils.parseSensorData(
                    bleDevice.macAddress,
                    it.scanRecord.bytes
                )
                // Advertisements that parse to null are skipped and scanning goes on, while the
                // first one that parses ends the scan.
                if (parsed != null) {
                    scanRecordToResult = parsed
                    // With no user or no unit, temperature_unit falls back to 0.
                    findViewById<TextView>(R.id.tv_now_temp).text = AppUtils.formatTemperature(this, IoTApplication.getUser(this)?.temperature_unit ?: 0, scanRecordToResult.temperature)
                    scanDisposable.dispose()
                    updateConfirmButton()
                    dismissLoading()
                }
            }, Consumer<Throwable> {
                handleError(it.message)
                dismissLoading()
            })
        addDisposable(scanDisposable)
    }

    private fun generateReport() {
        // The Observable emits a single report and never completes, and the build work runs on the
        // io scheduler.
        Observable.create<ColdChainReportBean> { emitter ->
            ColdChainReportBuilder.buildReport(
                temperatures,
                0,
                "",
                highTemp,
                lowTemp,
                scanRecordToResult.interval * 0.5f,
                mac,
                101,
                deviceName,
                bleDeviceModel,
                bleDeviceVersion,
                scanRecordToResult.interval * 0.5f,
                IoTApplication.getUser(this)?.temperature_unit ?: 0,
                startTime,
                endTime
            )
            // buildReport fills ColdChainReportBuilder.coldChainReportBean, so it must be read only
            // after the build call returns.
            emitter.onNext(ColdChainReportBuilder.coldChainReportBean)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Runs on the main thread, so the dialog and the activity start are handled there.
                chartReport = it

                if (progressDialog != null) {
                    // The dialog is dismissed only while it is visible.
                    if (progressDialog!!.isVisible)
                        progressDialog!!.dismiss()
                }
                startActivity(Intent(this, ColdChainReceiverChartActivity::class.java))
            })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                103 -> {
                    // A missing "value" extra falls back to 2f. Both picker buttons use request
                    // code 103 and are told apart by "set_high".
                    var safeTemp = data!!.getFloatExtra("value", 2f)
                    val isHigh = data.getBooleanExtra("set_high", false)
                    // 需要判断一下高安全温度，是否比低安全温度大
                    if ((isHigh && safeTemp <= lowTemp) || (!isHigh && safeTemp >= highTemp)) {
                        Toast.makeText(this, com.galnenor.iot.pro2.R.string.set_temp_error, Toast.LENGTH_SHORT).show()
                    } else {
                        if (isHigh) {
                            highTemp = safeTemp
                            findViewById<TextView>(R.id.tv_safe_high).text = AppUtils.formatTemperature(this, IoTApplication.getUser(this)?.temperature_unit ?: 0, highTemp)
                        } else {
                            lowTemp = safeTemp
                            findViewById<TextView>(R.id.tv_safe_low).text = AppUtils.formatTemperature(this, IoTApplication.getUser(this)?.temperature_unit ?: 0, lowTemp)
                        }
                        updateConfirmButton()
                    }
                }
                // Code 422 is the start picker and 43 is the end picker; each matches the
                // "extra_type" sent in onCreate.
                422, 43 -> run {
                    val calendar: Calendar =
                        data!!.getSerializableExtra("extra_value") as Calendar
                    val date: Date = calendar.time
                    if (requestCode == 422 ) {
                        // Dividing by 1000 drops the milliseconds, because the range arithmetic in
                        // connectDevice works in whole seconds.
                        startTime = date.time / 1000
                        findViewById<TextView>(R.id.tv_start_time).text = DataUtils.formatSeconds(startTime)
                    } else {
                        endTime = date.time / 1000
                        findViewById<TextView>(R.id.tv_end_time).text = DataUtils.formatSeconds(endTime)
                    }
                    updateConfirmButton()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.galnenor.iot.pro2.R.layout.activity_trial)
        // The activity cannot start without a "mmc_id" string extra; both !! operators throw if it
        // is absent.
        mac = intent.extras!!.getString("mmc_id")!!
        endTime = System.currentTimeMillis() / 1000
        // The default window is the last seven days: 7 * 24 * 3600 = 604800 seconds before
        // endTime.
        startTime = endTime - 7 * 24 * 3600

        findViewById<TextView>(R.id.tv_title_bar_left).text = resources.getString(com.galnenor.iot.pro2.R.string.str_back)

        findViewById<TextView>(R.id.tv_title_bar_center).text = resources.getString(com.galnenor.iot.pro2.R.string.role_trial_title)

        findViewById<TextView>(R.id.tv_mmc_id).text = mac

        findViewById<TextView>(R.id.tv_safe_high).text = AppUtils.formatTemperature(this, IoTApplication.getUser(this)?.temperature_unit ?: 0, highTemp)

        findViewById<TextView>(R.id.tv_safe_low).text = AppUtils.formatTemperature(this, IoTApplication.getUser(this)?.temperature_unit ?: 0, lowTemp)

        findViewById<TextView>(R.id.tv_start_time).text = DataUtils.formatSeconds(startTime)

        findViewById<TextView>(R.id.tv_end_time).text = DataUtils.formatSeconds(endTime)

        findViewById<Button>(R.id.btn_trial_confirm).setOnClickListener { connectDevice() }

        findViewById<LinearLayout>(R.id.parent_set_start_time).setOnClickListener {
            val intent = Intent(this,
                    SetTimeActivity::class.java)
            intent.putExtra("extra_type", 422)
            val calendar = Calendar.getInstance()
            // The picker is seeded with the current startTime, converted back from seconds to
            // milliseconds.
            calendar.time = Date(startTime * 1000)
            intent.putExtra("extra_value", calendar)
            startActivityForResult(intent, 422)
        }

        findViewById<LinearLayout>(R.id.parent_set_end_time).setOnClickListener {
            val intent = Intent(this,
                SetTimeActivity::class.java)
            intent.putExtra("extra_type", 43)
            val calendar = Calendar.getInstance()
            calendar.time = Date(endTime * 1000)
            intent.putExtra("extra_value", calendar)
            startActivityForResult(intent, 43)
        }

        findViewById<LinearLayout>(R.id.parent_set_high).setOnClickListener {
            val intent = Intent(this,
                SetSafeTempActivity::class.java)
            intent.putExtra("set_high", true)
            intent.putExtra("value", highTemp)
            startActivityForResult(intent, 103)
        }

        findViewById<LinearLayout>(R.id.parent_set_low).setOnClickListener {
            val intent = Intent(this,
                SetSafeTempActivity::class.java)
            intent.putExtra("set_high", false)
            intent.putExtra("value", lowTemp)
            startActivityForResult(intent, 103)
        }

        findViewById<TextView>(R.id.tv_title_bar_left).setOnClickListener { finish() }

        // Scanning starts at once so the current temperature and interval are ready before confirm
        // is pressed.
        startScan()
    }
}
