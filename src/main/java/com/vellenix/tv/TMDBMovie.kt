package com.vellenix.tv

/**
 * One entry of the top-10 feed (api/top10.php): title, logo and url as sent by the server.
 */
data class TMDBMovie(
    val title: String,
    val logo: String,
    val url: String
)
