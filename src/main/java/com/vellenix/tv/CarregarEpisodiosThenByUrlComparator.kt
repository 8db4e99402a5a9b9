/*
 * Breaks ties left by a previous episode comparator by comparing both URLs after each passes
 * through the activity's cleanUrl. The order therefore follows cleanUrl's output rather than the
 * raw strings.
 */
package com.vellenix.tv

import java.util.Comparator

class CarregarEpisodiosThenByUrlComparator(
    private val previous: Comparator<EpisodeItem>,
    private val activity: SeriesDetailsActivity
) : Comparator<EpisodeItem> {
    override fun compare(o1: EpisodeItem, o2: EpisodeItem): Int {
        var result = previous.compare(o1, o2)
        if (result == 0) {
            val url1 = activity.cleanUrl(o1.url)
            val url2 = activity.cleanUrl(o2.url)
            result = compareValues(url1, url2)
        }
        return result
    }
}
