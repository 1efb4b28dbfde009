/*
 * Turns a list of temperature readings into one ColdChainReportBean, stored in coldChainReportBean
 * and replacing the previous one. buildReport walks the readings once, tracking min, max, sum and
 * the mean kinetic temperature term, and tags each reading H, L or M for the chart. It counts
 * alarms either from the JSON trigger rules in content (alarmSet 1) or from the plain thresholds
 * otherwise. The trigger objects are mutated in place as counters, and the same parsed Content
 * goes into the report, so those counters become part of its result.
 */
package com.galnenor.iot.lilly.report

import chart.data.point.DataPoint

import com.google.gson.Gson
import com.galnenor.iot.lilly.coldchain.bean.ColdChainReportBean
import com.galnenor.iot.lilly.coldchain.bean.Content
import com.galnenor.iot.lilly.data_module.ModuleTemperature
import com.galnenor.iot.lilly.util.Level
import com.galnenor.iot.lilly.util.AppUtils

import kotlin.math.E
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object ColdChainReportBuilder {
    /**
     * Holds the last built report; reading it before the first buildReport call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var coldChainReportBean: ColdChainReportBean

    /**
     * Inverts the mean of exp(-dH/Tk) back into a temperature: -ln of the mean gives dH/Tk, dH
     * divided by that gives Tk in kelvin, and subtracting staT converts it back. Example: if every
     * reading is 5 °C, then Tk is 278.15, the mean is exp(-dH/278.15), -ln gives dH/278.15, the
     * quotient is 278.15 and the result is 5. With zero readings, sum/periodCount is 0/0, so the
     * result is NaN.
     */
    private fun computeMkt(periodCount: Int, dH: Double, sum: Double, staT: Double): Float{
        return (dH / -ln(sum/periodCount) - staT).toFloat()
    }

    fun buildReport(temps: ArrayList<ModuleTemperature>, alarmSet: Int, content: String, maxThreshold: Float,
                    minThreshold: Float, tempDiff: Float, mac: String, modelId: Int, number: String,
                    bleDeviceModel: String, bleDeviceVersion: String, interval: Float, tempUnit: Int,
                    alarmStartTrigger: Long, alarmStopTrigger: Long, remark: String? = null) {
        // Parsed only when alarmSet is 1; the trigger branch below dereferences it with !!.
        val alarmBeanContent: Content? = if (alarmSet == 1){
            Gson().fromJson(content, Content::class.java)
        } else{
            null
        }

        val chartDataSetPoints = ArrayList<DataPoint>()

        var readingCount = 0
        // These starting extremes let the first reading replace both; with no readings they stay
        // at these values.
        var maxTemp = -Float.MAX_VALUE
        var totalTemp = 0f
        var minTemp = Float.MAX_VALUE
        var warningCount = 0
        var mktSum = 0.0
        var haveWarnings = false
        var exceedUpperCount = 0
        var exceedLowerCount = 0
        var alarmStartTime = 0L

        temps.forEachIndexed { index, it ->
            readingCount++
            val currentTemp = it.temperature
            minTemp=min(minTemp, currentTemp)
            maxTemp=max(maxTemp, currentTemp)

            // Accumulates exp(-dH/Tk) using the same constant that is later passed as dH to
            // computeMkt.
            mktSum += E.pow( -(10000.000000000002/(currentTemp+273.15))  )

            totalTemp += it.temperature
            var warningLevel = Level.M

            // A reading counts as high or low only when it passes a threshold by at least 0.05;
            // with maxThreshold 8, a reading of 8.0 stays M and 8.1 becomes H.
            if(it.temperature - maxThreshold >= 0.05) {
                warningLevel = Level.H
                exceedUpperCount++
            } else if (minThreshold - it.temperature >= 0.05){
                warningLevel = Level.L
                exceedLowerCount++
            }
            // The chart time is it.time times 1000, while alarmStartTime and trigger.time keep it
            // unscaled. tempUnit 1 uses formatFahrenheit and every other unit uses formatCelsius.
            chartDataSetPoints.add(DataPoint(warningLevel, it.seq_no, it.time * 1000,if(tempUnit == 1){
                AppUtils.formatFahrenheit(it.temperature).toFloat()
            }else{
                AppUtils.formatCelsius(it.temperature).toFloat()
            }))

            if(alarmSet == 1){
                // Every trigger is checked against each reading. count tallies in-range readings
                // and is not reset when a reading leaves the range. events tallies entries into
                // the range, counted on the first reading or whenever the previous reading was
                // outside.
                alarmBeanContent!!.triggers.forEach { trigger ->

                    when(trigger.type){
                        // Type 3 needs both checks to pass and raises the alarm only once count
                        // times interval is above duration. With interval 60 and duration 300, the
                        // sixth in-range reading (360 > 300) is the first to do so, whether or not
                        // the readings were consecutive. This type never adds to warningCount.
                        3 -> {
                            if(AppUtils.exceeds(0, trigger.symbol2, currentTemp, trigger.temp2)
                                && AppUtils.exceeds(1, trigger.symbol1, currentTemp, trigger.temp1)
                            ) {
                                trigger.count++
                                if ((trigger.count * interval) > trigger.duration) {
                                    if (!haveWarnings) {
                                        alarmStartTime = it.time
                                    }
                                    // trigger.time records the first reading at which the duration
                                    // was exceeded and, once non-zero, is not moved.
                                    if(trigger.time == 0L){
                                        trigger.time = it.time
                                    }
                                    haveWarnings = true
                                }
                                if(index == 0 || !AppUtils.exceeds(
                                        0,
                                        trigger.symbol2,
                                        temps[index - 1].temperature,
                                        trigger.temp2
                                    ) || !AppUtils.exceeds(
                                        1,
                                        trigger.symbol1,
                                        temps[index - 1].temperature, trigger.temp1
                                    )
                                )
                                    trigger.events++

                            }
                        }
                        2 -> {
                            // Types 2 and 1 raise the alarm on the first matching reading and add
                            // one to warningCount for each matching reading, per trigger.
                            if(AppUtils.exceeds(0, trigger.symbol, currentTemp, trigger.temp)) {
                                trigger.count++

                                if(!haveWarnings) {
                                    alarmStartTime = it.time
                                }
                                warningCount++

                                if(index == 0 || !AppUtils.exceeds(
                                        0,
                                        trigger.symbol, temps[index - 1].temperature, trigger.temp
                                    )
                                ) {
                                    // In these types, trigger.time marks the start of the first
                                    // event rather than a duration crossing.
                                    if(trigger.events == 0) {
                                        trigger.time = it.time
                                    }
                                    trigger.events++
                                }
                                haveWarnings = true
                            }
                        }
                        1 -> {
                            if(AppUtils.exceeds(1, trigger.symbol, currentTemp, trigger.temp)) {
                                trigger.count++

                                if(!haveWarnings) {
                                    alarmStartTime = it.time
                                }
                                warningCount++
                                if(index == 0 ||
                                    !AppUtils.exceeds(
                                        1,
                                        trigger.symbol, temps[index - 1].temperature, trigger.temp
                                    )
                                ) {
                                    if(trigger.events == 0) {
                                        trigger.time = it.time
                                    }
                                    trigger.events++
                                }
                                haveWarnings = true
                            }
                        }
                        // Type 0 only updates count, events and time; it never sets haveWarnings
                        // or changes warningCount.
                        0 -> {
                            if (AppUtils.exceeds(0, trigger.symbol2, currentTemp, trigger.temp2)
                                && AppUtils.exceeds(1, trigger.symbol1, currentTemp, trigger.temp1)
                            ) {
                                trigger.count++
                                if (index == 0 || !AppUtils.exceeds(
                                        0,
                                        trigger.symbol2,
                                        temps[index - 1].temperature,
                                        trigger.temp2
                                    ) || !AppUtils.exceeds(
                                        1,
                                        trigger.symbol1,
                                        temps[index - 1].temperature,
                                        trigger.temp1
                                    )
                                ) {
                                    if (trigger.events == 0) {
                                        trigger.time = it.time
                                    }
                                    trigger.events++
                                }
                            }
                        }
                    }
                }
            }
            else{
                // Without trigger rules, the same 0.05 margins as the chart levels decide
                // warnings, so warningCount equals exceedUpperCount plus exceedLowerCount here.
                if(it.temperature - maxThreshold >= 0.05) {
                    if(!haveWarnings) alarmStartTime = it.time
                    warningCount++
                    haveWarnings = true
                }
                else if (minThreshold - it.temperature >= 0.05){
                    if(!haveWarnings) alarmStartTime = it.time
                    warningCount++
                    haveWarnings = true
                }
            }

        }

        // An empty list gives 0 divided by 0, which is NaN.
        val avgTemp = totalTemp / temps.count()

        // MKT
        val mkt = computeMkt(temps.size, 10000.000000000002, mktSum, 273.15)

        // alarmStartTime is the unscaled time of the first alarming reading, or 0 when none
        // alarmed.
        coldChainReportBean = ColdChainReportBean(
            modelId,
            minThreshold,
            maxThreshold,
            haveWarnings,
            warningCount,
            mac,
            bleDeviceModel,
            bleDeviceVersion,
            interval,
            "App启动",
            0f,
            tempUnit,
            number,
            "描述",
            maxTemp,
            minTemp,
            avgTemp,
            mkt,
            "记录模式",
            "App停止",
            readingCount,
            alarmStartTime,
            alarmStartTrigger,
            alarmStopTrigger,
            alarmSet,
            alarmBeanContent,
            temps,
            chartDataSetPoints,
            exceedUpperCount,
            exceedLowerCount,
            remark
        )
    }

}
