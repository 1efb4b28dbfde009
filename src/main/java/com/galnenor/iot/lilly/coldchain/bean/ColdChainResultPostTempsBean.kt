/*
 * Holds a reply made of an integer add, a message and an integer result.
 */
package com.galnenor.iot.lilly.coldchain.bean

data class ColdChainResultPostTempsBean(
        val add: Int,
        val message: String,
        val result: Int
)
