/*
 * Lets a consignee find a cold-chain order in one of two ways. The first is a device id, typed or
 * scanned into the MMC field. The second is a courier number, typed and confirmed with the Done
 * key, or scanned. The text watchers on the two fields are the entry points: a valid device id
 * starts queryOrderByMac at once, while the courier number is only stored until the editor's Done
 * action runs queryOrderByNumber. Both queries share one response path that ends in
 * handleQueryResult, which opens a detail screen and then resets both fields along with the stored
 * mmcId and number. Scans come back through onActivityResult and are written into the fields, so
 * they pass through the same watchers.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.tbruyelle.rxpermissions3.RxPermissions
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.activity.QRScannerActivity
import com.galnenor.iot.lilly.activity.SettingsActivity
import com.galnenor.iot.lilly.api.ApiClient
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByMacBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByNumberBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultGetOrderBean
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.pro2.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ColdChainReceiverActivity : ColdChainBaseActivity(), View.OnClickListener {

    /**
     * Each code serves both as the startActivityForResult request code and as the selector for the
     * scan_type extra (0 for MMC, 1 for courier), so onActivityResult can send the scan result to
     * the matching field.
     */
    companion object {
        private const val REQUEST_SCAN_MMC = 0x2
        private const val REQUEST_SCAN_NUMBER = 0x3
    }

    /**
     * Only mmcIdWatcher and clearInputs assign this. It stays empty until a valid id is entered,
     * e.g. when the order is looked up by courier number alone.
     */
    private var mmcId: String = ""
    /**
     * Mirrors the courier field on every edit via courierIdWatcher. The Done action only queries
     * when it is non-empty, and queryOrderByNumber relies on that check when it unwraps it.
     */
    private var number: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_receiver)
        initViews()
        requestRuntimePermissions()
    }

    /**
     * Asks for camera, location and storage in one request. The callback gets true only if all
     * were granted, and then location tracking starts. Otherwise a tip is shown, and the screen
     * closes when the tip is dismissed.
     */
    private fun requestRuntimePermissions() {
        RxPermissions(this).request(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe { granted ->
            if (granted) {
                ConditionalLog.log("权限都已通过")
                IoTApplication.locationClient?.startLocation()
            } else {
                showTips(resources.getString(R.string.str_permission_agree), "") { finish() }
            }
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title_bar_center).text = resources.getString(R.string.consignee)
        findViewById<View>(R.id.iv_scan_mmc).setOnClickListener(this)
        findViewById<View>(R.id.iv_scan_courier).setOnClickListener(this)
        findViewById<View>(R.id.iv_title_bar_end).setOnClickListener(this)
        // The MMC watcher queries on its own. The courier field needs both a watcher to store the
        // text and an editor listener to trigger the lookup.
        findViewById<EditText>(R.id.et_mmc_id).addTextChangedListener(mmcIdWatcher)
        findViewById<EditText>(R.id.et_courier_id).addTextChangedListener(courierIdWatcher)
        findViewById<EditText>(R.id.et_courier_id).setOnEditorActionListener(editorActionListener)
    }

    private fun startScanner(type: Int) {
        val intent = Intent(this, QRScannerActivity::class.java)
        when (type) {
            REQUEST_SCAN_MMC -> {
                intent.putExtra("scan_type", 0)
            }
            REQUEST_SCAN_NUMBER -> {
                intent.putExtra("scan_type", 1)
            }
        }
        startActivityForResult(intent, type)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_title_bar_end -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.iv_scan_mmc -> startScanner(REQUEST_SCAN_MMC)
            R.id.iv_scan_courier -> startScanner(REQUEST_SCAN_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN_MMC) {
            val edt =
                findViewById<EditText>(R.id.et_mmc_id)
            // Surrounding spaces and control characters are trimmed before validation. An invalid
            // id only shows a toast and leaves the field as it was.
            val result = data!!.getStringExtra("extra_scan_result")!!.trim { it <= ' ' }
            if (AppUtils.isValidDeviceId(result)) {
                edt.setText(result)
            } else {
                ToastUtil.show(R.string.wrong_device_id)
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCAN_NUMBER) {
            val edt = findViewById<EditText>(R.id.et_courier_id)
            val result = data!!.getStringExtra("extra_scan_result")!!.trim { it <= ' ' }
            // setText runs courierIdWatcher, which stores the scanned value in number. The
            // synthetic Done action then reaches editorActionListener, so a scan triggers the
            // lookup just as pressing Done would.
            edt.setText(result)
            findViewById<EditText>(R.id.et_courier_id).onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
    }

    /**
     * Clearing the fields fires both watchers with empty text. The MMC watcher rejects it as an
     * invalid id, so no new query starts, and number becomes an empty string again.
     */
    private fun clearInputs() {
        this.mmcId = ""
        this.number = ""

        // clear view text
        val etNumber =
            findViewById<EditText>(R.id.et_courier_id)
        etNumber.text.clear()

        val etMmc =
            findViewById<EditText>(R.id.et_mmc_id)
        etMmc.text.clear()
    }

    private fun queryOrderByNumber() {
        showBleLoading()
        // The network call runs on the IO scheduler and the result is handled on the main thread,
        // where the loading dialog is dismissed before any branch runs.
        val disposable = ApiClient.api.getOrderByNumber(ColdChainParamGetOrderByNumberBean(number!!))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { baseBean ->
                    dismissLoading()
                    when {
                        baseBean.result == 0 -> {
                            handleQueryResult(baseBean)
                        }
                        // Result code 4 still carries a usable response. The user can continue to
                        // handleQueryResult, or cancel, which just resets the inputs.
                        baseBean.result == 4 -> {
                            showConfirm(resources.getString(R.string.title_sender_not_set), resources.getString(R.string.msg_sender_not_set), {
                                handleQueryResult(baseBean)
                            }, {
                                clearInputs()
                            })
                        }
                        else -> {
                            // Other codes are reported as the code and message joined together,
                            // e.g. result 7 with message "x" gives "7 + x".
                            handleError(baseBean.result.toString() + " + " + baseBean.message)
                        }
                    }
                },
                { e ->
                    dismissLoading()
                    handleError(e.message)
                }
            )
        // Registered with the base class so it is disposed together with the screen's other
        // subscriptions.
        addDisposable(disposable)
    }

    private fun queryOrderByMac() {
        showBleLoading()
        // Same response handling as queryOrderByNumber, but keyed by the mmcId stored by
        // mmcIdWatcher.
        val disposable = ApiClient.api.getOrderByMac(ColdChainParamGetOrderByMacBean(mmcId))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { baseBean ->
                    dismissLoading()
                    when {
                        baseBean.result == 0 -> {
                            handleQueryResult(baseBean)
                        }
                        baseBean.result == 4 -> {
                            showConfirm(resources.getString(R.string.title_sender_not_set), resources.getString(R.string.msg_sender_not_set), {
                                handleQueryResult(baseBean)
                            }, {
                                clearInputs()
                            })
                        }
                        else -> {
                            handleError(baseBean.result.toString() + " + " + baseBean.message)
                        }
                    }
                },
                { e ->
                    dismissLoading()
                    handleError(e.message)
                }
            )
        addDisposable(disposable)
    }

    /**
     * With result 0 and at least one order, the detail screen receives only the first order; with
     * result 0 and no orders, nothing opens. Result 4 opens the not-sent screen keyed by device
     * id. That screen is skipped when the lookup was by courier number, since mmcId is then empty.
     */
    private fun handleQueryResult(result: ColdChainResultGetOrderBean) {
        when {
            result.result == 0 && result.orders.size == 1 -> {
                startActivity(Intent(this, ColdChainReceiverDetailActivity::class.java).putExtra("order", result.orders[0]))
            }
            result.result == 0 && result.orders.size > 1 -> {
                startActivity(Intent(this, ColdChainReceiverDetailActivity::class.java).putExtra("order", result.orders[0]))
            }
            result.result == 4 -> {
                if (mmcId.isNotEmpty()) {
                    startActivity(Intent(this, ColdChainReceiverDetailNotSendActivity::class.java).putExtra("mac", mmcId))
                }
            }
        }
        // Inputs are reset in every case, so returning to this screen starts with empty fields.
        clearInputs()
    }

    private val mmcIdWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Every keystroke reaches here, so partial ids are ignored until the text forms a
            // valid device id. Each valid text triggers one query.
            if (!AppUtils.isValidDeviceId(s.toString())) {
                return
            }
            mmcId = s.toString()
            queryOrderByMac()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private val courierIdWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            number = s.toString()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(number)) {
                queryOrderByNumber()
            }
            // Returning true consumes every editor action, whether it is Done or not.
            return true
        }
    }
}
