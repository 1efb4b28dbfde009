package com.galnenor.iot.lilly.coldchain.bean

/**
 * Upload body carrying one numbered part of a device's temperatures for an order.
 */
data class ColdChainParamPostTempsBean(
    val mac: String,
    val order_id: String,
    val part: Int,
    val temperatures: List<Temperature>
)
