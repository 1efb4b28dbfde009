/*
 * Discards every old-style device check result, so checkDeviceOld's response has no effect.
 */
package com.galnenor.iot.lilly.coldchain.activity

import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultCheckDeviceOldBean
import io.reactivex.functions.Consumer

internal object NoopResultConsumer : Consumer<ColdChainResultCheckDeviceOldBean> {
    override fun accept(t: ColdChainResultCheckDeviceOldBean?) {
    }
}
