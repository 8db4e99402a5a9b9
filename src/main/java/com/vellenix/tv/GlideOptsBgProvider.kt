package com.vellenix.tv

import t1.f_2

internal object GlideOptsBgProvider : () -> f_2 {
    override fun invoke(): f_2 {
        // Each call builds a new option set, so callers never share one instance.
        val opts = f_2()
        return ((opts.e(d1.k_2.e) as f_2).s(false) as f_2).f() as f_2
    }
}
