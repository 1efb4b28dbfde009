package com.galnenor.iot.lilly.coldchain.activity

import f.a.b0.e_2

/**
 * Ignores checkDeviceOld errors, so a failure there neither shows a message nor ends loading.
 */
internal object NoopErrorConsumer : e_2<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
