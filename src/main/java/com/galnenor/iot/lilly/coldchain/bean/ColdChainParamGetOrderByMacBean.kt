package com.galnenor.iot.lilly.coldchain.bean

/**
 * Request parameters for finding an order by device MAC, with status defaulting to 1.
 */
data class ColdChainParamGetOrderByMacBean(
    val mac: String,
    val status: Int = 1
)
