/*
 * Confirms a cold-chain sensor, identified by the "mmcID" extra, before it is used. A BLE scan
 * filtered to that exact address reads a live temperature, and a server call reports how many days
 * the device has run. Both start in onCreate behind a loading indicator, and each fills one text
 * view. updateConfirmState enables confirm and hides the loading only once both views hold text.
 * Confirm stores the parsed SensorData in ScanRecordHolder and returns RESULT_OK unless the day
 * count exceeds 370; checkDeviceOld is also fired, but its no-op consumers ignore the outcome.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByMacBean
import com.galnenor.iot.lilly.api.ApiClient
import com.galnenor.iot.lilly.report.ScanRecordHolder
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.model.SensorData
import com.galnenor.iot.pro2.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ColdChainSendConfigActivity : ColdChainBaseActivity() {

    /**
     * Set in onCreate before the scan and requests start, since both read it.
     */
    private lateinit var mmcId: String
    private lateinit var scanDisposable: Disposable
    /**
     * Assigned only when an advertisement parses; confirm stays disabled until then, because
     * tv_now_temp is written in the same step.
     */
    private lateinit var scanRecordToResult: SensorData
    /**
     * Starts at Int.MAX_VALUE so the confirm check refuses the device until the server supplies a
     * real count.
     */
    private var batteryDays: Int = Int.MAX_VALUE

    /**
     * Called by both lookups; whichever finishes second sees two non-empty views and enables the
     * button.
     */
    private fun updateConfirmState() {
        val button = findViewById<Button>(R.id.bt_confirm)
        val curTemp = findViewById<TextView>(R.id.tv_now_temp).text.toString()
        val curTim = findViewById<TextView>(R.id.tv_mmc_time).text.toString()
        button.isEnabled = curTemp.isNotEmpty() && curTim.isNotEmpty()
        if (curTemp.isNotEmpty() && curTim.isNotEmpty()) {
            dismissLoading()
        }
    }

    @SuppressLint("CheckResult")
    private fun startScan() {
        val rxBleClient = IoTApplication.rxBleClient
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanFilter =
            ScanFilter.Builder().setDeviceAddress(DataUtils.formatMac(mmcId)).build()

        // timeout raises an error if 20 seconds pass without a scan result, which routes to
        // handleError and ends the loading.
        scanDisposable =
            rxBleClient.scanBleDevices(scanSettings, scanFilter).timeout(
                20, TimeUnit.SECONDS
            ).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(
                { scanResult: ScanResult ->
                    val scanRecord = scanResult.scanRecord
                    val macAddress = scanResult.bleDevice.macAddress
                    val parsed = DataUtils.parseSensorData(
                        macAddress, scanRecord.bytes
                    )
                    // Advertisements that fail to parse are skipped, and scanning continues until
                    // one succeeds or the timeout fires.
                    if (parsed != null) {
                        scanRecordToResult = parsed
                        findViewById<TextView>(R.id.tv_now_temp).text =
                            AppUtils.formatTemperature(
                                this,
                                IoTApplication.getUser(this).temperature_unit,
                                scanRecordToResult.temperature
                            )
                        // Scanning stops after the first good reading, so later advertisements
                        // cannot overwrite the stored SensorData.
                        scanDisposable.dispose()
                        updateConfirmState()
                    }
                }, { e ->
                    handleError(e.message)
                    dismissLoading()
                }
            )
        addDisposable(scanDisposable)
    }

    @SuppressLint("CheckResult")
    private fun checkDevice() {
        val subscribe = ApiClient.api.checkDeviceDay(
            ColdChainParamGetOrderByMacBean(mmcId)
        ).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe({ result ->
            if (result.result == 200 || result.result == 2) {
                // Result codes 200 and 2 both count as success; the reported day count replaces
                // Int.MAX_VALUE for the confirm check.
                batteryDays = result.data;
                // Above 370 days the device is flagged, but the time view is still filled so the
                // loading can end.
                if (result.data > 370) {
                    findViewById<TextView>(R.id.tv_expired_tips)
                        .setText(R.string.str_expired_tips)
                    findViewById<TextView>(R.id.tv_expired_tips)
                        .visibility = View.VISIBLE
                    ToastUtil.show(R.string.device_too_long)
                }
                findViewById<TextView>(R.id.tv_mmc_time).text =
                    resources.getString(R.string.battery_time_data, result.data)
                updateConfirmState()
            } else {
                // On failure tv_mmc_time stays empty, so the confirm button remains disabled.
                dismissLoading()
                handleError(result.message)
            }
        }, { e ->
            dismissLoading()
            handleError(e.message)
        })
        addDisposable(subscribe)
    }

    @SuppressLint("CheckResult")
    private fun checkDeviceOld() {
        // Both the response and any error go to no-op consumers, so this call never changes the
        // screen.
        val subscribe = ApiClient.api.checkDevice(
            ColdChainParamGetOrderByMacBean(mmcId)
        ).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(
            NoopResultConsumer, NoopErrorConsumer
        )
        addDisposable(subscribe)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_send_config)
        // The !! throws if the launching intent lacks "mmcID".
        mmcId = intent.getStringExtra("mmcID")!!
        findViewById<TextView>(R.id.tv_title_bar_center).text =
            resources.getText(R.string.confirm_mmc_title)
        findViewById<TextView>(R.id.tv_title_bar_left).text =
            resources.getText(R.string.str_cancel)
        findViewById<TextView>(R.id.tv_mmc_id).text = mmcId
        findViewById<Button>(R.id.bt_confirm).setOnClickListener {
            // devices that have run for more than 370 days are refused
            if (batteryDays <= 370) {
                ScanRecordHolder.scanRecordToResult = scanRecordToResult
                setResult(RESULT_OK, intent)
                finish()
            } else {
                ToastUtil.show(R.string.device_too_long)
            }
        }
        findViewById<TextView>(R.id.tv_title_bar_left).setOnClickListener {
            finish()
        }
        // Loading is shown before either lookup starts; updateConfirmState or an error path
        // dismisses it.
        showBleLoading()
        startScan()
        checkDevice()
        checkDeviceOld()
    }
}
