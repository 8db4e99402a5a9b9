package com.vellenix.tv;

import java.util.function.BiFunction;

/**
 * Raw BiFunction with no logic of its own. It hands the stored combiner and both operands to
 * LiveChannelAdapter.applyFunction.
 */
public final class BiFunctionAdapter implements BiFunction {
    public final P1.c_2 combiner;

    public BiFunctionAdapter(P1.c_2 combiner) {
        this.combiner = combiner;
    }

    @Override
    public final Object apply(Object first, Object second) {
        return LiveChannelAdapter.applyFunction(this.combiner, first, second);
    }
}
