/*
 * Runs the receiving side of one cold-chain order. The screen shows the order passed in the intent
 * and scans for the logger whose address matches it. On request, it connects to the logger, reads
 * its identity and record range, and streams the records for the chosen start-to-end window. When
 * the last requested record arrives, the records are saved locally and summarised into a report.
 * They are then uploaded in chunks, after which the order is updated on the server and saved
 * locally. Each step starts the next from its success callback, so fields filled early (scan
 * result, model, version, records, report) are set before later steps read them.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.galnenor.iot.pro2.R
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.activity.SetTimeActivity
import com.galnenor.iot.lilly.api.ApiClient
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamPostTempsBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamUpdateOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainReportBean
import com.galnenor.iot.lilly.coldchain.bean.Order
import com.galnenor.iot.lilly.coldchain.bean.Temperature
import com.galnenor.iot.lilly.data_module.ModuleOrder
import com.galnenor.iot.lilly.data_module.ModuleTemperature
import com.galnenor.iot.lilly.database.DatabaseManager
import com.galnenor.iot.lilly.report.ColdChainReportBuilder
import com.galnenor.iot.lilly.service.TemperatureRangeCodec
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.model.SensorData
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.security.InvalidParameterException
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * One screen for one order; it handles its own clicks and the result of the time picker it opens
 * for the end time.
 */
class ColdChainReceiverDetailActivity : ColdChainBaseActivity(), View.OnClickListener {
    /**
     * Window bounds are in epoch seconds, shifted by the timezone offset when taken from the
     * order. connectDevice stops with a toast unless startTime is strictly below endTime, so equal
     * values are rejected too.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * These are kept in fields so callbacks can dispose their own subscription: the scan after its
     * first readable advertisement, the state watcher after a disconnect, and the connection after
     * the last record or an error.
     */
    private lateinit var scanDisposable: Disposable
    private lateinit var disposableState: Disposable
    private lateinit var disposableConnect: Disposable
    private lateinit var rxBleDevice: RxBleDevice
    private lateinit var mConnection: RxBleConnection
    private lateinit var orderBean: Order
    /**
     * Filled by startScan. Its interval, battery and temperature are read by the connection,
     * report and upload steps, so none of them may run before a scan result arrives.
     */
    private lateinit var scanRecordToResult: SensorData
    /**
     * Replaced by an empty list when notifications are set up, then appended per notification, and
     * later saved, reported and uploaded.
     */
    private lateinit var temperatures: ArrayList<ModuleTemperature>
    private lateinit var bleDeviceVersion: String
    private lateinit var bleDeviceModel: String
    private lateinit var reportBean: ColdChainReportBean
    /**
     * Computed inside the connection chain. Its startSeq and endSeq drive the request written to
     * the device, the progress bar and the completion check.
     */
    private lateinit var indexByTimeNew: TemperatureRangeCodec.SeqRange

    /**
     * Runs the whole device exchange as one Rx chain, each step starting after the previous one
     * succeeds: connect, read 2a28 and 2a24 (the standard Device Information software revision and
     * model number), request an MTU, write the negotiated MTU, read the record range, write the
     * requested range, then subscribe to notifications. Any failure along the chain reaches the
     * single error consumer at the end.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)private fun connectDevice(){ConditionalLog.log("connectDevice")
        if(startTime>=endTime){ToastUtil.show(R.string.toast_wrong_start_end_time)
            return}
        showBleLoading()
        findViewById<Button>(R.id.btn_connect).isEnabled=false
        findViewById<LinearLayout>(R.id.ll_tv_upload_layout).visibility=View.VISIBLE
        findViewById<TextView>(R.id.tv_abnormal_status).text=resources.getString(R.string.str_doing)
        // The order's MAC goes through DataUtils.formatMac, as in the scan filter, so both address
        // the same device.
        rxBleDevice=IoTApplication.rxBleClient.getBleDevice(DataUtils.formatMac(orderBean.mac))
        // Watches connection state for logging only and disposes itself once the device reports
        // DISCONNECTED.
        disposableState=rxBleDevice.observeConnectionStateChanges().observeOn(AndroidSchedulers.mainThread()).subscribe {newState->ConditionalLog.log("newState 已经建立连接$newState")
            if(newState==RxBleConnection.RxBleConnectionState.DISCONNECTED){disposableState.dispose()}}
        // establishConnection(false) connects directly rather than waiting to auto-connect.
        // mConnection is stored because later steps receive only the previous result and still
        // need the connection to issue operations.
        disposableConnect=rxBleDevice.establishConnection(false).subscribeOn(Schedulers.io()).flatMapSingle{rxBleConnection->mConnection=rxBleConnection
            ConditionalLog.log("mConnection 已经建立连接")
            rxBleConnection.readCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))}.flatMapSingle{byteArray->bleDeviceVersion=String(byteArray, Charsets.UTF_8)
            ConditionalLog.log("readCharacteristic bleDeviceVersion $bleDeviceVersion")
            mConnection.readCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))}.flatMapSingle{byteArray->bleDeviceModel=String(byteArray, Charsets.UTF_8)
            ConditionalLog.log("readCharacteristic bleDeviceModel $bleDeviceModel")
            // 247 is requested, but the next step receives the value actually negotiated, which
            // can be lower.
            mConnection.requestMtu(247)}.flatMapSingle{it->ConditionalLog.log("requestMtu requestMtu $it")
            // Sends the negotiated MTU to the device as bytes from DataUtils.toByteArray; the
            // write result is only logged.
            mConnection.writeCharacteristic(UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"),DataUtils.toByteArray(it))}.flatMapSingle{it->ConditionalLog.log("requestMtu requestMtu $it")
            // The first three values from decodeRange are passed in order to computeRange, along
            // with the window, the current time in seconds and interval*30.
            mConnection.readCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))}.flatMapSingle{byteArray->val indexAndCount=DataUtils.decodeRange(byteArray)
            ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[0]}")
            ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[1]}")
            ConditionalLog.log("readCharacteristic indexAndCount ${indexAndCount[2]}")
            // The same interval*30 value is given to decodeTemperatures below, so the range and
            // the decoding use one step size.
            indexByTimeNew=TemperatureRangeCodec.computeRange("","",0,false, startTime, endTime, System.currentTimeMillis()/1000,
                indexAndCount[0],indexAndCount[1],indexAndCount[2],scanRecordToResult.interval*30)
            // Start and end sequence are packed into one byte array, which is written to fff4 only
            // if the span check below passes.
            val indexByteValue=DataUtils.encodeTwoInts(indexByTimeNew.startSeq,indexByTimeNew.endSeq)
            ConditionalLog.log("readCharacteristic indexByteValue ${indexByTimeNew.startSeq}, ${indexByTimeNew.endSeq}")
            // A span of one or less counts as no data; for example, startSeq 500 and endSeq 501 is
            // rejected. The views are updated through runOnUiThread because this step runs off the
            // main thread, and the dialog's button finishes the activity. Single.error then ends
            // the chain in the error consumer, which disposes the connection and calls
            // handleError.
            if (indexByTimeNew.endSeq-indexByTimeNew.startSeq<=1){
                runOnUiThread(Runnable { findViewById<TextView>(R.id.tv_upload_status_all).setText(resources.getString(R.string.no_data_available))
                    showTips(resources.getString(R.string.order_receiving_failed), resources.getString(R.string.order_receiving_failed_please_try_again_later), View.OnClickListener { finish() })
                   })
                return@flatMapSingle Single.error<ByteArray>(InvalidParameterException("temp size too slow can't be 1"))
            }
            // After the fff4 write, QUICK_SETUP enables notifications on fff3. The emitted inner
            // observable is flattened, so each notification payload reaches the consumer.
            return@flatMapSingle mConnection.writeCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"),indexByteValue)}.flatMap{mConnection.setupNotification(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),NotificationSetupMode.QUICK_SETUP)}.flatMap{notificationObservable-> temperatures=ArrayList<ModuleTemperature>()
        // Payloads are handled on the main thread, so the list and the views are touched from one
        // thread.
        return@flatMap notificationObservable }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ByteArray> {
            // Each payload is decoded against the requested range. The indexEnd of the result
            // shows how far the stream has reached.
            val bleNotifyResultBean = TemperatureRangeCodec.decodeTemperatures(orderBean.mac, orderBean.number,it, indexByTimeNew, (scanRecordToResult.interval*30).toLong())
            ConditionalLog.log("bleNotifyResultBean index_start ${bleNotifyResultBean.indexStart}")
            ConditionalLog.log("bleNotifyResultBean index_end ${bleNotifyResultBean.indexEnd}")
            // Progress is the share of the range covered so far: startSeq 100, endSeq 300 and
            // indexEnd 200 give 100/200*100 = 50. The divisor is at least 2 because smaller spans
            // were rejected earlier.
            findViewById<ProgressBar>(R.id.pb_data_percent).progress= (((bleNotifyResultBean.indexEnd-indexByTimeNew.startSeq)/(indexByTimeNew.endSeq-indexByTimeNew.startSeq).toFloat())*100).toInt()
            temperatures.addAll(bleNotifyResultBean.temperatures)
            // all requested records have arrived
            if(bleNotifyResultBean.indexEnd
                >= indexByTimeNew.endSeq) {
                // Disposing stops further notifications. Records are then written to the database
                // before loadReport, which goes on to start the upload chain.
                disposableConnect.dispose()
                saveTemperaturesLocally()
                loadReport()
            }
            // Runs after every notification, not only the last one.
            dismissLoading()
        }, Consumer<Throwable> {
            // A failure at any step, including the span check, ends the connection and shows the
            // message.
            disposableConnect.dispose()
            dismissLoading()
            handleError(it.message)
        })
        // Registered with the base class so both subscriptions are released with the screen.
        addDisposable(disposableConnect)
        addDisposable(disposableState)}
    /**
     * Receives the picked time from SetTimeActivity as a Calendar in extra_value. Request code 422
     * sets the start time and 43 the end time, both in seconds and without the timezone shift that
     * initViews applies. Other codes, or results other than OK, leave the values unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){ when (requestCode) { 422,43 ->{
            val calendar=data!!.getSerializableExtra("extra_value") as Calendar
            val time = calendar.getTime()
            if (requestCode==422){startTime=time.time/1000
                findViewById<TextView>(R.id.tv_start_time).text=DataUtils.formatSeconds(startTime)
            }
            else { endTime=time.time/1000
                findViewById<TextView>(R.id.tv_end_time).text=DataUtils.formatSeconds(endTime) }}}}}
    /**
     * Tapping the end time text or its icon opens SetTimeActivity with code 43, seeded with the
     * current endTime. The picked value comes back through onActivityResult.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP) override fun onClick(v: View?) { when(v?.id) { R.id.tv_title_bar_left ->finish(); R.id.btn_connect ->connectDevice(); R.id.btn_chart ->
        startActivity(Intent(this, ColdChainReceiverChartActivity::class.java)); R.id.tv_end_time,R.id.iv_set_end_time ->{val intent = Intent(this, SetTimeActivity::class.java)
            intent.putExtra("extra_type", 43)
            val calendar=Calendar.getInstance()
            calendar.time= Date(endTime*1000)
            intent.putExtra("extra_value",calendar)
            startActivityForResult(intent, 43)}}}
    /**
     * The order parcelable under "order" is required; the !! throws if it is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_receiver_detail)
        orderBean = intent.getParcelableExtra("order")!!
        initViews()}
    private fun initViews(){findViewById<TextView>(R.id.tv_title_bar_left).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_title_bar_center).setText(R.string.receiver_info)
        findViewById<TextView>(R.id.tv_title_bar_left).setText(R.string.str_cancel)
        findViewById<TextView>(R.id.tv_goods_type).text=orderBean.good_type
        // A temperature_unit of 1 shows the limits in Fahrenheit; any other value shows Celsius.
        val moduleUser = IoTApplication.getUser(this)
        if(moduleUser.temperature_unit == 1){
            findViewById<TextView>(R.id.tv_temp_range).text=resources.getString(R.string.unit_f, AppUtils.formatFahrenheit(orderBean.low_temp) + "~" +
                    AppUtils.formatFahrenheit(orderBean.high_temp))
        }else{
            findViewById<TextView>(R.id.tv_temp_range).text=resources.getString(R.string.unit_c, AppUtils.formatCelsius(orderBean.low_temp) + "~" +
                    AppUtils.formatCelsius(orderBean.high_temp))
        }

        findViewById<TextView>(R.id.tv_mmc_id).text=orderBean.mac
        findViewById<TextView>(R.id.tv_courier_id).text=orderBean.number
        findViewById<TextView>(R.id.tv_receiver_small).text=orderBean.client_id
        findViewById<TextView>(R.id.tv_receiver_company_small).text=orderBean.company_address
        findViewById<TextView>(R.id.tv_receiver_contacts_small).text=orderBean.contact_id
        findViewById<TextView>(R.id.tv_receiver_phone_small).text=orderBean.contact_number
        // The timezone offset is divided by 1000 before being added to seconds, so it is in
        // milliseconds. uploadOrder subtracts it from milliseconds to undo the shift.
        startTime = DataUtils.parseDateToSeconds(orderBean.start_time)+IoTApplication.getTimezoneOffset()/1000
        findViewById<TextView>(R.id.tv_start_time).text=DataUtils.formatSeconds(startTime)
        // An empty end_time means the window is open: endTime becomes now, and the label shows the
        // "current" text instead of a date.
        if(orderBean.end_time.isNotEmpty()){endTime=DataUtils.parseDateToSeconds(orderBean.end_time)+IoTApplication.getTimezoneOffset()/1000
            findViewById<TextView>(R.id.tv_end_time).text=DataUtils.formatSeconds(endTime)
        }else{endTime=System.currentTimeMillis()/1000
            findViewById<TextView>(R.id.tv_end_time).text=resources.getString(R.string.time_cur)}
        findViewById<ImageView>(R.id.iv_set_end_time).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_set_end_time).setOnClickListener(this)
        findViewById<Button>(R.id.btn_connect).setOnClickListener(this)
        findViewById<Button>(R.id.btn_chart).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_end_time).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_set_end_time).setOnClickListener(this)
        // Scanning starts as soon as the views are set; a scan result is what can enable the
        // connect button.
        startScan()}
    /**
     * Called only after the server accepts the order update, so reportBean and the device fields
     * are set. The row is written with operate 2 and commit_state 1.
     */
    private fun saveOrderLocally(){val moduleOrder = ModuleOrder()
        moduleOrder.battery_level = scanRecordToResult.battery
        moduleOrder.send_coordinate = orderBean.send_coordinate
        moduleOrder.receive_coordinate = IoTApplication.getLocation()
        moduleOrder.order_id = orderBean.order_id.toString()
        moduleOrder.start_time = Date(startTime*1000)
        moduleOrder.end_time = Date(endTime*1000)
        moduleOrder.operate = 2
        moduleOrder.number = orderBean.number
        moduleOrder.mac = orderBean.mac
        moduleOrder.low_temp = orderBean.low_temp
        moduleOrder.high_temp = orderBean.high_temp
        moduleOrder.commit_state = 1
        moduleOrder.conn_temp = scanRecordToResult.temperature
        moduleOrder.good_type = orderBean.good_type
        moduleOrder.delayed = orderBean.delayed
        moduleOrder.record_interval = orderBean.record_interval
        moduleOrder.model_num = reportBean.deviceName
        moduleOrder.software_ver = reportBean.deviceVersion
        moduleOrder.client_id = orderBean.client_id
        moduleOrder.company_address = orderBean.company_address
        moduleOrder.contact_id = orderBean.contact_id
        moduleOrder.contact_number = orderBean.contact_number
        moduleOrder.version = orderBean.version
        moduleOrder.content = orderBean.content
        moduleOrder.dataSize = reportBean.tempsSize
        moduleOrder.setIs_abnormal(reportBean.isAbnormal)
        // An existing row found by existsRecord with 1, the mac and the number is updated;
        // otherwise a new row is inserted.
        if(DatabaseManager.getInstance(this).existsRecord(1,moduleOrder.mac,moduleOrder.number)){DatabaseManager.getInstance(this).updateFinishedOrder(moduleOrder)
        }else {DatabaseManager.getInstance(this).insertOrder(moduleOrder)}
    }
    /**
     * Stores the full record list under the order's mac and number. It runs after the last record
     * arrives and before the report is built.
     */
    private fun saveTemperaturesLocally(){val databaseManager= DatabaseManager.getInstance(this)
        databaseManager.insertTemperatures(temperatures,orderBean.mac,orderBean.number)
    }
    /**
     * The button is enabled only when the goods type and current temperature are shown, the mac
     * passes isValidDeviceId and the number is non-empty. The current temperature text is filled
     * by the scan, which ties connecting to a received scan result.
     */
    private fun updateConnectButtonState(){findViewById<Button>(R.id.btn_connect).isEnabled=findViewById<TextView>(R.id.tv_goods_type).text.toString().isNotEmpty()&&
            findViewById<TextView>(R.id.tv_now_temp).text.toString().isNotEmpty()&& AppUtils.isValidDeviceId(orderBean.mac)&&orderBean.number.isNotEmpty()}
    /**
     * Scans in low-latency mode for the order's address only. If no matching advertisement arrives
     * within 20 seconds, the timeout error goes to handleError.
     */
    private fun startScan(){showBleLoading()
        scanDisposable = IoTApplication.rxBleClient.scanBleDevices(ScanSettings.Builder() .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                ScanFilter.Builder().setDeviceAddress(DataUtils.formatMac(orderBean.mac)).build(),)
            .timeout(20, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({scanResultEvent->
                val parsed=DataUtils.parseSensorData(scanResultEvent.bleDevice.macAddress,scanResultEvent.scanRecord.bytes)
                // Advertisements that parseSensorData returns null for are skipped, and scanning
                // continues. The first readable one is stored and displayed, and it ends the scan.
                if (parsed!=null) {scanRecordToResult=parsed
                    findViewById<TextView>(R.id.tv_now_temp).text=AppUtils.formatTemperature(this, IoTApplication.getUser(this).temperature_unit, scanRecordToResult.temperature)
                    scanDisposable.dispose()
                    dismissLoading()
                    updateConnectButtonState()
                }
            },{
                // Timeouts and scan failures both arrive here and leave the connect button state
                // unchanged.
                handleError(it.message)
                dismissLoading()
            })
        addDisposable(scanDisposable)}
    /**
     * Converts each record to the upload form, subtracting the timezone offset in seconds from its
     * time, then posts the list in chunks of at most 5000. All chunks are sent at once. Each
     * success increments uploadedCount, and uploadOrder runs only when the count reaches
     * chunkCount, so any failed chunk blocks the order update.
     */
    private fun uploadTemperatures(){val uploadList= ArrayList<Temperature>()
        for (temperature in temperatures) {var time=DataUtils.formatSeconds(temperature.time-IoTApplication.getTimezoneOffset()/1000)
            uploadList.add(Temperature(temperature.seq_no, temperature.temperature, time))}
        // number of chunks uploaded successfully so far
        var uploadedCount=0
        // For 12001 records, 12001/5000 gives 2 with remainder 2001, so 3 chunks. Any size up to
        // 5000 gives 1 chunk, including an empty list, which posts one empty chunk.
        var chunkCount=1
        var singleUploadSize=5000
        if (temperatures.size>singleUploadSize){
            var chunks=temperatures.size/singleUploadSize
            var remainder=(temperatures.size%singleUploadSize)
            if (remainder>0){
                chunks=chunks+1
            }
            chunkCount=chunks
        }
        for (j in 0 until chunkCount){
            // The end index is clamped to the list size: with 12001 records, j = 2 covers 10000
            // until 12001.
            var chunk=uploadList.subList(j*singleUploadSize,if((j+1)*singleUploadSize>uploadList.size) uploadList.size else (j+1)*singleUploadSize)
            // Each post carries the chunk index j together with the order's mac and id.
            val disposable = ApiClient.api.postTemperatures(ColdChainParamPostTempsBean(orderBean.mac, orderBean.order_id.toString(),j,chunk))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({it->
                    if (it.result == 0){uploadedCount++
                        if (uploadedCount==chunkCount){
                        uploadOrder()
                        }
                    }else {handleError(it.message)}
                    // Called after every chunk response, success or not.
                    dismissLoading()
                    },{
                    handleError(it.message)
                    dismissLoading()
                })
            addDisposable(disposable)}}
    /**
     * The report is built off the main thread. The builder keeps its result, so coldChainReportBean
     * must be read after buildReport. Only onNext is emitted.
     */
    private fun loadReport(){Observable.create(ObservableOnSubscribe<ColdChainReportBean> {
        // Builds the report from the records, the order's limits and fields, the device identity,
        // 0.5f times the scan interval, the user's unit and the window.
        ColdChainReportBuilder.buildReport(temperatures,orderBean.version,orderBean.content,orderBean.high_temp,
        orderBean.low_temp,orderBean.record_interval,orderBean.mac,orderBean.order_id,orderBean.number,bleDeviceModel,bleDeviceVersion,
        0.5f*scanRecordToResult.interval,IoTApplication.getUser(this).temperature_unit,startTime,endTime,orderBean.traynumber)
        it.onNext(ColdChainReportBuilder.coldChainReportBean)
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
        reportBean=it
        // An abnormal report shows the out-of-range text in red, otherwise the in-range text in
        // green. MKT and average are shown in the user's unit.
        findViewById<TextView>(R.id.tv_abnormal_status).text=if(it.isAbnormal)resources.getText(R.string.out_of_temp)else resources.getText(R.string.no_out_of_temp)
        findViewById<TextView>(R.id.tv_abnormal_status).setTextColor(if(it.isAbnormal)resources.getColor(R.color.txt_red)else resources.getColor(R.color.txt_green))
        findViewById<TextView>(R.id.tv_mkt).text=AppUtils.formatTemperature(this,IoTApplication.getUser(this).temperature_unit,it.mkt)
        findViewById<TextView>(R.id.tv_average).text=AppUtils.formatTemperature(this,IoTApplication.getUser(this).temperature_unit,it.average)
        // The upload starts only after reportBean is assigned, because uploadOrder and
        // saveOrderLocally read it.
        uploadTemperatures()
        })}
    /**
     * Sends the order summary: report figures, the record count from temperatures.size, battery
     * and temperature from the scan, model and version from the connection, and the window
     * converted back to milliseconds minus the timezone offset.
     */
    private fun uploadOrder(){
        val updateOrderBean = ColdChainParamUpdateOrderBean(reportBean.isAbnormal,reportBean.abnormalTimes,scanRecordToResult.battery, orderBean.client_id,
            orderBean.company_address,scanRecordToResult.temperature, orderBean.contact_id, orderBean.contact_number, orderBean.content,
            temperatures.size,0, DataUtils.formatMillis(endTime*1000- IoTApplication.getTimezoneOffset()),
            orderBean.good_type,orderBean.high_temp,reportBean.highestTemp,if(reportBean.isAbnormal)1 else 0, orderBean.low_temp,reportBean.lowestTemp,
            orderBean.mac,bleDeviceModel, orderBean.number,
            2, orderBean.order_id.toString(),0,IoTApplication.getLocation(),
            scanRecordToResult.interval*0.5f,orderBean.send_coordinate,bleDeviceVersion,
            DataUtils.formatMillis(startTime*1000-IoTApplication.getTimezoneOffset()),2,orderBean.version)
        // Result 0 swaps the connect button for the chart button, shows the uploaded count and
        // saves the order locally. Any other result shows the server message.
        val disposable = ApiClient.api.updateOrder(updateOrderBean).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({if (it.result == 0) {
                findViewById<Button>(R.id.btn_chart).visibility=View.VISIBLE
                findViewById<Button>(R.id.btn_chart).isEnabled=true
                findViewById<Button>(R.id.btn_connect).visibility=View.GONE
                findViewById<TextView>(R.id.tv_upload_status_all).text=resources.getString(R.string.upload_ok_sum,temperatures.size)
                saveOrderLocally()} else {
                    handleError(it.message)}
                dismissLoading() },{ handleError(it.message)
                dismissLoading()})
        addDisposable(disposable)}
}
