package com.galnenor.iot.lilly.api

import com.galnenor.iot.lilly.IoTApplication

import e.d.a.a.a.g_2

import g.c0
import g.d_2
import g.g0
import g.y
import g.z

import j.u

import java.io.File
import java.util.concurrent.TimeUnit

object ApiClient {
    var baseUrl: String = "https://api.example/"
    /**
     * RegionUrlInterceptor reads this on every request, so a change applies from the next request
     * without rebuilding api.
     */
    var apiRegion: Int = 0

    /**
     * Built once on first access, so baseUrl must be set before then. Later changes to baseUrl do
     * not reach this instance.
     */
    val api by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createRetrofit().b(ColdChainApi::class.java)
    }

    private fun createRegionInterceptor() : z{
        return RegionUrlInterceptor()
    }

    private fun createCookieInterceptor() : z{
        return CookieInterceptor()
    }

    private fun createRequestUrlInterceptor() : z{
        return RequestUrlInterceptor()
    }

    private fun createOkHttpClient(): c0 {
        val loggingInterceptor = g.l0.a()
        loggingInterceptor.c(g.l0.a.a_2.BODY)
        val cacheFile = File(IoTApplication.getIoTApplication().cacheDir, "cache")
        // 50 * 1024 * 1024 = 52,428,800 bytes, kept under the app cache directory.
        val cache = d_2(cacheFile, (50 * 1024 * 1024).toLong())

        val builder: c0.a = c0.a()
        builder.a(createRequestUrlInterceptor())
        builder.a(createCookieInterceptor())
        builder.a(createRegionInterceptor())
        builder.a(loggingInterceptor)
        builder.c(cache)


        // All three limits are set to the same 60 seconds.
        builder.d(60L, TimeUnit.SECONDS)
        builder.I(60L, TimeUnit.SECONDS)
        builder.J(60L, TimeUnit.SECONDS)

        return builder.b()

    }

    private fun createRetrofit(): u {
        val builder = u.b()
        builder.c(baseUrl)
        builder.g(createOkHttpClient())
        builder.a(g_2.d())
        builder.b(j.z.a.a.a())
        return builder.e()
    }

    internal class CookieInterceptor : z {

        override fun a(chain: z.a): g0 {
            val original = chain.S()
            //添加cookie
            val builder = original.i()
            // The user info is read anew for each request, so the cookie follows whoever is
            // current at send time.
            val user = IoTApplication.getUserInfo(null)
            builder.b("Cookie", user.user_cookie)
            builder.d(original.h(), original.a())
            val request = builder.a()
            return chain.a(request)
        }
    }

    internal class RequestUrlInterceptor : z {

        override fun a(chain: z.a): g0 {
            val request = chain.S()
            val oldBaseUrl = request.k().k().c()
            val builder = request.i()
            builder.h(oldBaseUrl)
            return chain.a(builder.a())
        }
    }

    internal class RegionUrlInterceptor : z {

        override fun a(chain: z.a): g0 {
            val request = chain.S()
            val oldHttpUrl = request.k()
            val builder = request.i()

            val newBaseHttpUrl: y
            // Regions 1 and 2 share a host. Region 0 and any unknown value fall back to the same
            // host as the initial baseUrl.
            when(ApiClient.apiRegion){
                0 -> {
                    newBaseHttpUrl = y.l.d("https://api.example/")
                }
                1,2 -> {
                    newBaseHttpUrl = y.l.d("https://as.api.example/")
                }
                3 -> {
                    newBaseHttpUrl = y.l.d("https://na.api.example/")
                }
                else -> {
                    newBaseHttpUrl = y.l.d("https://api.example/")
                }
            }

            val newHttpUrl = oldHttpUrl.k()
            // The scheme is forced to https whatever the incoming URL had.
            newHttpUrl.q("https")
            newHttpUrl.g(newBaseHttpUrl.i())
            newHttpUrl.m(newBaseHttpUrl.n())
            builder.h(newHttpUrl.c())

            return chain.a(builder.a())
        }
    }
}
