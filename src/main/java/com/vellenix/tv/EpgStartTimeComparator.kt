/*
 * Orders EPG items by ascending startTime so program lists can be sorted chronologically.
 */
package com.vellenix.tv

class EpgStartTimeComparator : Comparator<PlayerActivityTv.EPGItem> {
    override fun compare(a: PlayerActivityTv.EPGItem, b: PlayerActivityTv.EPGItem): Int =
        compareValues(a.startTime, b.startTime)
}
