/*
 * Builds a two-level ordering for EpisodeItem lists by wrapping a given comparator and adding the
 * episode number as the second key. Both arguments are cast to EpisodeItem, so any other element
 * type throws ClassCastException.
 */
package com.vellenix.tv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SerieEpisodesFastLoader$getEpisodes$$inlined$thenBy$1<T> implements Comparator {
    /**
     * The primary comparator, and any nonzero result it returns is passed through unchanged.
     */
    final Comparator $this_thenBy;

    public SerieEpisodesFastLoader$getEpisodes$$inlined$thenBy$1(Comparator comparator) {
        $this_thenBy = comparator;
    }

    // Falls back to the episode number when the first comparator sees a tie.
    @Override
    public final int compare(Object first, Object second) {
        int result = $this_thenBy.compare(first, second);
        return result == 0
                ? ComparisonsKt.compareValues(Integer.valueOf(((EpisodeItem) first).getEpisode()),
                Integer.valueOf(((EpisodeItem) second).getEpisode())) : result;
    }
}
