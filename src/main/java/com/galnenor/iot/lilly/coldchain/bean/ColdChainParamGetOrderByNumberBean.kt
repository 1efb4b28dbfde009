package com.galnenor.iot.lilly.coldchain.bean

/**
 * Request parameters for finding an order by its number, with status defaulting to 1.
 */
data class ColdChainParamGetOrderByNumberBean(
    val number: String,
    val status: Int = 1
)
