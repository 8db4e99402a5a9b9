/*
 * Supplies Glide request options for backgrounds that cache all data on disk, allow the memory
 * cache and skip the fade-in animation.
 */
package com.vellenix.tv

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

internal object GlideOptsBgProvider : () -> RequestOptions {
    override fun invoke(): RequestOptions {
        val opts = RequestOptions()
        return opts.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).dontAnimate()
    }
}
