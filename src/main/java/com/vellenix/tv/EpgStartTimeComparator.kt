package com.vellenix.tv

class EpgStartTimeComparator : Comparator<PlayerActivityTv.EPGItem> {
    /**
     * Earliest startTime first, and equal start times compare as 0.
     */
    override fun compare(a: PlayerActivityTv.EPGItem, b: PlayerActivityTv.EPGItem): Int =
        compareValues(a.startTime, b.startTime)
}
