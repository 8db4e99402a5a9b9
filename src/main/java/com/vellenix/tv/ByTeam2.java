/*
 * Adds a second-team tie-break to a wrapped comparator: when the previous comparator ties, items
 * are ordered by getTime2 lowercased in the default locale.
 */
package com.vellenix.tv;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;

public final class ByTeam2<T> implements Comparator {
    final Comparator previous;

    public ByTeam2(Comparator previous) {
        this.previous = previous;
    }

    @Override
    public final int compare(Object a, Object b) {
        int c = previous.compare(a, b);
        // In the adapter's sort chain this wrapper is outermost, so its key is the last one
        // consulted and decides only when every earlier key is equal.
        if (c != 0) return c;

        SportGameItem ga = (SportGameItem) a;
        String ta = ga.getTime2();

        Locale locale = Locale.getDefault();

        String time2A = ta.toLowerCase(locale);

        SportGameItem gb = (SportGameItem) b;
        String time2B = gb.getTime2().toLowerCase(locale);

        return ComparisonsKt.compareValues(time2A, time2B);
    }
}
