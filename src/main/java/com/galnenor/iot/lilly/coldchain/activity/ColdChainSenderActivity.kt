/*
 * Runs the sender screen for a cold-chain shipment. The user enters or scans a device ID and a
 * courier number, picks a goods profile, fills in receiver details, and then submits an order. A
 * valid device ID first asks the server whether the device already has an order; if the server
 * answers with 4, a config screen opens, and its result supplies the sensor reading through
 * ScanRecordHolder. Submitting connects to the device over BLE, reads two characteristics into
 * bleDeviceVersion and bleDeviceModel, writes a packet built from the profile's record interval,
 * and only then registers the order with the server. A successful registration is saved to the
 * local database, the inputs are cleared and the success screen opens.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.pro2.R
import com.galnenor.iot.lilly.activity.ModifyInfoActivity
import com.galnenor.iot.lilly.activity.QRScannerActivity
import com.galnenor.iot.lilly.activity.SettingsActivity
import com.galnenor.iot.lilly.adapter.NumberHistoryAdapter
import com.galnenor.iot.lilly.api.ApiClient
import com.galnenor.iot.lilly.report.ScanRecordHolder
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByMacBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainProfileBean
import com.galnenor.iot.lilly.data_module.ModuleOrder
import com.galnenor.iot.lilly.database.DatabaseManager
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.model.SensorData
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID

/**
 * Acts as its own click listener; onClick dispatches every click registered in initViews by view
 * ID.
 */
class ColdChainSenderActivity : ColdChainBaseActivity(), View.OnClickListener {

    /**
     * Set only by mmcTextWatcher once the text passes AppUtils.isValidDeviceId. If the text later
     * becomes invalid, it keeps the last valid value.
     */
    private lateinit var mmcId  : String
    /**
     * Kept in step with the courier field by courierTextWatcher; the history and generate-number
     * paths also assign it directly before calling setText.
     */
    private var courierId   : String = ""
    /**
     * Created on the first focus of the courier field rather than in onCreate, and reused after
     * that.
     */
    private var historyAdapter: NumberHistoryAdapter?=null
    private val mmcTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Every edit clears the shown temperature, so the submit button stays disabled until a new
        // reading comes back through handleTemperatureResult. A valid ID locks the field and
        // starts queryDeviceOrder. Invalid text leaves the field editable and does not reset
        // mmcId.
        override fun afterTextChanged(s: Editable) {
            val tvNowTemp = findViewById<TextView>(R.id.tv_now_temp)
            tvNowTemp.text = ""
            if (AppUtils.isValidDeviceId(s.toString())) {
                mmcId = s.toString()
                findViewById<ImageView>(R.id.iv_scan_mmc).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_mmc_arrow).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_now_temp).visibility = View.VISIBLE
                // Disabling the field stops further edits from starting another server query;
                // clearInputs and the in-transit dialog are the two paths that enable it again.
                findViewById<EditText>(R.id.et_mmc_id).isEnabled = false
                queryDeviceOrder()
            }
            updateSubmitState()
        }
    }
    private val courierTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            courierId = s.toString()
            // The history grid is visible only while the courier field is empty.
            if (!TextUtils.isEmpty(courierId)) {
                findViewById<View>(R.id.parent_his).visibility=View.GONE
            }else{
                findViewById<View>(R.id.parent_his).visibility=View.VISIBLE
            }
            updateSubmitState()
        }
    }
    /**
     * Fires for IME actions on the courier field, including the ones raised in code by
     * onEditorAction(IME_ACTION_DONE). It locks the field only when courierId is not empty, and it
     * returns true for every action, so the action counts as handled.
     */
    private val courierEditorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(courierId)) {
            findViewById<ImageView>(R.id.iv_scan_courier).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_courier_arrow).visibility = View.VISIBLE
            findViewById<EditText>(R.id.et_courier_id).isEnabled = false
        }
        true
    }
    /**
     * On gaining focus, builds the history adapter once and wires the grid's item click. Losing
     * focus always hides the history panel.
     */
    private val courierFocusListener = View.OnFocusChangeListener { _, hasFocus->
        if(hasFocus){
            if(historyAdapter==null) {
                historyAdapter = NumberHistoryAdapter(this)
                findViewById<GridView>(R.id.grid_number_his).let{
                    it.onItemClickListener=AdapterView.OnItemClickListener { parent, _, position, _ ->
                        if(parent.getItemAtPosition(position)!=null){
                            // Grid items are cast to CharSequence. The ID is set before setText,
                            // and then DONE is fired, so courierEditorActionListener sees a
                            // non-empty courierId and locks the field.
                            courierId = (parent.getItemAtPosition(position) as CharSequence).toString()
                            findViewById<EditText>(R.id.et_courier_id).setText(courierId)
                            findViewById<EditText>(R.id.et_courier_id).onEditorAction(EditorInfo.IME_ACTION_DONE)
                        }
                    }
                }
                findViewById<GridView>(R.id.grid_number_his).adapter=historyAdapter
            }
            if (!TextUtils.isEmpty(courierId)) {
                findViewById<View>(R.id.parent_his).visibility=View.GONE
            }else{
                findViewById<View>(R.id.parent_his).visibility=View.VISIBLE
            }

        }else{
            findViewById<View>(R.id.parent_his).visibility=View.GONE
        }
    }

    /**
     * Both launchers are registered in property initializers, which run while the activity is
     * constructed and before it starts, as registerForActivityResult requires.
     */
    private val goodsTypeLauncher      : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleGoodsTypeResult(result)
        }
    /**
     * Launched by queryDeviceOrder when the server returns result 4; its result is handled by
     * handleTemperatureResult.
     */
    private val sendConfigLauncher     : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleTemperatureResult(result)
        }
    /**
     * Set by handleGoodsTypeResult, or by loadProfiles when the server returns exactly one
     * profile. connectDevice and registerOrder read it; they are reached only through bt_order,
     * which updateSubmitState enables only when the goods type text is set.
     */
    private lateinit var profileData            : ColdChainProfileBean
    private lateinit var rxBleDevice            : RxBleDevice
    private lateinit var rxBleConnection        : RxBleConnection
    /**
     * Assigned on the main thread before any event of its chain can be delivered, because those
     * events are also observed on the main thread, so the subscriber may dispose it.
     */
    private lateinit var connectDisposable      : Disposable
    private lateinit var stateDisposable        : Disposable
    private lateinit var bleDeviceVersion       : String
    private lateinit var bleDeviceModel         : String
    /**
     * Copied from ScanRecordHolder in handleTemperatureResult; it supplies the battery and
     * temperature values to registerOrder.
     */
    private lateinit var scanRecordResult       : SensorData
    /**
     * Built in registerOrder. On success it is updated with the commit state and order ID, then
     * read by buildOrderRecord and passed to the success screen.
     */
    private lateinit var registerOrderParam     : ColdChainParamRegisterOrderBean
    /**
     * Filled by loadProfiles whenever the count of returned profiles is not one, and then handed
     * to the goods-type picker.
     */
    private lateinit var profiles               : ArrayList<ColdChainProfileBean>

    /**
     * Used with flatMapSingle to read one characteristic from the open connection as raw bytes.
     */
    private object ModelNumberReader : Function<RxBleConnection, SingleSource<ByteArray>> {
        override fun apply(rxBleConnection: RxBleConnection): SingleSource<ByteArray> {
            // connectDevice turns these bytes into bleDeviceModel.
            return rxBleConnection.readCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))
        }
    }
    private object SoftwareRevisionReader : Function<RxBleConnection, SingleSource<ByteArray>> {
        override fun apply(rxBleConnection: RxBleConnection): SingleSource<ByteArray> {
            // connectDevice turns these bytes into bleDeviceVersion.
            return  rxBleConnection.readCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_sender)

        // Views and listeners are wired before permissions are requested; if the user denies, the
        // activity is closed from the tip dialog.
        initViews()

        requestRuntimePermissions()
    }

    // 连接设备
    private fun connectDevice() {
        // This loading indicator is dismissed by registerOrder's callbacks or by this chain's
        // error handler, not by this chain's success path.
        showBleLoading()
        rxBleDevice = IoTApplication.rxBleClient.getBleDevice(AppUtils.normalizeMac(mmcId))
        // Watches the link only so that it can stop watching once the link reports DISCONNECTED.
        stateDisposable = rxBleDevice.observeConnectionStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { state ->
                if(state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    stateDisposable.dispose()
                }
            }
        // The steps run strictly in order: store the connection, read the software revision, read
        // the model number, then write the header packet. A failure at any step skips the
        // remaining steps and goes to the error handler.
        connectDisposable = rxBleDevice.establishConnection(false)
            .subscribeOn(Schedulers.io())
            .map { rc -> rxBleConnection = rc; rc }
            .flatMapSingle(SoftwareRevisionReader)
            .map { byteArray ->
                bleDeviceVersion = String(byteArray)
                // Passes the stored connection on, because the read step emitted bytes rather than
                // the connection.
                rxBleConnection
            }
            .flatMapSingle(ModelNumberReader)
            .map { byteArray ->
                bleDeviceModel = String(byteArray)
                rxBleConnection
            }
            .flatMapSingle { rc ->
                val characteristicId = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
                // The profile's record_interval is doubled before the header is built; for
                // example, an interval of 300 is passed as 600.
                val value = DataUtils.buildPacketHeader((profileData.record_interval * 2).toInt())
                rc.writeCharacteristic(characteristicId, value)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Registration starts only after the write has succeeded. Disposing the connection
                // subscription afterwards closes the BLE link while the server request continues
                // on its own.
                registerOrder()
                connectDisposable.dispose()
            }, {
                // The loading is dismissed here because registerOrder, which would otherwise
                // dismiss it, never runs after a failure.
                dismissLoading()
                handleError(it.message)
            })
        addDisposable(connectDisposable)
        addDisposable(stateDisposable)
    }
    private fun createTimestampId():String{
        // Formats the current time to the second in the default time zone as a 14-digit ID, so two
        // calls within the same second return the same ID.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        return simpleDateFormat.format(Date(System.currentTimeMillis()))
    }


    // 请求权限
    private fun requestRuntimePermissions() {
        val rxPermissions = RxPermissions(this)
        // RxPermissions emits true only when every listed permission is granted. On success,
        // location tracking starts; on any denial, a tip is shown and confirming it finishes the
        // activity.
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                if(it) {
                    ConditionalLog.log("权限都已通过")
                    IoTApplication.locationClient?.startLocation()
                }else{
                    showTips(resources.getString(R.string.str_permission_agree), "") {
                        finish()
                    }
                }
            }
    }
    // 初始化界面
    private fun initViews() {
        // Every clickable view routes to onClick. Both edit fields get text watchers, and the
        // courier field also gets the editor-action and focus listeners.
        findViewById<TextView>(R.id.tv_title_bar_center).text = resources.getString(R.string.consignor)
        findViewById<ImageView>(R.id.iv_title_bar_end).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_scan_mmc).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mmc_arrow).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_scan_courier).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_courier_arrow).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_goods_temp_range).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_goods_type).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_receiver).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_receiver_company).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_receiver_contacts).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_receiver_phone).setOnClickListener(this)
        findViewById<Button>(R.id.bt_order).setOnClickListener(this)
        findViewById<Button>(R.id.btn_create_number).setOnClickListener(this)
        findViewById<EditText>(R.id.et_mmc_id).addTextChangedListener(mmcTextWatcher)
        findViewById<EditText>(R.id.et_courier_id).addTextChangedListener(courierTextWatcher)
        findViewById<EditText>(R.id.et_courier_id).setOnEditorActionListener(courierEditorActionListener)
        findViewById<EditText>(R.id.et_courier_id).onFocusChangeListener=courierFocusListener
    }

    private fun handleTemperatureResult(result: ActivityResult) {
        // Runs when the config screen launched by queryDeviceOrder returns OK. The reading comes
        // from ScanRecordHolder.scanRecordToResult, not from the result intent. Setting
        // tv_now_temp fulfils one of the submit conditions.
        if(result.resultCode == RESULT_OK) {
            scanRecordResult = ScanRecordHolder.scanRecordToResult
            findViewById<TextView>(R.id.tv_now_temp).text = AppUtils.formatTemperature(this,
                IoTApplication.getUser(this).temperature_unit, scanRecordResult.temperature)
            findViewById<ImageView>(R.id.iv_scan_mmc).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_mmc_arrow).visibility = View.VISIBLE
            updateSubmitState()
            dismissLoading()
        }
    }
    private fun handleGoodsTypeResult(result: ActivityResult) {
        if(result.resultCode == RESULT_OK) {
            // The picker must return the chosen profile as the currProfile parcelable; if that
            // extra is missing, the !! throws.
            profileData = result.data?.extras?.getParcelable<ColdChainProfileBean>("currProfile")!!
            findViewById<TextView>(R.id.tv_goods_type).text = profileData.delivery_of_goods
            // A temperature_unit of 1 uses the unit_f resource with Fahrenheit formatting; any
            // other value uses unit_c with Celsius formatting. The resource receives a single
            // argument of the form low~high.
            if(IoTApplication.getUser(this).temperature_unit==1) {
                findViewById<TextView>(R.id.tv_goods_temp_range).text =
                    resources.getString(R.string.unit_f, AppUtils.formatFahrenheit(profileData.low_temperature_f) +
                            "~" + AppUtils.formatFahrenheit(profileData.high_temperature_f))
            }else{
                findViewById<TextView>(R.id.tv_goods_temp_range).text =
                    resources.getString(R.string.unit_c, AppUtils.formatCelsius(profileData.low_temperature_f) +
                            "~" + AppUtils.formatCelsius(profileData.high_temperature_f))
            }
            updateSubmitState()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the request codes started by openQrScanner (2 and 3, with the text in
        // extra_scan_result) and by openModifyInfo (50 to 55, with the text in content). Results
        // other than OK are ignored.
        if(resultCode == RESULT_OK) {
            when(requestCode) {
                2 -> {
                    // Trimming with it <= ' ' strips spaces and control characters from both ends.
                    // Valid text fires mmcTextWatcher, which locks the field and queries the
                    // server; invalid text only shows a toast.
                    val value = data!!.getStringExtra("extra_scan_result")!!.trim { it <= ' ' }
                    if(AppUtils.isValidDeviceId(value)) {
                        findViewById<EditText>(R.id.et_mmc_id).setText(value)
                    }else{
                        ToastUtil.show(R.string.wrong_device_id)
                    }
                }

                3 -> {
                    val value = data!!.getStringExtra("extra_scan_result")
                    // setText updates courierId through courierTextWatcher before DONE is fired,
                    // so the editor listener locks the field whenever the text is not empty.
                    findViewById<EditText>(R.id.et_courier_id).setText(value!!.trim { it <= ' ' })
                    findViewById<EditText>(R.id.et_courier_id).onEditorAction(EditorInfo.IME_ACTION_DONE)
                }

                50 -> { // MMC ID
                    // Takes the same path as code 2, but the text comes from the edit screen.
                    val value = data!!.getStringExtra("content")!!.trim { it <= ' ' }
                    if(AppUtils.isValidDeviceId(value)) {
                        findViewById<EditText>(R.id.et_mmc_id).setText(value)
                    }else{
                        ToastUtil.show(R.string.wrong_device_id)
                    }
                }

                51 -> { // 邮寄单号
                    val value = data!!.getStringExtra("content")
                    // Takes the same path as code 3, so the edited number also locks the field.
                    findViewById<EditText>(R.id.et_courier_id).setText(value!!.trim { it <= ' ' })
                    findViewById<EditText>(R.id.et_courier_id).onEditorAction(EditorInfo.IME_ACTION_DONE)
                }

                // Codes 52 to 55 only fill the receiver text views, which registerOrder reads at
                // submit time.
                52 -> { // 收件单位
                    val value = data!!.getStringExtra("content")
                    findViewById<TextView>(R.id.tv_receiver).text = value!!.trim { it <= ' ' }
                }

                53 -> { // 收件人
                    val value = data!!.getStringExtra("content")
                    findViewById<TextView>(R.id.tv_receiver_contacts).text = value!!.trim { it <= ' ' }
                }

                54 -> { // 收件地址
                    val value = data!!.getStringExtra("content")
                    findViewById<TextView>(R.id.tv_receiver_company).text = value!!.trim { it <= ' ' }
                }

                55 -> { // 收件电话
                    val value = data!!.getStringExtra("content")
                    findViewById<TextView>(R.id.tv_receiver_phone).text = value!!.trim { it <= ' ' }
                }
            }
        }
    }

    private fun registerOrder() {
        // Reads the receiver views and the BLE values gathered in connectDevice, so it must run
        // only after that chain's write step has succeeded.
        registerOrderParam = ColdChainParamRegisterOrderBean(mmcId, courierId,
            scanRecordResult.battery, findViewById<TextView>(R.id.tv_receiver).text.toString(),
            findViewById<TextView>(R.id.tv_receiver_company).text.toString(),
            scanRecordResult.temperature, findViewById<TextView>(R.id.tv_receiver_contacts).text.toString(),
            findViewById<TextView>(R.id.tv_receiver_phone).text.toString(),
            DataUtils.formatMillis(System.currentTimeMillis() - IoTApplication.getTimezoneOffset()),
            profileData.profile_id,  profileData.version, profileData.content.toString(),
            profileData.delivery_of_goods, profileData.delivery_of_goods,
            profileData.record_interval, IoTApplication.getLocation(), bleDeviceVersion, bleDeviceModel,
            profileData.high_temperature_f, profileData.low_temperature_f)
        addDisposable(ApiClient.api.registerOrder(registerOrderParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                // Result 0 saves the order and resets the form. Result 1 shows the repeat-order
                // tip. Any other code goes to handleError as the code plus the message.
                when (it.result) {
                    0 -> { // 成功
                        // commit_state and order_id are set before buildOrderRecord, so both the
                        // stored record and the extra for the success screen carry them.
                        registerOrderParam.commit_state = 1
                        registerOrderParam.order_id = it.order_id.toString()
                        buildOrderRecord()
                        // Clearing fires both text watchers, which clear the temperature and show
                        // the history panel again.
                        clearInputs()
                        startActivity(Intent(this, ColdChainSendResultSuccessActivity::class.java)
                            .putExtra("order", registerOrderParam))
                    }
                    1 -> {
                        this.showTips(resources.getString(R.string.title_repeat_order),
                            resources.getString(R.string.msg_repeat_order))
                    }
                    else -> { handleError(it.result.toString() + " + "+ it.message) }
                }
                // Closes the loading indicator opened in connectDevice, whatever the result code.
                dismissLoading()
                },
                {dismissLoading(); handleError(it.message)})
        )
    }

    /**
     * Leaves the receiver fields untouched, so they carry over to the next order.
     */
    private fun clearInputs() {
        findViewById<EditText>(R.id.et_mmc_id).text.clear()
        findViewById<EditText>(R.id.et_mmc_id).isEnabled = true

        findViewById<EditText>(R.id.et_courier_id).text.clear()
        findViewById<EditText>(R.id.et_courier_id).isEnabled = true

        findViewById<TextView>(R.id.tv_goods_type).text = ""

        findViewById<TextView>(R.id.tv_goods_temp_range).text = ""

        findViewById<TextView>(R.id.tv_now_temp).text = ""

        findViewById<ImageView>(R.id.iv_mmc_arrow).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_scan_mmc).visibility = View.VISIBLE
    }
    private fun buildOrderRecord() {
        val order = ModuleOrder()
        // Copies each field of registerOrderParam into a ModuleOrder by name; only start_time is
        // converted back from text into a Date.
        registerOrderParam.run {
            order.battery_level = this.battery_level
            order.send_coordinate = this.send_coordinate
            order.order_id = this.order_id
            // Reverses the subtraction done in registerOrder, so the stored date is on the local
            // clock again (to the second, as far as formatMillis keeps).
            order.start_time = Date((DataUtils.parseDateToMillis(this.start_time)+ IoTApplication.getTimezoneOffset()))
            order.operate = this.operate
            order.number = this.number
            order.mac = this.mac
            order.low_temp = this.low_temp
            order.high_temp = this.high_temp
            order.commit_state = this.commit_state
            order.conn_temp = this.conn_temp
            order.good_type = this.good_type
            order.delayed = this.delayed
            order.record_interval = this.record_interval
            order.model_num = this.model_num
            order.software_ver = this.software_ver
            order.client_id = this.client_id
            order.company_address = this.company_address
            order.contact_id = this.contact_id
            order.contact_number = this.contact_number
            order.version = this.version
            order.content = this.content
        }
        // The record is written to the local database only after the server has accepted the
        // order.
        DatabaseManager.getInstance(this).insertOrder(order)
    }

    private fun updateSubmitState() {
        // The submit button needs a goods type, a current temperature, a courier number and a
        // valid mmcId. Each handler that changes one of these calls this method afterwards.
        findViewById<Button>(R.id.bt_order).isEnabled =
            findViewById<TextView>(R.id.tv_goods_type).text.toString().isNotEmpty()
                    && findViewById<TextView>(R.id.tv_now_temp).text.toString().isNotEmpty()
                    && findViewById<EditText>(R.id.et_courier_id).text.toString().isNotEmpty()
                    && AppUtils.isValidDeviceId(mmcId)
    }

    private fun openGoodsTypePicker() {
        // The picker's result returns through goodsTypeLauncher to handleGoodsTypeResult.
        goodsTypeLauncher.launch(Intent(this, ColdChainSelectGoodsTypeActivity::class.java)
            .putParcelableArrayListExtra("profiles", profiles))
    }

    private fun queryDeviceOrder() {
        // Asks the server about the device before any reading is taken.
        showBleLoading()
        addDisposable(ApiClient.api.getOrderByMac(ColdChainParamGetOrderByMacBean(mmcId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                dismissLoading()
                // Result 0 means the server returned orders for this device: the first entry's
                // start time is shown, and dismissing the dialog resets the device input. Result 4
                // opens the config screen. Any other code goes to handleError.
                when (it.result) {
                    0 -> { // 成功
                        val lastRecord = it.orders[0]
                        val lastRecordTime = DataUtils.parseDateToMillis(lastRecord.start_time)
                        // The timezone offset is added here, which reverses the subtraction made
                        // in registerOrder.
                        val lastRecordTimeStr = DataUtils.formatMillis(lastRecordTime + IoTApplication.getTimezoneOffset())

                        showTips(resources.getString(R.string.device_in_transit_title),
                            resources.getString(R.string.device_in_transit, lastRecordTimeStr)) {
                            findViewById<TextView>(R.id.tv_now_temp).text = ""
                            findViewById<EditText>(R.id.et_mmc_id).text.clear()
                            findViewById<EditText>(R.id.et_mmc_id).isEnabled = true
                            findViewById<ImageView>(R.id.iv_mmc_arrow).visibility = View.GONE
                            findViewById<ImageView>(R.id.iv_scan_mmc).visibility = View.VISIBLE
                        }
                    }
                    4 -> { sendConfigLauncher.launch(Intent(this, ColdChainSendConfigActivity::class.java).putExtra("mmcID", mmcId)) }
                    else -> { handleError(it.result.toString()+"+"+it.message) }
                }
                },
                {dismissLoading(); handleError(it.message)})
        )
    }

    private fun openModifyInfo(content: String, modifyType: Int) {
        // The request code equals modifyType and is also sent as the modify_type extra, so
        // onActivityResult branches on the same number.
        startActivityForResult(Intent(this, ModifyInfoActivity::class.java).putExtra("content", content)
            .putExtra("modify_type", modifyType), modifyType)
    }
    private fun openQrScanner(scanType: Int) {
        val intent = Intent(this, QRScannerActivity::class.java)

        // Request code 2 sends scan_type 0 and request code 3 sends scan_type 1. Any other value
        // sends no scan_type, but its request code is still used.
        when(scanType) {
            2 -> { intent.putExtra("scan_type", 0) }
            3 -> { intent.putExtra("scan_type", 1) }
        }
        startActivityForResult(intent, scanType)
    }

    @SuppressLint("CheckResult")
    private fun loadProfiles(){
        showBleLoading(resources.getString(R.string.data_loading))
        val disposable = ApiClient.api.getDeviceProfiles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {         // 成功会接收到 result~
                dismissLoading()
                // This endpoint signals success with 200, unlike the 0 checked for getOrderByMac
                // and registerOrder.
                if(it.result == 200) {
                    val allProfiles = it.data
                    // 筛选版本
                    val v1Profiles = arrayListOf<ColdChainProfileBean>()
                    // For version 1 profiles, each trigger of type 0 sets low from temp1 and high
                    // from temp2; if there are several such triggers, the last one wins. The beans
                    // are the same objects held in it.data, so the change is visible there too.
                    allProfiles.forEach { p -> if(p.version ==1) v1Profiles.add(p) }
                    v1Profiles.forEach { p ->
                        p.content.triggers.filter { t->t.type==0 }.forEach { t ->
                            p.low_temperature_f = t.temp1
                            p.high_temperature_f = t.temp2
                        }
                    }
                    // Exactly one profile is applied directly without the picker; zero or several
                    // profiles open the picker with the whole list.
                    if(it.data.size == 1) {
                        profileData = it.data[0]
                        findViewById<TextView>(R.id.tv_goods_type).text = profileData.delivery_of_goods
                        if(IoTApplication.getUser(this).temperature_unit==1) {       //摄氏度/华氏度显示
                            findViewById<TextView>(R.id.tv_goods_temp_range).text =
                                    resources.getString(R.string.unit_f, AppUtils.formatFahrenheit(profileData.low_temperature_f) + "~" + AppUtils.formatFahrenheit(profileData.high_temperature_f))
                        }else{
                            findViewById<TextView>(R.id.tv_goods_temp_range).text =
                                    resources.getString(R.string.unit_c, AppUtils.formatCelsius(profileData.low_temperature_f) + "~" + AppUtils.formatCelsius(profileData.high_temperature_f))
                        }

                        updateSubmitState()
                    }else{
                        profiles = ArrayList(it.data)
                        openGoodsTypePicker()
                    }
                }else{
                    handleError(it.result.toString() + "+" + it.message)
                }
            }, {
                dismissLoading()
                handleError(it.message)

            })

        addDisposable(disposable)
    }


    /**
     * Both goods-type views reload the profiles from the server on every click.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.bt_order -> {
                // bt_order is enabled only by updateSubmitState, so profileData and
                // scanRecordResult have been set by the time this runs.
                connectDevice()
            }

            R.id.tv_goods_temp_range -> {
                loadProfiles()
            }

            R.id.tv_goods_type -> {
                loadProfiles()
            }

            R.id.iv_title_bar_end -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            R.id.iv_scan_mmc -> {
                openQrScanner(2)
            }

            R.id.iv_mmc_arrow -> {
                // The arrow icons open the edit screen with the current text; the request code
                // chooses the branch taken in onActivityResult.
                openModifyInfo(findViewById<EditText>(R.id.et_mmc_id).text.toString(), 50)
            }

            R.id.iv_scan_courier -> {
                openQrScanner(3)
            }

            R.id.iv_courier_arrow -> {
                openModifyInfo(findViewById<EditText>(R.id.et_courier_id).text.toString(), 51)
            }

            R.id.tv_receiver -> {
                openModifyInfo(findViewById<TextView>(R.id.tv_receiver).text.toString(), 52)
            }

            R.id.tv_receiver_company -> {
                openModifyInfo(findViewById<TextView>(R.id.tv_receiver_company).text.toString(), 54)
            }

            R.id.tv_receiver_contacts -> {
                openModifyInfo(findViewById<TextView>(R.id.tv_receiver_contacts).text.toString(), 53)
            }

            R.id.tv_receiver_phone -> {
                openModifyInfo(findViewById<TextView>(R.id.tv_receiver_phone).text.toString(), 55)
            }

            R.id.btn_create_number->{
                // The generated ID goes through the same setText and DONE path as a scanned
                // courier number.
                courierId=createTimestampId()
                findViewById<EditText>(R.id.et_courier_id).setText(courierId)
                findViewById<EditText>(R.id.et_courier_id).onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
        }
    }
}
