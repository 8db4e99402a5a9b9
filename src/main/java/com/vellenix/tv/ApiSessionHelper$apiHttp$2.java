package com.vellenix.tv;

import java.util.concurrent.TimeUnit;

import functions.DialogCallback;
import http.HttpClient;
import http.HttpClientBuilder;
import internal.LambdaBase;
import timing.TimeUtils;

final class ApiSessionHelper$apiHttp$2 extends LambdaBase implements DialogCallback {
    public static final ApiSessionHelper$apiHttp$2 INSTANCE = new ApiSessionHelper$apiHttp$2();

    public ApiSessionHelper$apiHttp$2() {
        super(0);
    }

    /**
     * Client settings: 10 s connect, 25 s read and 12 s write timeouts, a 30 s ping interval, and
     * retry on connection failure.
     */
    @Override
    public final HttpClient invoke() {
        HttpClientBuilder builder = new HttpClientBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(25L, unit);
        builder.writeTimeout(12L, unit);
        builder.pingInterval = TimeUtils.toDuration(30L, unit);
        builder.retryOnConnectionFailure = true;
        return new HttpClient(builder);
    }
}
