/*
 * Immutable series entry in which seriesId and tmdb_rating have defaults, so callers may omit
 * them.
 */
package com.vellenix.tv

data class SeriesItem(val nome: String, val logo: String, val category: String, val seriesId: String = "", val tmdb_rating: Float? = null)
