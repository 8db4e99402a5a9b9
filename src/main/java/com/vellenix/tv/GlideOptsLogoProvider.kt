/*
 * Supplies Glide options for logos with the same caching and no animation as the background
 * options, but the decode prefers RGB_565, which uses two bytes per pixel instead of four.
 */
package com.vellenix.tv

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions

internal object GlideOptsLogoProvider :
    () -> RequestOptions {
    override fun invoke(): RequestOptions {
        val opts: BaseRequestOptions<RequestOptions> = RequestOptions()
        val withFormat = opts.format(DecodeFormat.PREFER_RGB_565)
        return withFormat.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(false).dontAnimate()
    }
}
