/*
 * Holds one programme guide entry with its title, start and end times and description.
 */
package com.vellenix.tv

data class EPGItem(
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val description: String
)
