/*
 * Adds a first-team tie-break to a wrapped comparator: when the previous comparator returns zero,
 * items are ordered by getTime1 lowercased in the default locale, so "Alpha" and "alpha" compare
 * equal.
 */
package com.vellenix.tv;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;

public final class ByTeam1<T> implements Comparator {
    final Comparator previous;

    public ByTeam1(Comparator previous) {
        this.previous = previous;
    }

    @Override
    public final int compare(Object a, Object b) {
        int c = previous.compare(a, b);
        // A nonzero result from the inner chain always wins, and this key is read only on ties.
        if (c != 0) return c;

        SportGameItem ga = (SportGameItem) a;
        String ta = ga.getTime1();

        Locale locale = Locale.getDefault();

        String time1A = ta.toLowerCase(locale);

        SportGameItem gb = (SportGameItem) b;
        String time1B = gb.getTime1().toLowerCase(locale);

        return ComparisonsKt.compareValues(time1A, time1B);
    }
}
