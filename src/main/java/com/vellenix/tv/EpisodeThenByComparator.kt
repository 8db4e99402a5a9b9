/*
 * Wraps a base comparator and breaks its ties by ascending episode number, and every item must be
 * an EpisodeItem.
 */
package com.vellenix.tv

import java.util.Comparator

class EpisodeThenByComparator<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        return if (c != 0) c
        else compareValues((a as EpisodeItem).episode, (b as EpisodeItem).episode)
    }
}
