/*
 * Has the same reply shape as the register bean, but carries OrderData in place of Data.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class ColdChainResultUpdateOrderBean(
        val data: OrderData,
        val message: String,
        val order_id: Int,
        val result: Int
)
