/*
 * Holds one live channel or game. categoria defaults to empty.
 */
package com.vellenix.tv

data class LiveItem(
    val nome: String,
    val logo: String,
    val url: String,
    val epg: String,
    val categoria: String = ""
)
