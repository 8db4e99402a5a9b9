/*
 * Adds a start-time tie-break to a wrapped comparator: when the previous comparator ties, items
 * are ordered by the adapter's horarioOrdenacao value, earliest first.
 */
package com.vellenix.tv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ByStartTime<T> implements Comparator {
    final Comparator previous;
    final SportGamesPremiumAdapter adapter;

    public ByStartTime(Comparator previous, SportGamesPremiumAdapter adapter) {
        this.previous = previous;
        this.adapter = adapter;
    }

    @Override
    public final int compare(Object a, Object b) {
        int r = previous.compare(a, b);
        if (r != 0) return r;

        SportGameItem ga = (SportGameItem) a;
        // Games without a parsable start time get Long.MAX_VALUE, so they sort after every game
        // that has a time.
        Long ha = adapter.horarioOrdenacao(ga);

        SportGameItem gb = (SportGameItem) b;
        Long hb = adapter.horarioOrdenacao(gb);

        return ComparisonsKt.compareValues(ha, hb);
    }
}
