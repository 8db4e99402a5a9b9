/*
 * Orders strings without regard to letter case by lowercasing both in the default locale and
 * comparing the lowercased copies with compareValues.
 */
package com.vellenix.tv;

import java.util.Comparator;
import java.util.Locale;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigActivity$abrirBloqueioCategoriasSomenteDoTipo$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String string = (String) first;
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        String lowerCase = string.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String string2 = (String) second;
        Locale locale2 = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale2, "getDefault(...)");
        String lowerCase2 = string2.toLowerCase(locale2);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        // Comparing lowercased copies puts "alpha" before "Zeta", which a plain compareTo would
        // reverse because uppercase letters sort first; pairs that differ only in case return 0.
        return ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
