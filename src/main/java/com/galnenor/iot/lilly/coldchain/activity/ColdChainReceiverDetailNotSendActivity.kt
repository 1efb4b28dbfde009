/*
 * Runs a receive flow for one cold-chain sensor, named by the required "mac" intent extra. A scan
 * reads the device's advertisement for current temperature, battery and interval. The user then
 * picks a goods profile, a courier number and receiver details, and the screen registers an order
 * with the server. Once the server accepts, it connects over BLE, agrees a record sequence range
 * from the chosen start and end times, collects notified temperature records to the end of that
 * range, stores them and builds a report. The records are posted in chunks, and once every chunk
 * succeeds the order is updated on the server and in the local database; steps pass data through
 * lateinit fields, so each relies on earlier ones having set them.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.activity.ModifyInfoActivity
import com.galnenor.iot.lilly.activity.QRScannerActivity
import com.galnenor.iot.lilly.activity.SetTimeActivity
import com.galnenor.iot.lilly.adapter.NumberHistoryAdapter
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamPostTempsBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamUpdateOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainProfileBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainReportBean
import com.galnenor.iot.lilly.coldchain.bean.Temperature
import com.galnenor.iot.lilly.api.ApiClient
import com.galnenor.iot.lilly.report.ColdChainReportBuilder
import com.galnenor.iot.lilly.data_module.ModuleOrder
import com.galnenor.iot.lilly.data_module.ModuleTemperature
import com.galnenor.iot.lilly.database.DatabaseManager
import com.galnenor.iot.lilly.service.TemperatureRangeCodec
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.model.SensorData
import com.galnenor.iot.pro2.R
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_cold_chain_receiver_detail_not_send.*
import java.security.InvalidParameterException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Single screen that handles clicks for all its clickable views through onClick. Every
 * subscription it starts is handed to addDisposable from ColdChainBaseActivity.
 */
class ColdChainReceiverDetailNotSendActivity : ColdChainBaseActivity(), View.OnClickListener {

    /**
     * Kept in a field so the scan callback can dispose its own subscription once the first
     * parsable advertisement arrives.
     */
    private lateinit var scanDisposable: Disposable
    /**
     * Parsed advertisement of the target device, set by startScan. submitRegisterOrder,
     * connectDevice, the report and both order updates read its battery, temperature and interval.
     * btn_connect is enabled only once tv_now_temp has text, and startScan writes that text right
     * after setting this field.
     */
    private lateinit var scanRecordToResult: SensorData

    /**
     * Goods profile in use. loadProfiles sets it directly when the server returns exactly one
     * profile; otherwise handleLauncherResult sets it from the selector screen.
     */
    private lateinit var profileData: ColdChainProfileBean
    /**
     * Complete profile list handed to the selector screen when the server returns other than one
     * profile.
     */
    private lateinit var profiles: ArrayList<ColdChainProfileBean>

    /**
     * Shown and stored as received; scanning and connecting pass it through AppUtils.normalizeMac
     * first.
     */
    private lateinit var mac: String
    /**
     * Epoch seconds; SetTimeActivity results arrive in milliseconds and are divided by 1000.
     * Registration and connection both refuse to run unless startTime is strictly less than
     * endTime.
     */
    private var startTime: Long = 0L
    private var endTime: Long = 0L

    /**
     * Kept equal to the text of et_courier_id by textWatcher; must be non-empty for btn_connect to
     * be enabled.
     */
    private var courierId = ""
    /**
     * Filled from the first two characteristic reads in connectDevice by turning the raw bytes
     * into a String, then used by the report and the update request.
     */
    private var deviceVersion: String = ""
    private var deviceModel: String = ""

    /**
     * Created lazily the first time et_courier_id gains focus, together with the grid's item click
     * handler.
     */
    private var historyAdapter: NumberHistoryAdapter? = null

    /**
     * Built by submitRegisterOrder; order_id and commit_state are filled in only when the server
     * answers with result 0. Later read by saveRegisterOrder, prepareTemperatures,
     * prepareColdChainReport, uploadUpdateOrder and saveUpdateOrder.
     */
    private lateinit var registerOrderBean: ColdChainParamRegisterOrderBean

    private lateinit var rxBleDevice: RxBleDevice
    /**
     * Set in the first step of the connectDevice chain and used by every later step to read, write
     * and subscribe.
     */
    private lateinit var connection: RxBleConnection
    /**
     * Disposed when the last expected record arrives or when any step fails, which ends the
     * connection subscription.
     */
    private lateinit var disposableConnect: Disposable
    private lateinit var disposableState: Disposable
    /**
     * Sequence range agreed with the device; the notification handler uses it to decode packets
     * and to compute progress.
     */
    private lateinit var indexByTimeNew: TemperatureRangeCodec.SeqRange
    /**
     * Replaced with a new empty list when notification setup completes, then appended to once per
     * notification packet.
     */
    private lateinit var temperatures: ArrayList<ModuleTemperature>
    /**
     * Set by prepareColdChainReport; uploadUpdateOrder and saveUpdateOrder read its abnormal
     * flags, extremes, sizes and device fields.
     */
    private lateinit var reportBean: ColdChainReportBean

    /**
     * Registered in a property initializer, so it is registered during construction, before the
     * activity is started, as the Activity Result API requires. Results from the goods-type
     * selector arrive here rather than in onActivityResult.
     */
    private val registerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleLauncherResult(result) }

    /**
     * The mac extra is required: the !! throws if the starting intent lacks it. initViews wires
     * the views and starts the scan.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_receiver_detail_not_send)
        mac = intent.getStringExtra("mac")!!
        initViews()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onClick(view: View?) {
        // Dispatches by view id; a text view and its icon share a branch for each time field, and
        // the goods type and range views share the profile branch.
        when (view?.id) {
            R.id.tv_title_bar_left -> {
                finish()
            }

            R.id.btn_create_number -> {
                // Fires IME_ACTION_DONE after setting the text so editorActionListener locks the
                // field exactly as a confirmed manual entry would. setText also triggers
                // textWatcher, which stores the same value in courierId again.
                courierId = createTimestampId()
                et_courier_id.setText(courierId)
                et_courier_id.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }

            R.id.tv_start_time, R.id.iv_set_start_time -> {
                // 点击开始时间
                val intent = Intent(this, SetTimeActivity::class.java)
                // The picker opens at the current startTime, turned back into milliseconds;
                // request code 422 sends its answer to the startTime branch of onActivityResult.
                intent.putExtra("extra_type", 422)
                val value = Calendar.getInstance()
                value.time = Date(startTime * 1000)
                intent.putExtra("extra_value", value)
                startActivityForResult(intent, 422)
            }

            R.id.tv_end_time, R.id.iv_set_end_time -> {
                // 点击结束时间
                val intent = Intent(this, SetTimeActivity::class.java)
                // Same as the start-time branch, but request code 43 routes the picked value to
                // endTime.
                intent.putExtra("extra_type", 43)
                val value = Calendar.getInstance()
                value.time = Date(endTime * 1000)
                intent.putExtra("extra_value", value)
                startActivityForResult(intent, 43)
            }

            R.id.btn_connect -> {
                // Only registers the order here; the BLE connection starts only after the server
                // accepts it.
                submitRegisterOrder()
            }

            R.id.iv_scan_courier -> {
                // Type 3 is also the request code, so the scanned text comes back through case 3
                // of onActivityResult.
                openQRScanner(3)
            }

            R.id.tv_goods_temp_range, R.id.tv_goods_type -> {
                // Profiles are fetched from the server again on every click.
                loadProfiles()
            }

            R.id.tv_receiver -> {
                val value = tv_receiver.text.toString()
                // The type doubles as modify_type and as request code, so 52 returns to
                // tv_receiver, and likewise 53, 54, 55 and 51 for the other fields.
                openModifyInfo(value, 52)
            }

            R.id.tv_receiver_company -> {
                val value = tv_receiver_company.text.toString()
                openModifyInfo(value, 54)
            }

            R.id.tv_receiver_contacts -> {
                val value = tv_receiver_contacts.text.toString()
                openModifyInfo(value, 53)
            }

            R.id.tv_receiver_phone -> {
                val value = tv_receiver_phone.text.toString()
                openModifyInfo(value, 55)
            }

            R.id.iv_courier_arrow -> {
                val value = et_courier_id.text.toString()
                openModifyInfo(value, 51)
            }

            R.id.btn_chart -> {
                startActivity(Intent(this, ColdChainReceiverChartActivity::class.java))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled; a cancelled screen leaves every field unchanged. Each branch
        // assumes an OK result carries its data intent and extra, because of the !! calls.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                422, 43 -> {
                    val value = data!!.getSerializableExtra("extra_value") as Calendar
                    val date = value.time
                    if (requestCode == 422) {
                        // Integer division drops the milliseconds, for example 5999 ms becomes 5
                        // s.
                        startTime = date.time / 1000
                        tv_start_time.text = DataUtils.formatSeconds(startTime)
                    } else {
                        endTime = date.time / 1000
                        tv_end_time.text = DataUtils.formatSeconds(endTime)
                    }
                }
                3 -> {
                    // The trim predicate strips every character at or below a space from both
                    // ends, control characters included. The DONE action then locks the field as
                    // for a typed entry.
                    et_courier_id.setText(data!!.getStringExtra("extra_scan_result")!!.trim { it <= ' ' })
                    et_courier_id.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
                // The trimmed text goes into the matching receiver view, from which
                // submitRegisterOrder later reads it.
                52 -> {
                    tv_receiver.text = data!!.getStringExtra("content")!!.trim { it <= ' ' }
                }
                54 -> {
                    tv_receiver_company.text = data!!.getStringExtra("content")!!.trim { it <= ' ' }
                }
                53 -> {
                    tv_receiver_contacts.text = data!!.getStringExtra("content")!!.trim { it <= ' ' }
                }
                55 -> {
                    tv_receiver_phone.text = data!!.getStringExtra("content")!!.trim { it <= ' ' }
                }
                51 -> {
                    et_courier_id.setText(data!!.getStringExtra("content")!!.trim { it <= ' ' })
                    et_courier_id.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
            }
        }
    }

    private fun createTimestampId(): String {
        // Formats the current time, in the default time zone, as a 14-digit string from year down
        // to second, so two presses within the same second give the same id.
        return SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())
    }

    @SuppressLint("CheckResult")
    private fun loadProfiles() {
        showBleLoading(resources.getString(R.string.data_loading))
        val disposableProfileDevices = ApiClient.api.getDeviceProfiles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ baseBean ->
                dismissLoading()
                // Success is signalled by 200 here, while registerOrder, updateOrder and
                // postTemperatures check for 0.
                if (baseBean.result == 200) {
                    val data = baseBean.data
                    // V1
                    val v1Profiles = data.filter { it.version == 1 }
                    for (profile in v1Profiles) {
                        val triggers = profile.content.triggers.filter { it.type == 0 }
                        for (trigger in triggers) {
                            profile.low_temperature_f = trigger.temp1
                            profile.high_temperature_f = trigger.temp2
                        }
                    }
                    // Exactly one profile is applied at once. Zero or several profiles both go to
                    // the selector, an empty list included.
                    if (data.size == 1) {
                        // 只有一种类型, 直接设置界面
                        profileData = data[0]
                        tv_goods_type.text = profileData.delivery_of_goods
                        // temperature_unit 1 formats the stored thresholds as Fahrenheit, any
                        // other value as Celsius; both branches read the same low_temperature_f
                        // and high_temperature_f fields.
                        if (IoTApplication.getUser(this).temperature_unit == 1) {
                            tv_goods_temp_range.text = resources.getString(
                                R.string.unit_f, "" + AppUtils.formatFahrenheit(profileData.low_temperature_f) + "~" +
                                        AppUtils.formatFahrenheit(profileData.high_temperature_f)
                            )
                        } else {
                            tv_goods_temp_range.text = resources.getString(
                                R.string.unit_c, "" + AppUtils.formatCelsius(profileData.low_temperature_f) + "~" +
                                        AppUtils.formatCelsius(profileData.high_temperature_f)
                            )
                        }

                        // The goods type text is now non-empty, so the button may become enabled.
                        updateConnectButton()
                    } else {
                        profiles = ArrayList(data)
                        invokeOpenGoodsTypeSelector()
                    }
                } else {
                    // Passes the server code and message joined by a plus sign.
                    handleError("" + baseBean.result + "+" + baseBean.message)
                }
            }, { throwable ->
                dismissLoading()
                handleError(throwable.message)
            })
        addDisposable(disposableProfileDevices)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun connectDevice() {
        ConditionalLog.log("connectDevice")
        if (startTime >= endTime) {
            ToastUtil.show(R.string.toast_wrong_start_end_time)
            return
        }

        // Disabled so a second tap cannot start another connection while this one is running.
        btn_connect.isEnabled = false
        ll_tv_upload_layout.visibility = View.VISIBLE
        // Shows the in-progress state until prepareColdChainReport replaces it with the result.
        tv_abnormal_status.text = resources.getString(R.string.str_doing)

        rxBleDevice = IoTApplication.rxBleClient.getBleDevice(
            AppUtils.normalizeMac(
                mac
            )
        )

        // Only logs state changes, and disposes itself on DISCONNECTED so the listener does not
        // outlive the connection.
        disposableState = rxBleDevice.observeConnectionStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { newState ->
                ConditionalLog.log("newState 已经建立连接$newState")
                if (newState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    disposableState.dispose()
                }
            }
        // With autoConnect false the library makes a direct connection attempt that fails if the
        // device cannot be reached, rather than waiting in the background. The connection stays
        // open only while disposableConnect is subscribed.
        disposableConnect = rxBleDevice.establishConnection(false) // <-- autoConnect flag
            .subscribeOn(Schedulers.io())
            .flatMapSingle(object : Function<RxBleConnection, SingleSource<ByteArray>> {
                // The steps run on whatever thread the BLE library delivers its results on; the
                // observeOn before subscribe brings the results to the main thread.
                override fun apply(rxBleConnection: RxBleConnection): SingleSource<ByteArray> {
                    // Stored in a field because later steps receive only byte arrays or ints and
                    // still need the connection to issue requests.
                    connection = rxBleConnection
                    ConditionalLog.log("mConnection 已经建立连接")
                    // All GATT operations are done through the connection object
                    return connection.readCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))
                }
            })
            .flatMapSingle(object : Function<ByteArray, SingleSource<ByteArray>> {
                override fun apply(t: ByteArray): SingleSource<ByteArray> {
                    // The bytes are decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    deviceVersion = String(t)
                    ConditionalLog.log("readCharacteristic bleDeviceVersion $deviceVersion")
                    return connection.readCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))
                }
            })
            .flatMapSingle(object : Function<ByteArray, SingleSource<Int>> {
                override fun apply(t: ByteArray): SingleSource<Int> {
                    deviceModel = String(t)
                    ConditionalLog.log("readCharacteristic bleDeviceModel $deviceModel")
                    // The Single emits the MTU actually granted, which can be lower than the 247
                    // requested.
                    return connection.requestMtu(247)
                }
            })
            .flatMapSingle(object : Function<Int, SingleSource<ByteArray>> {
                override fun apply(mtu: Int): SingleSource<ByteArray> {
                    ConditionalLog.log("requestMtu requestMtu $mtu")
                    // Writes the granted value from the previous step, not the requested one,
                    // encoded by DataUtils.toByteArray.
                    return connection.writeCharacteristic(
                        UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"),
                        DataUtils.toByteArray(mtu)
                    )
                }
            })
            .flatMapSingle(object : Function<ByteArray, SingleSource<ByteArray>> {
                override fun apply(t: ByteArray): SingleSource<ByteArray> {
                    ConditionalLog.log("requestMtu requestMtu $t")
                    return connection.readCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))
                }
            })
            .flatMapSingle(object : Function<ByteArray, SingleSource<ByteArray>> {
                override fun apply(byteArray: ByteArray): SingleSource<ByteArray> {
                    // decodeRange must yield at least three values; they become the last three
                    // device arguments of computeRange, next to the chosen window and the current
                    // time in seconds.
                    val indexAndCount = DataUtils.decodeRange(byteArray)
                    ConditionalLog.log("readCharacteristic indexAndCount " + indexAndCount[0])
                    ConditionalLog.log("readCharacteristic indexAndCount " + indexAndCount[1])
                    ConditionalLog.log("readCharacteristic indexAndCount " + indexAndCount[2])
                    val indexByTimeNew: TemperatureRangeCodec.SeqRange =
                        TemperatureRangeCodec.computeRange( "", "",
                            0,
                            false,
                            startTime,
                            endTime,
                            System.currentTimeMillis() / 1000,
                            indexAndCount[0],
                            indexAndCount[1],
                            indexAndCount[2],
                            scanRecordToResult.interval * 30
                        )
                    // The local value shadows the field of the same name, so it is copied into the
                    // field for the notification handler to read.
                    this@ColdChainReceiverDetailNotSendActivity.indexByTimeNew = indexByTimeNew
                    val indexByteValue: ByteArray = DataUtils.encodeTwoInts(
                        indexByTimeNew.startSeq, indexByTimeNew.endSeq
                    )
                    ConditionalLog.log("readCharacteristic indexByteValue " + indexByTimeNew.startSeq + ", " + indexByTimeNew.endSeq)
                    // A range spanning one sequence number or fewer counts as no data, for example
                    // startSeq 100 and endSeq 101. A dialog whose button finishes the activity is
                    // posted to the UI thread, and the error Single ends the chain in the error
                    // handler.
                    if (indexByTimeNew.endSeq - indexByTimeNew.startSeq <= 1) {
                        runOnUiThread {
                            tv_upload_status_all.text =
                                resources.getString(R.string.no_data_available)
                            showTips(
                                resources.getString(R.string.order_receiving_failed),
                                resources.getString(R.string.order_receiving_failed_please_try_again_later)
                                , View.OnClickListener { finish() })
                        }
                        return Single.error<ByteArray>(InvalidParameterException("temp size too slow can't be 1"))
                    }
                    // Sends the start and end sequence numbers packed by DataUtils.encodeTwoInts,
                    // which asks the device for that range.
                    return connection.writeCharacteristic(
                        UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), indexByteValue
                    )
                }
            })
            .flatMap(object : Function<ByteArray, ObservableSource<Observable<ByteArray>>> {
                override fun apply(t: ByteArray): ObservableSource<Observable<ByteArray>> {
                    // Emits an inner Observable once notifications on this characteristic are set
                    // up; the next flatMap flattens it so each packet arrives as its own emission.
                    return connection.setupNotification(
                        UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
                        NotificationSetupMode.QUICK_SETUP
                    )
                }
            })
            .flatMap(object : Function<Observable<ByteArray>, ObservableSource<ByteArray>> {
                override fun apply(notificationObservable: Observable<ByteArray>): ObservableSource<ByteArray> {
                    // Reset here, once notifications are active, so only records from this run are
                    // collected.
                    temperatures = ArrayList()
                    return notificationObservable
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bytes ->
                    val data = TemperatureRangeCodec.decodeTemperatures(
                        mac,
                        courierId,
                        bytes,
                        indexByTimeNew,
                        (scanRecordToResult.interval * 30).toLong()
                    )
                    // Each packet is decoded against the agreed range and the record spacing
                    // (interval times 30), and reports the sequence indexes it covered.
                    ConditionalLog.log("bleNotifyResultBean index_start " + data.indexStart)
                    ConditionalLog.log("bleNotifyResultBean index_end " + data.indexEnd)
                    // Percent equals (indexEnd − startSeq) / (endSeq − startSeq) × 100, truncated;
                    // for example startSeq 100, endSeq 300 and indexEnd 150 give 50 / 200, which
                    // is 25.
                    pb_data_percent.progress =
                        (((data.indexEnd - indexByTimeNew.startSeq).toFloat() / (indexByTimeNew.endSeq - indexByTimeNew.startSeq)) * 100).toInt()
                    temperatures.addAll(data.temperatures)
                    // Reaching endSeq means the range is complete. The connection is closed first,
                    // then the records are saved, then the report starts, which in turn starts the
                    // upload.
                    if (data.indexEnd >= indexByTimeNew.endSeq) {
                        disposableConnect.dispose()

                        saveTemperatures()

                        prepareColdChainReport()
                    }
                    // Runs after every packet, so the loading view is hidden after the first one
                    // and the progress bar shows the rest.
                    dismissLoading()
                }
            ) { throwable ->
                disposableConnect.dispose()
                // Also reached from the no-data Single.error, after the dialog above has been
                // posted.
                dismissLoading()
                handleError(throwable.message)
            }
        addDisposable(disposableConnect)
        // Both subscriptions are registered with the base class after they are created.
        addDisposable(disposableState)
    }

    private fun handleLauncherResult(result: ActivityResult) {
        // A non-OK result keeps the previous profile and leaves the views untouched.
        if (result.resultCode == Activity.RESULT_OK) {
            // An OK result must carry a ColdChainProfileBean under "currProfile"; the !! throws
            // otherwise.
            profileData = result.data?.extras?.getParcelable<ColdChainProfileBean>("currProfile")!!
            tv_goods_type.text = profileData.delivery_of_goods

            // Same display rule as in loadProfiles: unit 1 shows Fahrenheit, anything else
            // Celsius.
            if (IoTApplication.getUser(this).temperature_unit == 1) {
                tv_goods_temp_range.text = resources.getString(
                    R.string.unit_f,
                    "" + AppUtils.formatFahrenheit(profileData.low_temperature_f) + "~" +
                            AppUtils.formatFahrenheit(profileData.high_temperature_f)
                )
            } else {
                tv_goods_temp_range.text = resources.getString(
                    R.string.unit_c,
                    "" + AppUtils.formatCelsius(profileData.low_temperature_f) + "~" +
                            AppUtils.formatCelsius(profileData.high_temperature_f)
                )
            }
            updateConnectButton()
        }
    }

    private fun initViews() {
        tv_title_bar_left.setOnClickListener(this)
        // Title bar: left button cancels, centre shows the receiver caption.
        tv_title_bar_center.setText(R.string.receiver_info)
        tv_title_bar_left.setText(R.string.str_cancel)

        tv_mmc_id.text = mac
        // The default window is the last seven days: startTime is now minus 604800 seconds, which
        // is 7 × 24 × 3600, and endTime is now. The end label shows the time_cur text instead of a
        // formatted time.
        startTime = (System.currentTimeMillis() / 1000) - 604800
        endTime = System.currentTimeMillis() / 1000
        tv_start_time.text = DataUtils.formatSeconds(startTime)
        tv_end_time.text = resources.getString(R.string.time_cur)
        iv_set_start_time.visibility = View.VISIBLE

        // The three listeners keep courierId in sync, lock the field on DONE and show the number
        // history while the field is focused and empty.
        et_courier_id.addTextChangedListener(textWatcher)
        et_courier_id.setOnEditorActionListener(editorActionListener)

        et_courier_id.onFocusChangeListener = focusChangeListener

        tv_start_time.setOnClickListener(this)
        iv_set_start_time.setOnClickListener(this)

        btn_connect.setOnClickListener(this)
        btn_chart.setOnClickListener(this)
        tv_end_time.setOnClickListener(this)
        iv_set_end_time.setOnClickListener(this)
        tv_goods_temp_range.setOnClickListener(this)
        tv_goods_type.setOnClickListener(this)
        btn_create_number.setOnClickListener(this)
        iv_courier_arrow.setOnClickListener(this)
        iv_scan_courier.setOnClickListener(this)

        tv_receiver.setOnClickListener(this)
        tv_receiver_company.setOnClickListener(this)
        tv_receiver_contacts.setOnClickListener(this)
        tv_receiver_phone.setOnClickListener(this)

        // Started last, after every view and listener is wired, because the scan callback writes
        // tv_now_temp and calls updateConnectButton.
        startScan()
    }

    private fun updateConnectButton() {
        // Called after every relevant change; requires a goods type, a current temperature from
        // the scan, a valid device id and a courier number all at once.
        btn_connect.isEnabled =
            tv_goods_type.text.toString().isNotEmpty() &&
                    tv_now_temp.text.toString().isNotEmpty() &&
                    AppUtils.isValidDeviceId( mac) &&
                    courierId.isNotEmpty()
    }

    private fun invokeOpenGoodsTypeSelector() {
        val intent = Intent(this, ColdChainSelectGoodsTypeActivity::class.java)
        intent.putParcelableArrayListExtra("profiles", profiles)
        // The chosen profile comes back through registerLauncher into handleLauncherResult.
        registerLauncher.launch(intent)
    }

    private fun startScan() {
        //start device scan
        showBleLoading()
        // Low-latency mode and a filter on the normalized MAC limit results to the target device
        // as quickly as possible.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val scanFilter = ScanFilter.Builder()
            .setDeviceAddress(AppUtils.normalizeMac(mac))
            .build()

        scanDisposable = IoTApplication.rxBleClient.scanBleDevices(
            scanSettings,
            scanFilter
        )
            .timeout(20, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ scanResultData ->
                val parsed = DataUtils.parseSensorData(
                    scanResultData.bleDevice.macAddress,
                    scanResultData.scanRecord.bytes
                )
                // Advertisements that parseSensorData cannot parse are ignored and scanning goes
                // on until one parses or the timeout fires.
                if (parsed != null) {
                    scanRecordToResult = parsed
                    tv_now_temp.text = AppUtils.formatTemperature(this,
                        IoTApplication.getUser(
                            this
                        ).temperature_unit, scanRecordToResult.temperature
                    )
                    // The first parsable advertisement ends the scan, so the current temperature
                    // shown is that first reading.
                    scanDisposable.dispose()

                    updateConnectButton()
                    dismissLoading()
                }
            }) { throwable ->
                handleError(throwable.message)
                dismissLoading()
            }

        addDisposable(scanDisposable)
    }

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Any edit, including setText from code, updates courierId. The history panel is shown
            // only while the text is empty.
            courierId = s.toString()
            if (!(TextUtils.isEmpty(courierId))) {
                parent_his.visibility = View.GONE
            } else {
                parent_his.visibility = View.VISIBLE
            }
            updateConnectButton()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * On DONE with a non-empty number the field is locked and the scan icon is swapped for the
     * arrow, so later changes go through ModifyInfoActivity (request 51). Returning true marks
     * every editor action as handled, not only DONE.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!(TextUtils.isEmpty(courierId))) {
                iv_scan_courier.visibility = View.GONE
                iv_courier_arrow.visibility = View.VISIBLE
                et_courier_id.isEnabled = false
            }
        }
        true
    }

    private val focusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            // The adapter and the grid's click handler are created once, on first focus, and
            // reused after that.
            if (historyAdapter == null) {
                historyAdapter = NumberHistoryAdapter(this)
                grid_number_his.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // A null item is ignored; any other item must be a CharSequence, or the
                        // cast throws. The chosen number is confirmed like a typed one.
                        if (parent.getItemAtPosition(position) != null) {
                            courierId = (parent.getItemAtPosition(position) as CharSequence).toString()
                            et_courier_id.setText(courierId)
                            et_courier_id.onEditorAction(EditorInfo.IME_ACTION_DONE)
                        }
                    }
                }
                grid_number_his.adapter = historyAdapter
            }

            // While focused the history shows only for an empty field; losing focus always hides
            // it.
            if (!TextUtils.isEmpty(courierId)) {
                parent_his.visibility = View.GONE
            } else {
                parent_his.visibility = View.VISIBLE
            }
        } else {
            parent_his.visibility = View.GONE
        }
    }

    private fun openQRScanner(type: Int) {
        val intent = Intent(this, QRScannerActivity::class.java)

        // Type 2 sends scan_type 0 and type 3 sends scan_type 1; any other type sends no
        // scan_type. The type is also the request code.
        when (type) {
            2 -> {
                intent.putExtra("scan_type", 0)
            }

            3 -> {
                intent.putExtra("scan_type", 1)
            }
        }
        startActivityForResult(intent, type)
    }

    private fun openModifyInfo(value: String, type: Int) {
        val intent = Intent(this, ModifyInfoActivity::class.java)
        // The current value is handed over under "content", and the edited value comes back under
        // the same key in onActivityResult.
        intent.putExtra("content", value)
        intent.putExtra("modify_type", type)
        startActivityForResult(intent, type)
    }

    private fun saveRegisterOrder() {
        // Runs only after registration returned result 0, so order_id and commit_state are already
        // set. Copies the register bean field by field into a ModuleOrder and inserts it.
        val order = ModuleOrder()
        order.battery_level = registerOrderBean.battery_level
        order.send_coordinate = registerOrderBean.send_coordinate
        order.order_id = registerOrderBean.order_id
        val startTime =
            DataUtils.parseDateToMillis(registerOrderBean.start_time) + IoTApplication.getTimezoneOffset()
        order.start_time = Date(startTime)
        order.operate = registerOrderBean.operate
        order.number = registerOrderBean.number
        order.mac = registerOrderBean.mac
        order.low_temp = registerOrderBean.low_temp
        order.high_temp = registerOrderBean.high_temp
        order.commit_state = registerOrderBean.commit_state
        order.conn_temp = registerOrderBean.conn_temp
        order.good_type = registerOrderBean.good_type
        order.delayed = registerOrderBean.delayed
        order.record_interval = registerOrderBean.record_interval
        order.model_num = registerOrderBean.model_num
        order.software_ver = registerOrderBean.software_ver
        order.client_id = registerOrderBean.client_id
        order.company_address = registerOrderBean.company_address
        order.contact_id = registerOrderBean.contact_id
        order.contact_number = registerOrderBean.contact_number
        order.version = registerOrderBean.version
        order.content = registerOrderBean.content
        DatabaseManager.getInstance(this).insertOrder(order)
    }

    private fun saveTemperatures() {
        // Stores the complete collected list under the device MAC and courier number.
        DatabaseManager.getInstance(this).insertTemperatures(temperatures, mac, courierId)
    }

    private fun saveUpdateOrder() {
        // Builds the finished order: operate 2 and commit_state 1, fresh battery and temperature
        // from the scan, the receive location, both times, and report data. existsRecord(1, mac,
        // number) chooses between updating an existing row and inserting a new one.
        val order = ModuleOrder()
        order.battery_level = scanRecordToResult.battery
        order.send_coordinate = registerOrderBean.send_coordinate
        order.receive_coordinate = IoTApplication.getLocation()
        order.order_id = registerOrderBean.order_id.toString()
        // Seconds times 1000 give milliseconds; no timezone offset is added here, unlike
        // saveRegisterOrder.
        order.start_time = Date(startTime * 1000)
        order.end_time = Date(endTime * 1000)
        order.operate = 2
        order.number = registerOrderBean.number
        order.mac = registerOrderBean.mac
        order.low_temp = registerOrderBean.low_temp
        order.high_temp = registerOrderBean.high_temp
        order.commit_state = 1
        order.conn_temp = scanRecordToResult.temperature
        order.good_type = registerOrderBean.good_type
        order.delayed = registerOrderBean.delayed
        order.record_interval = registerOrderBean.record_interval
        order.model_num = reportBean.deviceName
        order.software_ver = reportBean.deviceVersion
        order.client_id = registerOrderBean.client_id
        order.company_address = registerOrderBean.company_address
        order.contact_id = registerOrderBean.contact_id
        order.contact_number = registerOrderBean.contact_number
        order.version = registerOrderBean.version
        order.content = registerOrderBean.content
        order.dataSize = reportBean.tempsSize
        order.setIs_abnormal(reportBean.isAbnormal)
        if (DatabaseManager.getInstance(this).existsRecord(1, order.mac, order.number)) {
            DatabaseManager.getInstance(this).updateFinishedOrder(order)
        } else {
            DatabaseManager.getInstance(this).insertOrder(order)
        }
    }

    private fun submitRegisterOrder() {
        // Same time check as connectDevice, run before any request goes out.
        if (startTime >= endTime) {
            ToastUtil.show(R.string.toast_wrong_start_end_time)
            return
        }
        showBleLoading(resources.getString(R.string.data_loading))
        val number = this.courierId
        val battery_level = scanRecordToResult.battery
        val client_id = tv_receiver.text.toString()
        val company_address = tv_receiver_company.text.toString()
        val conn_temp = scanRecordToResult.temperature
        val contact_id = tv_receiver_contacts.text.toString()
        val contact_number = tv_receiver_phone.text.toString()
        // Times go to the server with IoTApplication.getTimezoneOffset() (milliseconds) subtracted.
        // saveRegisterOrder adds it back when parsing.
        val startDate = DataUtils.formatMillis(startTime * 1000 - IoTApplication.getTimezoneOffset())
        val commodityId = profileData.profile_id
        val commodityVersion = profileData.version
        val content = profileData.content.toString()
        val good_type = profileData.delivery_of_goods
        val delivery_of_goods = profileData.delivery_of_goods
        // Half of the advertised interval, for example interval 10 gives 5.0; uploadUpdateOrder
        // and prepareColdChainReport use the same factor.
        val deviceMinutesGap = scanRecordToResult.interval.toFloat() * 0.5f
        val send_coordinate = IoTApplication.getLocation()
        val software_version = deviceVersion
        val model_device = deviceModel
        val high_temperature_f = profileData.high_temperature_f
        val low_temperature_f = profileData.low_temperature_f
        registerOrderBean = ColdChainParamRegisterOrderBean(
            this.mac,
            number,
            battery_level,
            client_id,
            company_address,
            conn_temp,
            contact_id,
            contact_number,
            startDate,
            commodityId,
            commodityVersion,
            content,
            good_type,
            delivery_of_goods,
            deviceMinutesGap,
            send_coordinate,
            software_version,
            model_device,
            high_temperature_f,
            low_temperature_f
        )
        val registerDisposable = ApiClient.api.registerOrder(registerOrderBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resultBean ->
                when (resultBean.result) {
                    // Success: commit_state and order_id are set before saveRegisterOrder copies
                    // them. The loading view stays up while connectDevice runs.
                    0 -> {
                        registerOrderBean.commit_state = 1
                        registerOrderBean.order_id = resultBean.order_id.toString()
                        saveRegisterOrder()
                        connectDevice()
                    }
                    // Result 1 shows the repeat-order dialog; the order is neither saved nor
                    // followed by a connection.
                    1 -> {
                        dismissLoading()
                        showTips(
                            resources.getString(R.string.title_repeat_order),
                            resources.getString(R.string.msg_repeat_order)
                        )
                    }
                    else -> {
                        dismissLoading()
                        handleError("" + resultBean.result + " + " + resultBean.message)
                    }
                }
            }) { throwable ->
                dismissLoading()
                handleError(throwable.message)
            }
        addDisposable(registerDisposable)
    }

    private fun uploadUpdateOrder() {
        // Called only after every temperature chunk has been posted successfully. Combines report
        // results, the register bean, the latest scan values and the device strings, and converts
        // both times the same way as at registration.
        val isAbnormal = reportBean.isAbnormal
        val abnormalTimes = reportBean.abnormalTimes
        val batteryLevel = scanRecordToResult.battery
        val clientId = registerOrderBean.client_id
        val companyAddress = registerOrderBean.company_address
        val connTemp = scanRecordToResult.temperature
        val contactId = registerOrderBean.contact_id
        val contactNumber = registerOrderBean.contact_number
        val content = registerOrderBean.content
        // Counts the collected list directly; saveUpdateOrder stores reportBean.tempsSize instead.
        val dataSize = temperatures.size
        val endTimeStr = DataUtils.formatMillis(endTime * 1000 - IoTApplication.getTimezoneOffset())
        val goodType = registerOrderBean.good_type
        val highTemp = registerOrderBean.high_temp
        val highestTemp = reportBean.highestTemp
        // Gives the abnormal state as 1 or 0, sent next to the boolean isAbnormal.
        val abnormalFlag = if (reportBean.isAbnormal) {
            1
        } else {
            0
        }
        val lowTemp = registerOrderBean.low_temp
        val lowestTemp = reportBean.lowestTemp
        val mac = registerOrderBean.mac
        val modelNum = deviceModel
        val number = registerOrderBean.number
        val orderId = registerOrderBean.order_id.toString()
        val receiveCoordinate = IoTApplication.getLocation()
        val recordInterval = scanRecordToResult.interval * 0.5f
        val sendCoordinate = registerOrderBean.send_coordinate
        val softwareVer = deviceVersion
        val startTimeStr = DataUtils.formatMillis(startTime * 1000 - IoTApplication.getTimezoneOffset())
        val version = registerOrderBean.version
        val updateOrder = ColdChainParamUpdateOrderBean(
            isAbnormal,
            abnormalTimes,
            batteryLevel,
            clientId,
            companyAddress,
            connTemp,
            contactId,
            contactNumber,
            content,
            dataSize,
            0,
            endTimeStr,
            goodType,
            highTemp,
            highestTemp,
            abnormalFlag,
            lowTemp,
            lowestTemp,
            mac,
            modelNum,
            number,
            2,
            orderId,
            0,
            receiveCoordinate,
            recordInterval,
            sendCoordinate,
            softwareVer,
            startTimeStr,
            2,
            version
        )
        val disposable = ApiClient.api.updateOrder(updateOrder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resultBean ->
                if (resultBean.result == 0) {
                    // On success the chart button replaces the connect button, the uploaded count
                    // is shown and the finished order is saved locally.
                    btn_chart.visibility = View.VISIBLE
                    btn_chart.isEnabled = true
                    btn_connect.visibility = View.GONE

                    tv_upload_status_all.text =
                        resources.getString(R.string.upload_ok_sum, temperatures.size)
                    saveUpdateOrder()
                } else {
                    // On failure the connect button stays hidden only if it was already hidden;
                    // nothing is saved locally.
                    handleError(resultBean.message)
                }
                dismissLoading()
            }) { throwable ->
                handleError(throwable.message)
                dismissLoading()
            }
        addDisposable(disposable)
    }

    private fun prepareTemperatures() {
        // Each record keeps its sequence number and temperature. The time, in seconds, has the
        // offset subtracted after dividing it from milliseconds by 1000, so an offset of 3600000
        // ms moves each time back 3600 s.
        val coldChainPostTempListData: MutableList<Temperature> =
            mutableListOf()
        for (moduleTemperature in temperatures) {
            coldChainPostTempListData.add(
                Temperature(
                    moduleTemperature.seq_no,
                    moduleTemperature.temperature,
                    DataUtils.formatSeconds(moduleTemperature.time - IoTApplication.getTimezoneOffset() / 1000)
                )
            )
        }
        // Records are posted in chunks of at most 5000, each with its chunk index. For example,
        // 12000 records give fullChunks 2 and chunkCount 3, so the chunks are 0..4999, 5000..9999 and
        // 10000..11999. 10000 records give exactly 2 chunks. An empty list still sends one post,
        // with an empty sublist.
        val fullChunks = if (temperatures.size > 5000) {
            temperatures.size / 5000
        } else {
            1
        }
        val chunkCount = if (temperatures.size > 5000) {
            if (temperatures.size % 5000 > 0) {
                fullChunks + 1
            } else {
                fullChunks
            }
        } else {
            1
        }
        // Shared by every chunk callback and increased only on success. All callbacks run on the
        // main thread, so the increments do not race, and uploadUpdateOrder runs only when every
        // chunk has succeeded.
        var count = 0
        for (index in 0 until chunkCount) {
            var end = (index + 1) * 5000
            if (end > temperatures.size) {
                end = temperatures.size
            }
            // subList gives a view of the converted list; the bounds stay valid because end is
            // clamped to the list size.
            val chunk = coldChainPostTempListData.subList(index * 5000, end)
            val postDisposable = ApiClient.api
                .postTemperatures(
                    ColdChainParamPostTempsBean(
                        registerOrderBean.mac,
                        registerOrderBean.order_id,
                        index,
                        chunk
                    )
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ postTempsBean ->
                    if (postTempsBean.result == 0) {
                        count++
                        if (count == chunkCount) {
                            uploadUpdateOrder()
                        }
                    } else {
                        handleError(postTempsBean.message)
                    }
                    // Runs after each chunk response, so the first reply hides the loading view.
                    dismissLoading()
                }) { throwable ->
                    handleError(throwable.message)
                    dismissLoading()
                }
            addDisposable(postDisposable)
        }
    }

    /**
     * order_id must hold a number, since it is converted with toInt. The emitter sends one value
     * and never completes.
     */
    private fun prepareColdChainReport() {
        // The report is computed on the io thread. The result is read back from
        // ColdChainReportBuilder after buildReport returns.
        Observable.create<ColdChainReportBean> { emitter ->
            ColdChainReportBuilder.buildReport(
                temperatures,
                profileData.version,
                profileData.content.toString(),
                profileData.high_temperature_f,
                profileData.low_temperature_f,
                profileData.record_interval,
                mac,
                registerOrderBean.order_id.toInt(),
                courierId,
                deviceModel,
                deviceVersion,
                scanRecordToResult.interval * 0.5f,
                IoTApplication.getUser(this).temperature_unit,
                startTime,
                endTime
            )
            emitter.onNext(ColdChainReportBuilder.coldChainReportBean)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { data ->
                reportBean = data
                // Text and colour both follow isAbnormal: red for out of range, green otherwise.
                tv_abnormal_status.text = if (data.isAbnormal) {
                    resources.getText(R.string.out_of_temp)
                } else {
                    resources.getText(R.string.no_out_of_temp)
                }
                tv_abnormal_status.setTextColor(
                    if (data.isAbnormal) {
                        resources.getColor(R.color.txt_red)
                    } else {
                        resources.getColor(R.color.txt_green)
                    }
                )

                // MKT and average are formatted in the user's chosen unit, like the current
                // temperature.
                tv_mkt.text = AppUtils.formatTemperature(this,
                    IoTApplication.getUser(this).temperature_unit, data.mkt
                )
                tv_average.text = AppUtils.formatTemperature(this,
                    IoTApplication.getUser(this).temperature_unit, data.average
                )
                // The upload starts only here, after reportBean is set, because uploadUpdateOrder
                // and saveUpdateOrder read it.
                prepareTemperatures()
            }
    }
}
