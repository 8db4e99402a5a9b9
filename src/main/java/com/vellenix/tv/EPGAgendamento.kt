/*
 * Value record pairing a channel's name, logo and URL with a titled slot, start, end and status.
 */
package com.vellenix.tv

data class EPGAgendamento(
    val id: Long,
    val canalNome: String,
    val canalLogo: String,
    val canalUrl: String,
    val titulo: String,
    val inicio: Long,
    val fim: Long,
    val status: String
)
