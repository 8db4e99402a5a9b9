/*
 * Orders items by ascending season, and every item must be an EpisodeItem.
 */
package com.vellenix.tv

import java.util.Comparator

class EpisodeSeasonComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as EpisodeItem).season, (b as EpisodeItem).season)
}
