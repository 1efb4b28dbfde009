/*
 * Holds one order's parameter set as an immutable value: identifiers, contact details, temperature
 * limits and readings, times, coordinates and status codes, with no behaviour beyond what a Kotlin
 * data class generates.
 */
package com.galnenor.iot.lilly.coldchain.bean

/**
 * Every property is a val, so a changed record comes from copy(). Only OS and commit_state have
 * defaults (2 and 0), so callers may leave out just those two and must pass all others.
 */
data class ColdChainParamUpdateOrderBean(
    val abnormal: Boolean,
    val abnormal_times: Int,
    val battery_level: Int,
    val client_id: String,
    val company_address: String,
    val conn_temp: Float,
    val contact_id: String,
    val contact_number: String,
    val content: String,
    val dataSize: Int,
    val delayed: Int,
    val end_time: String,
    val good_type: String,
    val high_temp: Float,
    val highest_temp: Float,
    val is_abnormal: Int,
    val low_temp: Float,
    val lowest_temp: Float,
    val mac: String,
    val model_num: String,
    val number: String,
    val operate: Int,
    val order_id: String,
    val profile_id: Int,
    val receive_coordinate: String,  ///接收坐标
    val record_interval: Float,
    val send_coordinate: String,     //发送坐标
    val software_ver: String,
    val start_time: String,
    val status: Int,
    val version: Int,
    val OS: Int=2,
    val commit_state: Int =0
)
