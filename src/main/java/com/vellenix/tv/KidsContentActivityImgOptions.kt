/*
 * Builds fresh Glide request options for thumbnails on each call.
 */
package com.vellenix.tv

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

object KidsContentActivityImgOptions : Function0<RequestOptions> {
    override fun invoke(): RequestOptions {
        // Images load at 210x300 and are cached on disk and in memory without a fade. They are
        // center-cropped first, then given corners rounded with a 24 px radius.
        return RequestOptions()
            .override(210, 300)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .skipMemoryCache(false)
            .dontAnimate()
            .transform(
                CenterCrop(),
                RoundedCorners(24))
    }
}
