/*
 * Lets the user pick one safe-temperature limit, upper or lower, and returns it to the calling
 * screen in Celsius. onCreate reads the "set_high" and "value" extras and shows the value in
 * Fahrenheit when the user's unit is 1. onClick converts the picked value back and returns both
 * extras with RESULT_OK. The back button finishes without setting a result.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.velviria.miaomiaoce.iot.numberpicker.AlertTempPicker
import com.galnenor.iot.lilly.IoTApplication
import com.galnenor.iot.pro2.R

class SetSafeTempActivity : ColdChainBaseActivity(), View.OnClickListener {

    private lateinit var tempPicker:AlertTempPicker
    //是否为上限    true为上限   false为下限
    private var highLimit:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_activity_set_safe_temp)
        val back = findViewById<TextView>(R.id.tv_title_bar_left)
        val btTemp = findViewById<Button>(R.id.bt_temp)
        val tvCenter = findViewById<TextView>(R.id.tv_title_bar_center)
        val ivRight = findViewById<ImageView>(R.id.iv_title_bar_end)
        ivRight.visibility = View.GONE

        tempPicker = findViewById(R.id.alertpicker)

        back.setText(R.string.str_back)
        tvCenter.setText(R.string.safety_temp)

        back.setOnClickListener(this)
        btTemp.setOnClickListener(this)

        highLimit = intent.getBooleanExtra("set_high", false)
        // Falls back to 2.0 when the caller passes no value.
        var value = intent.getFloatExtra("value", 2.0F)

        tempPicker.setTitleType(highLimit)
        // A null user compares unequal to 1, so the Celsius path is used.
        tempPicker.setUnitF(IoTApplication.getUser(this)?.temperature_unit == 1)

        // In Fahrenheit mode the picker starts at the passed value in Fahrenheit, to a tenth.
        if(IoTApplication.getUser(this)?.temperature_unit == 1){
            // value*18+320 is ten times the Fahrenheit value, so rounding it and dividing by 10
            // keeps one decimal: 2.0 gives 356, shown as 35.6.
            tempPicker.setValue(Math.round(value * 18F + 320F) / 10F)
        }else{
            tempPicker.setValue(value)
        }
    }



    override fun onClick(v: View?) {

        if (v != null) {
            when(v.id){
                R.id.bt_temp -> {
                    val intent = Intent()
                    if(IoTApplication.getUser(this)?.temperature_unit == 1){
                        // Reverses the display conversion, for example 35.6 gives (3.6/1.8)*10 =
                        // 20, then *0.1 = 2.0; the result is not rounded.
                        var celsius = (tempPicker.value - 32.0F) / 1.8F * 10
                        celsius *= 0.1F
                        intent.putExtra("value", celsius)
                    }else{
                        intent.putExtra("value", tempPicker.value)
                    }

                    // Echoes the flag so the caller knows which limit the value sets.
                    intent.putExtra("set_high", highLimit)
                    setResult(RESULT_OK, intent)
                    finish()
                }

                R.id.tv_title_bar_left -> {
                    finish()
                }
            }
        }
    }
}
