/*
 * Holds one movie entry. movieId defaults to empty and tmdb_rating to null.
 */
package com.vellenix.tv

data class MovieItem(
    val nome: String,
    val logo: String,
    val url: String,
    val category: String,
    val movieId: String = "",
    val tmdb_rating: Float? = null
)
