/*
 * Holds a reply that pairs a Data entry with a message, an order_id and a result.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class ColdChainResultRegisterOrderBean(
        val data: Data,
        val message: String,
        val order_id: Int,
        val result: Int
)
