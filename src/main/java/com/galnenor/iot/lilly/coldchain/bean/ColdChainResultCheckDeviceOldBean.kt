/*
 * Same reply shape as ColdChainResultCheckDeviceBean, but data holds a DataCheckDevice object.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class ColdChainResultCheckDeviceOldBean(
    val data: DataCheckDevice,
    val message: String,
    val result: Int
)
