package com.vellenix.tv

import W1.s_2
import W1.t_2
import java.util.concurrent.TimeUnit

internal object ApiClientInitializer : () -> t_2 {
    override fun invoke(): t_2 {
        val builder = s_2()
        // All three durations below are in seconds: 20, 60 and 30.
        val unit = TimeUnit.SECONDS
        builder.a(20L, unit)
        builder.b(60L, unit)
        builder.c(30L, unit)
        builder.f = true
        return t_2(builder)
    }
}
