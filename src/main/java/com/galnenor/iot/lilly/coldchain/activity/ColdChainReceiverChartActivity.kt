/*
 * Shows the temperature curve of the report held in ColdChainReportBuilder.coldChainReportBean.
 * The recording period appears in the title area, and an export button opens the report screen.
 * initViews wires the title bar and formats the time span. drawTempChart collects threshold lines
 * from the bean's low and high limits plus, for version 1 reports, the profile's trigger
 * temperatures, and feeds them with the recorded data to the chart view. Both methods only read
 * the shared bean, which this screen never sets.
 */
package com.galnenor.iot.lilly.coldchain.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galnenor.iot.lilly.report.ColdChainReportBuilder
import com.galnenor.iot.lilly.util.AppUtils
import com.galnenor.iot.pro2.R
import org.xclcharts.view.TempSplineChartView
import java.text.SimpleDateFormat

class ColdChainReceiverChartActivity : ColdChainBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cold_chain_receiver_chart)
        initViews()
        drawTempChart()
    }

    private fun initViews() {
        val backBtn = findViewById<TextView>(R.id.tv_title_bar_left)
        backBtn.setText(R.string.str_back)

        val title = findViewById<TextView>(R.id.tv_title_bar_center)
        title.setText(R.string.temp_details)

        val export = findViewById<TextView>(R.id.tv_title_bar_right)
        export.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_export, 0)

        findViewById<View>(R.id.tv_title_bar_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<View>(R.id.tv_title_bar_right).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@ColdChainReceiverChartActivity, ColdChainReceiverReportActivity::class.java))
            }
        })

        // 开始时间-结束时间
        val dateSdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        // Times are multiplied by 1000 because SimpleDateFormat.format takes epoch milliseconds,
        // so the bean's start and end values are treated as seconds.
        val startAndEndTime =
            dateSdf.format(ColdChainReportBuilder.coldChainReportBean.startTime.times(1000)) + " - " + dateSdf.format(
                ColdChainReportBuilder.coldChainReportBean.endTime.times(1000)
            )
        findViewById<TextView>(R.id.tv_time_space).text = "(" + startAndEndTime + ")"
    }

    private fun drawTempChart() {
        // min and max start at the configured limits and are widened by any trigger temperature,
        // so the axis range set below can cover every threshold line.
        var min = AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.low_temp).toFloat()
        var max = AppUtils.formatCelsius(ColdChainReportBuilder.coldChainReportBean.high_temp).toFloat()

        val thresholds = ArrayList<Float>()
        thresholds.add(min)
        thresholds.add(max)

        // Only version 1 reports add trigger lines; other versions draw just the two limits. Type
        // 1 adds an upper line, type 2 a lower line and type 3 a pair of lines, while unknown
        // types are ignored.
        if (ColdChainReportBuilder.coldChainReportBean.version == 1) {
            // 处理触发事件表的温区
            val content = ColdChainReportBuilder.coldChainReportBean.profile
            content?.triggers?.forEach {
                when (it.type) {
                    1 -> {
                        val upperTemp = AppUtils.formatCelsius(it.temp).toFloat()
                        // For example, limits 2 and 8 with a type 1 trigger at 10 give thresholds
                        // [2, 8, 10] and max 10.
                        max = Math.max(upperTemp, max)
                        thresholds.add(upperTemp)
                    }
                    2 -> {
                        val lowerTemp = AppUtils.formatCelsius(it.temp).toFloat()
                        min = Math.min(lowerTemp, min)
                        thresholds.add(lowerTemp)
                    }
                    3 -> {
                        val rangeLow = AppUtils.formatCelsius(it.temp1).toFloat()
                        val rangeHigh = AppUtils.formatCelsius(it.temp2).toFloat()
                        // A type 3 range widens min only with its lower bound and max only with
                        // its upper bound.
                        min = Math.min(rangeLow, min)
                        max = Math.max(rangeHigh, max)
                        thresholds.add(rangeLow)
                        thresholds.add(rangeHigh)
                    }
                }
            }
        }

        findViewById<TempSplineChartView>(R.id.chart_view).setThresholds(ColdChainReportBuilder.coldChainReportBean.unit, thresholds)
        findViewById<TempSplineChartView>(R.id.chart_view).setData(ColdChainReportBuilder.coldChainReportBean.allData)
        findViewById<TempSplineChartView>(R.id.chart_view).buildChart()
        // The axis spans the wider of the recorded extremes and the threshold extremes. For
        // example, recorded 3 to 9 with thresholds 2 to 10 gives an axis of 2 to 10, so no line or
        // data point falls outside it.
        findViewById<TempSplineChartView>(R.id.chart_view).setAxisRange(Math.min(ColdChainReportBuilder.coldChainReportBean.lowestTemp, min), Math.max(ColdChainReportBuilder.coldChainReportBean.highestTemp, max))
    }
}
