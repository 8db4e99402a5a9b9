/*
 * Wraps a Kotlin Function2 as a java.util.function.BiFunction; apply hands the stored combiner and
 * both arguments, in order, to LiveChannelAdapter.applyFunction.
 */
package com.vellenix.tv;

import java.util.function.BiFunction;

import kotlin.jvm.functions.Function2;

public final class BiFunctionAdapter implements BiFunction {
    public final Function2 combiner;

    public BiFunctionAdapter(Function2 combiner) {
        this.combiner = combiner;
    }

    @Override
    public final Object apply(Object first, Object second) {
        return LiveChannelAdapter.applyFunction(this.combiner, first, second);
    }
}
