/*
 * Base activity for cold-chain screens that owns three things shared by its subclasses: a
 * CompositeDisposable for Rx subscriptions, lazily created dialogs, and a mapping from error
 * message text to toast messages. Subclasses register subscriptions with addDisposable, and all of
 * them are cleared when the activity is destroyed. Each dialog is built on first use and kept in a
 * field, so later calls show the same instance again.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.view.View
import com.galnenor.iot.lilly.activity.BaseActivity
import com.galnenor.iot.lilly.util.ConditionalLog
import com.galnenor.iot.lilly.util.ToastUtil
import com.galnenor.iot.pro2.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import top.limuyang2.customldialog.LoadingDialog
import top.limuyang2.customldialog.MaterialMsgDialog

open class ColdChainBaseActivity : BaseActivity() {

    private var loadingDialog: LoadingDialog? = null
    private var tipsDialog: MaterialMsgDialog? = null
    private var confirmDialog: MaterialMsgDialog? = null

    private val disposables = CompositeDisposable()

    /**
     * clear() disposes every subscription added so far, so streams stop delivering to a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed()) {
            disposables.clear()
        }
    }

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun dismissLoading() {
        loadingDialog?.let {
            it.dismiss()
        }
    }

    /**
     * Unlike the other dialogs, a reused loading dialog gets the new message before it is shown
     * again.
     */
    protected fun showBleLoading(message: String = getString(R.string.bt_connecting)) {
        loadingDialog?.let {
            it.setLoadingText(message)
            it.show()
            return
        }

        val ld =  LoadingDialog.init(supportFragmentManager)
        ld.setLoadingText(message)
        // The isAdded check skips show() when the fragment is already attached to the fragment
        // manager.
        if (!ld.isAdded) {
            ld.show()
        }

        loadingDialog = ld

    }

    protected fun showConfirm(
        title: String,
        message: String,
        okQuickListener: View.OnClickListener?,
        cancelQuickListener: View.OnClickListener?) {

        // Once a dialog is cached, it is shown as first built: later title, message and listeners
        // are not applied.
        confirmDialog?.let {
            it.show()
            return
        }

        val dialog = MaterialMsgDialog.init(supportFragmentManager)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setPositiveButton(resources.getText(R.string.str_btn_sure), okQuickListener)
        dialog.setNegativeButton(resources.getText(R.string.str_btn_cancle), cancelQuickListener)
        dialog.show()

        confirmDialog = dialog
    }

    protected fun showTips(
            title: String,
            message: String,
            listener: View.OnClickListener? = null) {

        tipsDialog?.let {
            it.show()
            return
        }

        val dialog = MaterialMsgDialog.init(supportFragmentManager)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setPositiveButton(resources.getText(R.string.str_btn_sure), listener)
        dialog.show()

        tipsDialog = dialog
    }

    /**
     * The substrings are checked in order and the first match wins. For example, "Failed to
     * connect: timeout" shows error_no_connection, because that check comes before "timeout".
     */
    protected fun handleError(errorMessage: String?) {
        ConditionalLog.log("错误信息 : ---- $errorMessage")
        errorMessage?.let { msg ->
            if (msg.contains("with status 133 ")) { // error connect
                ToastUtil.show(R.string.bt_connect_time_out)
                return
            }
            if (msg.contains("Bluetooth disabled")) { // error bluetooth disabled
                ToastUtil.show(R.string.bt_ble_disable)
                return
            }
            if (msg.contains("Disconnected from MAC")) { // error bluetooth disabled
                ToastUtil.show(R.string.bt_ble_disable)
                return
            }
            if (msg.contains("and has been terminated.")) { // error scan time out
                ToastUtil.show(R.string.bt_scan_time_out)
                return
            }

            if (msg.contains("Failed to connect") || msg.contains("Unable to resolve host")) {
                ToastUtil.show(R.string.error_no_connection)
                return
            }
            if (msg.contains("timeout")) {
                ToastUtil.show(R.string.error_timeout)
                return
            }
            if (msg.contains("temp size too slow")) {
                ToastUtil.show(R.string.no_data_available)
                return
            }
            if (msg.contains("JsonReader")) {
                ToastUtil.show(R.string.error_parse)
                return
            }
        }

        // Reached when the message is null or matches none of the patterns; the raw text is shown.
        ToastUtil.showText(errorMessage)
    }
}
