/*
 * Orders kids entries by the natural order of each title after it passes through the activity's
 * normalizar.
 */
package com.vellenix.tv

class KidsEntryTitleComparator(private val activity: KidsContentActivity) : Comparator<KidsContentActivity.KidsEntry> {

    override fun compare(a: KidsContentActivity.KidsEntry, b: KidsContentActivity.KidsEntry): Int {
        return compareValues(activity.normalizar(a.title()), activity.normalizar(b.title()))
    }
}
