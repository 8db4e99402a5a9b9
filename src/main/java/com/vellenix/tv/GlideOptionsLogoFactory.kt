/*
 * Builds fresh Glide options for channel logos. They resize to 120×70, disable animation, cache
 * both the source data and the decoded result on disk, and encode at quality 70.
 */
package com.vellenix.tv

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

internal object GlideOptionsLogoFactory : () -> RequestOptions {

    override fun invoke(): RequestOptions {
        // Each call builds a new chain, with ic_channel_default as placeholder, error and fallback.
        val resized = RequestOptions()
            .placeholder(R.drawable.ic_channel_default)
            .error(R.drawable.ic_channel_default)
            .fallback(R.drawable.ic_channel_default)
            .dontAnimate()
            .override(120, 70)

        // centerInside scales the image to fit within 120×70 without cropping.
        val cached = resized
            .centerInside()
            .diskCacheStrategy(DiskCacheStrategy.ALL)

        return cached.encodeQuality(70)
    }
}
