/*
 * Immutable data holder for one series' name, images, category, plot and numeric rating.
 */
package com.vellenix.tv

data class SeriesInfoFull(
    val nome: String, val poster: String, val categoria: String,
    val plot: String, val rating: Float, val backdrop: String
)
