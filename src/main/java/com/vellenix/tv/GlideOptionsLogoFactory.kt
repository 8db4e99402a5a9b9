package com.vellenix.tv

import t1.f_2

internal object GlideOptionsLogoFactory : () -> f_2 {

    override fun invoke(): f_2 {
        // Each call builds a new f_2 chain, with ic_channel_default passed to l, g and h.
        val resized = f_2()
            .l(R.drawable.ic_channel_default)
            .g(R.drawable.ic_channel_default)
            .h(R.drawable.ic_channel_default)
            .f()
            .k(120, 70)

        val gpuCached = resized
            .n(k1.m_2.c, k1.h_2(), true)
            .e(d1.k_2.e)

        return gpuCached.p(k1.b_2.g, 70)
    }
}
