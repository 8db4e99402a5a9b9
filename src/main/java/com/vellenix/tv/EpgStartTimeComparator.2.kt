package com.vellenix.tv

/**
 * Sorts by startTime with the earliest first. Every element must be a non-null EPGItem, or the
 * cast throws.
 */
class EpgStartTimeComparator<T>() : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues((o1 as PlayerActivityTv.EPGItem).startTime, (o2 as PlayerActivityTv.EPGItem).startTime)
    }
}
