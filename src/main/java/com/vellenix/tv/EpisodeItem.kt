/*
 * Holds one episode's season and episode numbers, url, logo and a title that defaults to empty.
 */
package com.vellenix.tv

data class EpisodeItem(
    val season: Int,
    val episode: Int,
    val url: String,
    val logo: String,
    val title: String = ""
)
