/*
 * Builds one OkHttpClient on first use and returns the stored instance on later calls. The first
 * getClient call sets up a 10 MiB disk cache under the app cache directory. It also adds a network
 * interceptor that stamps each outgoing request with User-Agent, platform and App-Version headers.
 */
package com.caltabex.hint.retrofit

import android.app.Application
import android.content.Context
import android.webkit.WebSettings

import java.io.File

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object OkHttpProvider {
    /**
     * Null until the first getClient call builds and stores the client.
     */
    private var okHttpClient: OkHttpClient? = null

    private const val HTTP_CACHE_DIR = "http"

    fun getClient(app: Application): OkHttpClient =
        okHttpClient ?: run {
            val builder = OkHttpClient.Builder()
            val httpCacheSize = 10 * 1024 * 1024 // 10 MiB
            // cacheDir is handled as nullable: a null directory yields a null cache, and
            // builder.cache(null) leaves response caching off.
            val cache = app.cacheDir?.let {
                Cache(File(it, HTTP_CACHE_DIR), httpCacheSize.toLong())
            }
            // As a network interceptor, it only sees requests that reach the network, so responses
            // served from the cache bypass it.
            builder.addNetworkInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request().newBuilder().apply {
                        // Looked up again for every request rather than once when the client is
                        // built.
                        header("User-Agent", getUserAgent(app))
                        header("platform", "android")
                        header(
                            "App-Version",
                            app.packageManager.getPackageInfo(app.packageName, 0).versionName
                        )
                    }.build()
                    return chain.proceed(request)
                }
            })
            builder.cache(cache)
            builder.build().also {
                okHttpClient = it
            }
        }

    @Suppress("DEPRECATION")
    private fun getUserAgent(c: Context): String {
        return WebSettings.getDefaultUserAgent(c)
            .replace("[^\\p{ASCII}]".toRegex(), "") // to fit user agent name - only ascii symbols allowed
    }
}
