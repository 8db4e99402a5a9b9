/*
 * Wraps another episode comparator and breaks only the ties it reports, using episode number.
 */
package com.vellenix.tv

import java.util.Comparator

class AbrirPlayerThenByEpisodeComparator(
    private val previous: Comparator<EpisodeItem>
) : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int {
        val result = previous.compare(o1, o2)
        return if (result == 0) compareValues(o1.episode, o2.episode) else result
    }
}
