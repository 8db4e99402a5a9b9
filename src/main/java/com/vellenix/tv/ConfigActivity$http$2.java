package com.vellenix.tv;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Single shared instance that builds the activity's HTTP client. The builder gets 8, 12 and 12,
 * all in seconds.
 */
final class ConfigActivity$http$2 extends Lambda implements Function0 {
    public static final ConfigActivity$http$2 INSTANCE = new ConfigActivity$http$2();

    @Override
    public final W1.t_2 invoke() {
        W1.s_2 httpClientBuilder = new W1.s_2();
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        httpClientBuilder.a(8L, timeUnit);
        httpClientBuilder.b(12L, timeUnit);
        httpClientBuilder.c(12L, timeUnit);
        return new W1.t_2(httpClientBuilder);
    }

    public ConfigActivity$http$2() {
        super(0);
    }
}
