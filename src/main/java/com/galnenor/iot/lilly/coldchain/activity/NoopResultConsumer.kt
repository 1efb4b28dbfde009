package com.galnenor.iot.lilly.coldchain.activity

import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultCheckDeviceOldBean
import f.a.b0.e_2

/**
 * Ignores the checkDeviceOld response, so that request never affects the screen.
 */
internal object NoopResultConsumer : e_2<ColdChainResultCheckDeviceOldBean> {
    override fun accept(t: ColdChainResultCheckDeviceOldBean?) {
    }
}
