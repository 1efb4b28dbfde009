/*
 * Holds one device record: SN, two ids, a user, and create and update time strings.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class DataCheckDevice(
        val SN: String,
        val create_time: String,
        val device_id: Int,
        val update_time: String,
        val user: String,
        val users_id: Int
)
