package com.galnenor.iot.lilly.coldchain.bean

/**
 * Generic response wrapper holding a payload, a message and an integer result code.
 */
data class ColdChainBaseBean<T>(
    val data: T,
    val message: String,
    val result: Int
)
