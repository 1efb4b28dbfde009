/*
 * Pairs a mac string with a number string as an immutable data class.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class OrderData(val mac:String,val number:String
)
