/*
 * Carries a device-check reply whose data is a plain Int, with message and result.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class ColdChainResultCheckDeviceBean(
    val data: Int,
    val message: String,
    val result: Int
)
