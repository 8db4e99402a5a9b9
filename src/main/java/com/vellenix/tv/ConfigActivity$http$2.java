/*
 * Builds an OkHttpClient that allows 8 seconds to connect and 12 seconds each to read and write.
 * The shared INSTANCE holds no state, so each invoke builds and returns a new client.
 */
package com.vellenix.tv;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;

final class ConfigActivity$http$2 extends Lambda implements Function0 {
    public static final ConfigActivity$http$2 INSTANCE = new ConfigActivity$http$2();

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        httpClientBuilder.connectTimeout(8L, timeUnit);
        httpClientBuilder.readTimeout(12L, timeUnit);
        httpClientBuilder.writeTimeout(12L, timeUnit);
        return httpClientBuilder.build();
    }

    public ConfigActivity$http$2() {
        super(0);
    }
}
