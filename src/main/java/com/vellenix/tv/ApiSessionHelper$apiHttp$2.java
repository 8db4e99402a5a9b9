/*
 * Builds the one OkHttpClient that ApiSessionHelper's lazy delegate creates when the client is
 * first requested; the delegate's default synchronized mode runs this invoke at most once.
 */
package com.vellenix.tv;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;

final class ApiSessionHelper$apiHttp$2 extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final ApiSessionHelper$apiHttp$2 INSTANCE = new ApiSessionHelper$apiHttp$2();

    public ApiSessionHelper$apiHttp$2() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The timeouts are in seconds: 10 to connect, 25 between reads and 12 between writes. The
        // 30-second ping keeps HTTP/2 and web socket connections alive.
        builder.connectTimeout(10L, unit);
        builder.readTimeout(25L, unit);
        builder.writeTimeout(12L, unit);
        builder.pingInterval(30L, unit);
        builder.retryOnConnectionFailure(true);
        return builder.build();
    }
}
