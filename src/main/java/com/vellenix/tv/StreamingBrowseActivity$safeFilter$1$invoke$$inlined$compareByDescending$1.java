/*
 * Compares kotlin Pair values by their second component with the arguments swapped, so a pair
 * scoring 800 sorts ahead of one scoring 250.
 */
package com.vellenix.tv;

import java.util.Comparator;

import kotlin.Pair;

public final class StreamingBrowseActivity$safeFilter$1$invoke$$inlined$compareByDescending$1<T> implements Comparator {
    // maior pontuação primeiro
    @Override
    public final int compare(Object left, Object right) {
        return ((Comparable) ((Pair) right).getSecond()).compareTo(((Pair) left).getSecond());
    }
}
