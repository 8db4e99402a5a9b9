/*
 * Builds the crest image options: the default channel icon appears while loading, after a failed
 * load and for a null model, and images appear without animation.
 */
package com.vellenix.tv;

import com.bumptech.glide.request.RequestOptions;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GlideOptsFactory extends Lambda<RequestOptions> implements Function0<RequestOptions> {
    public static final GlideOptsFactory INSTANCE = new GlideOptsFactory();

    public GlideOptsFactory() {
        super(0);
    }

    @Override
    public final RequestOptions invoke() {
        return new RequestOptions().placeholder(R.drawable.ic_channel_default)
                .error(R.drawable.ic_channel_default).fallback(R.drawable.ic_channel_default).dontAnimate();
    }
}
