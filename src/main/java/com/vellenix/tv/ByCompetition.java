/*
 * Adds a tie-break to a wrapped comparator: only when the previous comparator returns zero are two
 * SportGameItem objects ordered by competition name, lowercased in the default locale so that
 * letter case never decides the order.
 */
package com.vellenix.tv;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;

public final class ByCompetition<T> implements Comparator {
    final Comparator previous;

    public ByCompetition(Comparator previous) {
        this.previous = previous;
    }

    @Override
    public final int compare(Object a, Object b) {
        int c = previous.compare(a, b);
        if (c != 0) return c;

        SportGameItem ga = (SportGameItem) a;
        String ca = ga.getCompeticao();

        Locale locale = Locale.getDefault();

        String competicaoA = ca.toLowerCase(locale);

        SportGameItem gb = (SportGameItem) b;
        String competicaoB = gb.getCompeticao().toLowerCase(locale);

        // compareValues falls back to String.compareTo on the lowercased names, so "copa" sorts
        // before "liga".
        return ComparisonsKt.compareValues(competicaoA, competicaoB);
    }
}
