/*
 * Shows a read-only summary of a submitted cold-chain order passed in as the "order" extra. It
 * covers start time, device, current temperature, tracking number, goods type and range, and
 * receiver details. The start time string is parsed to milliseconds, shifted by the app's timezone
 * offset, then formatted again. Temperatures follow the user's unit setting, where 1 means
 * Fahrenheit. Both back and continue simply finish.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.util.DataUtils
import com.galnenor.iot.pro2.R

class ColdChainSendResultSuccessActivity : ColdChainBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_send_result_success)
        val order =
            intent.getParcelableExtra<ColdChainParamRegisterOrderBean>("order")
        // The timezone offset is added to the parsed milliseconds before formatting, so the shown
        // time is shifted by that offset.
        val date = DataUtils.formatMillis(
            DataUtils.parseDateToMillis(order.start_time) + IoTApplication.getTimezoneOffset()
        )
        findViewById<TextView>(R.id.tv_title_bar_left).text =
            resources.getText(R.string.str_back)
        findViewById<TextView>(R.id.tv_title_bar_center).text =
            resources.getText(R.string.sender_info)
        findViewById<TextView>(R.id.tv_commit_time).text = date
        findViewById<TextView>(R.id.tv_mmc).text = order.mac
        findViewById<TextView>(R.id.tv_now_temp).text = AppUtils.formatTemperature(
            this,
            IoTApplication.getUser(this).temperature_unit,
            order.conn_temp
        )
        findViewById<TextView>(R.id.tv_express).text = order.number
        findViewById<TextView>(R.id.tv_goods_type).text = order.goodType
        // A unit of 1 formats both bounds in Fahrenheit inside unit_f; otherwise Celsius inside
        // unit_c, giving a "low~high" range.
        if (IoTApplication.getUser(this).temperature_unit == 1) {
            findViewById<TextView>(R.id.tv_goods_temp_range).text =
                resources.getString(
                    R.string.unit_f, AppUtils
                        .formatFahrenheit(order.low_temp) + "~" + AppUtils.formatFahrenheit(
                        order.high_temp
                    )
                )
        } else {
            findViewById<TextView>(R.id.tv_goods_temp_range).text =
                resources.getString(
                    R.string.unit_c, AppUtils
                        .formatCelsius(order.low_temp) + "~" + AppUtils.formatCelsius(
                        order.high_temp
                    )
                )
        }
        findViewById<TextView>(R.id.tv_receiver_small).text = order.client_id
        findViewById<TextView>(R.id.tv_receiver_company_small).text =
            order.company_address
        findViewById<TextView>(R.id.tv_receiver_contacts_small).text =
            order.contact_id
        findViewById<TextView>(R.id.tv_receiver_phone_small).text =
            order.contact_number
        findViewById<TextView>(R.id.tv_title_bar_left).setOnClickListener {
            finish()
        }
        // Continue does the same as back: it closes this screen with no result.
        findViewById<Button>(R.id.bt_continue).setOnClickListener {
            finish()
        }
    }

}
