/*
 * Holds one cold-chain report as immutable values: alarm thresholds, device identity, logger
 * settings, computed statistics, start and end times, the raw temperature list and chart points.
 * Only highTimes and lowTimes are var, so those two counts can change after construction.
 */
package com.galnenor.iot.lilly.coldchain.bean

import com.galnenor.iot.lilly.data_module.ModuleTemperature

import chart.data.point.DataPoint

/**
 * As a data class, its equals, hashCode, copy and toString cover every constructor field, both
 * lists included.
 */
data class ColdChainReportBean(
    val order_id: Int,
    val low_temp: Float,
    val high_temp: Float,
    val isAbnormal: Boolean,
    val abnormalTimes: Int,
    val mac: String,
    val deviceName : String,
    val deviceVersion: String,
    val interval : Float,
    val startMode : String,
    val delay : Float,
    val unit : Int,
    val number : String,
    val desc: String,
    val highestTemp: Float,
    val lowestTemp: Float,
    val average: Float,
    val mkt: Float,
    val recordMode: String,
    val stopMode: String,
    val tempsSize: Int,
    val firstAlarm: Long,
    val startTime: Long,
    val endTime: Long,
    val version: Int,
    val profile: Content?,
    val temperatures: ArrayList<ModuleTemperature>,
    val allData: ArrayList<DataPoint>,
    var highTimes: Int,
    var lowTimes: Int,
    val traynumber: String?
)
