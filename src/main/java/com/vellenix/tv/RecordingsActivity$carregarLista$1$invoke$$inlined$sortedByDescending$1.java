/*
 * Orders files by `lastModified` with the arguments swapped (second before first), so a later
 * timestamp compares as smaller.
 */
package com.vellenix.tv;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Newest recording first.
public final class RecordingsActivity$carregarLista$1$invoke$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((File) t2).lastModified(), ((File) t).lastModified());
    }
}
