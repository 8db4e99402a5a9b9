/*
 * Maps any input string to the fixed text "?", whatever it holds.
 */
package com.vellenix.tv

/** Placeholder em [IPTVRepo.countSearchKidsSeries]. */
object IPTVRepoCountSearchKidsSeriesPlaceholder : Function1<String, CharSequence> {
    override fun invoke(value: String): CharSequence = "?"
}
