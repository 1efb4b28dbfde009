/*
 * Pairs a mac string with a number string.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class Data(
        val mac: String,
        val number: String
)
