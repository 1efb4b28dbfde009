/*
 * Lets the user pick one cold-chain profile from a wheel and hands it back to the calling screen.
 * onCreate reads the "profiles" list from the intent. initPicker then builds one label per
 * profile, made of the goods name and temperature range in the user's unit, and binds the picker's
 * index range to that list. On confirm, onClick uses the picker's current value as an index into
 * the same list and returns that profile under "currProfile" with RESULT_OK. Back finishes with no
 * result.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.lilly.coldchain.bean.ColdChainProfileBean
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.lilly.widget.GoodsTypePicker
import com.galnenor.iot.pro2.R

class ColdChainSelectGoodsTypeActivity : ColdChainBaseActivity(),
    View.OnClickListener {

    /**
     * Filled once in onCreate and never changed, so picker positions map one-to-one onto its
     * entries.
     */
    private var profiles: ArrayList<ColdChainProfileBean>? = null
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_title_bar_left -> {
                finish()
            }
            R.id.bt_ok -> {
                val bundle = Bundle()
                // The picker value runs from 0 to size-1, as set in initPicker, so it indexes the
                // list directly: choosing the third label gives value 2 and returns profiles[2].
                bundle.putParcelable(
                    "currProfile",
                    profiles!![findViewById<GoodsTypePicker>(R.id.type_selector).value]
                )
                val intent = Intent()
                intent.putExtras(bundle)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_select_goods_type)
        profiles = intent.getParcelableArrayListExtra("profiles")
        initPicker()
    }

    private fun initPicker() {
        findViewById<TextView>(R.id.tv_title_bar_center).text =
            resources.getText(R.string.goods_type)
        findViewById<TextView>(R.id.tv_title_bar_left).text =
            resources.getText(R.string.str_back)
        val picker: GoodsTypePicker = findViewById(R.id.type_selector)
        // Label i describes profiles[i]; keeping the same order is what makes the index lookup in
        // onClick correct.
        val values = Array(profiles!!.size) { "" }
        profiles!!.forEachIndexed { i, it ->
            values[i] =
                if (IoTApplication.getUser(this).temperature_unit == 1) {
                    // A temperature_unit of 1 selects Fahrenheit formatting; any other value falls
                    // through to Celsius.
                    it.delivery_of_goods + " \t " + AppUtils
                        .formatFahrenheit(it.low_temperature_f) + "~" + AppUtils.formatFahrenheit(
                        it.high_temperature_f
                    )
                } else {
                    it.delivery_of_goods + " \t " + AppUtils
                        .formatCelsius(it.low_temperature_f) + "~" + AppUtils.formatCelsius(
                        it.high_temperature_f
                    )
                }
        }
        picker.displayedValues = values
        picker.minValue = 0
        // With two profiles the range is 0..1, matching the two labels.
        picker.maxValue = profiles!!.size - 1
        // The unit symbol is chosen by the same temperature_unit test as the labels, so the suffix
        // always agrees with the shown numbers.
        picker.label = resources.getString(
            if (IoTApplication.getUser(this).temperature_unit == 1) {
                R.string.unit_ascii_f
            } else {
                R.string.unit_ascii_c
            }
        )
        this.findViewById<TextView>(R.id.tv_title_bar_left)
            .setOnClickListener(this)
        this.findViewById<Button>(R.id.bt_ok).setOnClickListener(this)
    }
}
