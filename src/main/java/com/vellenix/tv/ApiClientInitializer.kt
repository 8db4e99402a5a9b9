/*
 * Builds a new OkHttp client on each invoke. It uses a 20-second connect timeout, a 60-second read
 * timeout and a 30-second write timeout, and retries on connection failure.
 */
package com.vellenix.tv

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object ApiClientInitializer : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val unit = TimeUnit.SECONDS
        builder.connectTimeout(20L, unit)
        builder.readTimeout(60L, unit)
        builder.writeTimeout(30L, unit)
        builder.retryOnConnectionFailure(true)
        return builder.build()
    }
}
