package com.galnenor.iot.lilly.coldchain.bean

/**
 * One record as uploaded in ColdChainParamPostTempsBean: the device's sequence number, the
 * temperature in °C and the record time as "yyyy-MM-dd HH:mm:ss" (the callers take the time-zone
 * offset off first, so it is UTC).
 */
data class Temperature(
    val seq_no: Int,
    val temperature: Float,
    val time: String
)
