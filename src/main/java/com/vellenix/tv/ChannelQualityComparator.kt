/*
 * Sorts LiveItems by a quality score taken from the lowercase name, highest first. Equal scores
 * compare as 0.
 */
package com.vellenix.tv

import java.util.Comparator

class ChannelQualityComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        fun qualityScore(item: LiveItem): Int {
            val nome = item.nome.lowercase()
            // Checks run from best to worst because "uhd" and "fhd" also contain "hd", so "Canal
            // FHD" scores 3.
            return when {
                "uhd" in nome || "4k" in nome -> 4
                "fhd" in nome -> 3
                "hd" in nome -> 2
                "sd" in nome -> 1
                else -> 0
            }
        }
        val a = o as LiveItem
        val b = o1 as LiveItem
        return qualityScore(b).compareTo(qualityScore(a)) // maior qualidade primeiro
    }
}
