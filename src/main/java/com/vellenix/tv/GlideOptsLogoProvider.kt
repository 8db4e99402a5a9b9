package com.vellenix.tv

import t1.f_2

internal object GlideOptsLogoProvider :
    () -> f_2 {
    override fun invoke(): f_2 {
        val opts: t1.a_2 = f_2()
        // Asks for PREFER_RGB_565 under both option keys, then applies the same chain as the
        // background options.
        val withFormat = opts.p(k1.o_2.f, b1.b_2.PREFER_RGB_565)
            .p(o1.h_2.a, b1.b_2.PREFER_RGB_565) as f_2
        return ((withFormat.e(d1.k_2.e) as f_2).s(false) as f_2).f() as f_2
    }
}
