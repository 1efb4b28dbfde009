/*
 * Discards every error passed to it, so failures are silently ignored.
 */
package com.galnenor.iot.lilly.coldchain.activity

import io.reactivex.functions.Consumer

internal object NoopErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
