/*
 * Orders episode items by season alone; items sharing a season tie.
 */
package com.vellenix.tv

import java.util.Comparator

class AbrirPlayerSeasonComparator : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int {
        return compareValues(o1.season, o2.season)
    }
}
