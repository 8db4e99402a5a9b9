/*
 * Compares two EpisodeItem objects by getSeason() through compareValues, giving the primary key
 * that the thenBy comparator wraps in SerieEpisodesFastLoader.
 */
package com.vellenix.tv;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SerieEpisodesFastLoader$getEpisodes$$inlined$compareBy$1<T> implements Comparator {
    // Orders episodes by season.
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((EpisodeItem) first).getSeason(), ((EpisodeItem) second).getSeason());
    }
}
