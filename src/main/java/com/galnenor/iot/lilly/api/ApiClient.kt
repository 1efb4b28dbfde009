/*
 * Builds one process-wide Retrofit implementation of ColdChainApi the first time api is read. It
 * is backed by an OkHttp client with a disk cache, 60-second timeouts and a chain of request
 * interceptors. Each request passes through the interceptors in the order they are added: the URL
 * is rebuilt, a Cookie header is appended from the current user, the host is swapped according to
 * apiRegion, and the result is logged. baseUrl only matters until api is first read, while
 * apiRegion is read again on every request.
 */
package com.galnenor.iot.lilly.api

import com.galnenor.iot.lilly.IoTApplication

import retrofit2.converter.gson.GsonConverterFactory

import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import java.io.File
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * Read only when api is first created, so later changes do not reach the existing Retrofit
     * instance.
     */
    var baseUrl: String = "https://api.example/"
    /**
     * Read on each request by RegionUrlInterceptor: 1 or 2 picks the as host, 3 picks the na host,
     * and 0 or any other value picks the default host.
     */
    var apiRegion: Int = 0

    /**
     * SYNCHRONIZED makes concurrent first reads build the client once and share it.
     */
    val api by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createRetrofit().create(ColdChainApi::class.java)
    }

    private fun createRegionInterceptor() : Interceptor{
        return RegionUrlInterceptor()
    }

    private fun createCookieInterceptor() : Interceptor{
        return CookieInterceptor()
    }

    private fun createRequestUrlInterceptor() : Interceptor{
        return RequestUrlInterceptor()
    }

    private fun createOkHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val cacheFile = File(IoTApplication.getInstance().cacheDir, "cache")
        // 50 * 1024 * 1024 = 52,428,600 bytes of HTTP cache, kept in a cache subfolder of the
        // app's cache directory.
        val cache = Cache(cacheFile, (50 * 1024 * 1024).toLong())

        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        builder.addInterceptor(createRequestUrlInterceptor())
        builder.addInterceptor(createCookieInterceptor())
        builder.addInterceptor(createRegionInterceptor())
        // Added last, so it logs the request after the URL and host rewrites; at BASIC it shows
        // the request line and response status but not headers such as Cookie.
        builder.addInterceptor(loggingInterceptor)
        builder.cache(cache)


        builder.connectTimeout(60L, TimeUnit.SECONDS)
        builder.readTimeout(60L, TimeUnit.SECONDS)
        builder.writeTimeout(60L, TimeUnit.SECONDS)

        return builder.build()

    }

    private fun createRetrofit(): Retrofit {
        val builder = Retrofit.Builder()
        builder.baseUrl(baseUrl)
        builder.client(createOkHttpClient())
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return builder.build()
    }

    internal class CookieInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            //添加cookie
            val builder = original.newBuilder()
            val user = IoTApplication.getUser(null)
            // addHeader appends rather than replaces, so a request that already carried a Cookie
            // header ends up with two.
            builder.addHeader("Cookie", user.user_cookie)
            // Keeps the original method and body on the rebuilt request.
            builder.method(original.method, original.body)
            val request = builder.build()
            return chain.proceed(request)
        }
    }

    internal class RequestUrlInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Rebuilds the URL unchanged, so the request proceeds with the same address.
            val oldBaseUrl = request.url.newBuilder().build()
            val builder = request.newBuilder()
            builder.url(oldBaseUrl)
            return chain.proceed(builder.build())
        }
    }

    internal class RegionUrlInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val oldHttpUrl = request.url
            val builder = request.newBuilder()

            val newBaseHttpUrl: HttpUrl
            // The host used by branch 0 and by else is the same as the initial baseUrl.
            when(ApiClient.apiRegion){
                0 -> {
                    newBaseHttpUrl = "https://api.example/".toHttpUrl()
                }
                1,2 -> {
                    newBaseHttpUrl = "https://as.api.example/".toHttpUrl()
                }
                3 -> {
                    newBaseHttpUrl = "https://na.api.example/".toHttpUrl()
                }
                else -> {
                    newBaseHttpUrl = "https://api.example/".toHttpUrl()
                }
            }

            // Only scheme, host and port change, and the path, query and fragment of the
            // Retrofit-resolved URL are kept; for example, iot/order/get/ with apiRegion 3 goes to
            // the na host with the same path.
            val newHttpUrl = oldHttpUrl.newBuilder()
            newHttpUrl.scheme("https")
            newHttpUrl.host(newBaseHttpUrl.host)
            // Takes the port from the region URL, which is 443 for these https addresses.
            newHttpUrl.port(newBaseHttpUrl.port)
            builder.url(newHttpUrl.build())

            return chain.proceed(builder.build())
        }
    }
}
