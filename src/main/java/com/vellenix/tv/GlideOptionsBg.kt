/*
 * Glide options built once on first use: full disk and memory caching, and no transition
 * animation.
 */
package com.vellenix.tv

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

internal val glideOptsBg: RequestOptions by lazy {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
    }
