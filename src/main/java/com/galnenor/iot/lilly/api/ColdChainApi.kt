package com.galnenor.iot.lilly.api

import com.galnenor.iot.lilly.coldchain.bean.ColdChainBaseBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByMacBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamGetOrderByNumberBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamPostTempsBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamRegisterOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainParamUpdateOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainProfileBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultCheckDeviceBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultCheckDeviceOldBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultGetOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultPostTempsBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultRegisterOrderBean
import com.galnenor.iot.lilly.coldchain.bean.ColdChainResultUpdateOrderBean

import f.a.l

import j.a0.e_2

/**
 * Paths are relative and end in a slash so they resolve under ApiClient.baseUrl. The host is then
 * replaced on each request by ApiClient's region interceptor.
 */
interface ColdChainApi {

    /**
     * Shares its path with getOrderByNumber, so the server can tell the two apart only by the bean
     * sent.
     */
    @j.a0.l("iot/order/get/")
    fun getOrderByMac(@j.a0.a bean: ColdChainParamGetOrderByMacBean): l<ColdChainResultGetOrderBean>

    @j.a0.l("iot/order/get/")
    fun getOrderByNumber(@j.a0.a bean: ColdChainParamGetOrderByNumberBean): l<ColdChainResultGetOrderBean>

    /**
     * This is the only call here that takes no bean.
     */
    @e_2("iot/account/get/device/profiles/")
    fun getDeviceProfiles() : l<ColdChainBaseBean<List<ColdChainProfileBean>>>

    @j.a0.l("iot/order/register/")
    fun registerOrder(@j.a0.a bean: ColdChainParamRegisterOrderBean): l<ColdChainResultRegisterOrderBean>

    @j.a0.l("iot/order/update/")
    fun updateOrder(@j.a0.a bean: ColdChainParamUpdateOrderBean): l<ColdChainResultUpdateOrderBean>

    @j.a0.l("iot/temperature/post/v1/")
    fun postTemperatures(@j.a0.a bean: ColdChainParamPostTempsBean): l<ColdChainResultPostTempsBean>

    /**
     * checkDeviceDay and checkDevice take the same by-MAC bean but use different paths and return
     * different result types, so they are not interchangeable.
     */
    @j.a0.l("iot/order/check/device/day/")
    fun checkDeviceDay(@j.a0.a bean: ColdChainParamGetOrderByMacBean): l<ColdChainResultCheckDeviceBean>

    @j.a0.l("iot/order/check/device/")
    fun checkDevice(@j.a0.a bean: ColdChainParamGetOrderByMacBean): l<ColdChainResultCheckDeviceOldBean>
}
