package com.vellenix.tv;

import t1.f_2;

/**
 * Builds image options in which the default channel icon is given to three separate settings.
 */
final class GlideOptsFactory extends Q1.c_2 implements P1.a_2 {
    public static final GlideOptsFactory INSTANCE = new GlideOptsFactory();

    public GlideOptsFactory() {
        super(0);
    }

    @Override
    public final f_2 invoke() {
        return (f_2) ((f_2) ((f_2) ((f_2) new f_2().l(R.drawable.ic_channel_default))
                .g(R.drawable.ic_channel_default)).h(R.drawable.ic_channel_default)).f();
    }
}
