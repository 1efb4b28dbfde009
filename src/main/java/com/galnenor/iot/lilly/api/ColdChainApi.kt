/*
 * Declares the cold-chain HTTP endpoints that ApiClient turns into Retrofit calls, each returning
 * an RxJava Observable that emits the Gson-parsed response. Paths are relative and resolve against
 * ApiClient.baseUrl before the region interceptor swaps the host. Request beans are sent as JSON
 * bodies.
 */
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

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ColdChainApi {

    @POST("iot/order/get/")
    fun getOrderByMac(@Body bean: ColdChainParamGetOrderByMacBean): Observable<ColdChainResultGetOrderBean>

    /**
     * Same endpoint as getOrderByMac; only the shape of the JSON body differs.
     */
    @POST("iot/order/get/")
    fun getOrderByNumber(@Body bean: ColdChainParamGetOrderByNumberBean): Observable<ColdChainResultGetOrderBean>

    /**
     * The only GET call and the only one that takes no body; its list of profiles arrives wrapped
     * in ColdChainBaseBean.
     */
    @GET("iot/account/get/device/profiles/")
    fun getDeviceProfiles() : Observable<ColdChainBaseBean<List<ColdChainProfileBean>>>

    @POST("iot/order/register/")
    fun registerOrder(@Body bean: ColdChainParamRegisterOrderBean): Observable<ColdChainResultRegisterOrderBean>

    @POST("iot/order/update/")
    fun updateOrder(@Body bean: ColdChainParamUpdateOrderBean): Observable<ColdChainResultUpdateOrderBean>

    @POST("iot/temperature/post/v1/")
    fun postTemperatures(@Body bean: ColdChainParamPostTempsBean): Observable<ColdChainResultPostTempsBean>

    /**
     * checkDeviceDay and checkDevice reuse the by-MAC request bean but parse the response into
     * different result types.
     */
    @POST("iot/order/check/device/day/")
    fun checkDeviceDay(@Body bean: ColdChainParamGetOrderByMacBean): Observable<ColdChainResultCheckDeviceBean>

    @POST("iot/order/check/device/")
    fun checkDevice(@Body bean: ColdChainParamGetOrderByMacBean): Observable<ColdChainResultCheckDeviceOldBean>
}
