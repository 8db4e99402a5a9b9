package com.vellenix.tv

import t1.f_2

/**
 * Built once on first access, then shared by every caller.
 */
internal val glideOptsLogo: f_2 by lazy {
        f_2()
            .e(d1.k_2.b)
            .k(190, 270)
            .f()
            .b()
    }
