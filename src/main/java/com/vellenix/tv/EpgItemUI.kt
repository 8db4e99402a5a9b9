/*
 * Holds one guide row for display, its time already formatted as text.
 */
package com.vellenix.tv

data class EpgItemUI(
    val channel: String,
    val time: String,
    val title: String,
    val desc: String
)
