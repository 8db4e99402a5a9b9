/*
 * Immutable value type grouping eight string fields that describe one football match, including
 * its link.
 */
package com.vellenix.tv

data class FootballGame(
    val campeonato: String,
    val timeCasa: String,
    val timeFora: String,
    val imagemCasa: String,
    val imagemFora: String,
    val horaJogo: String,
    val dataJogo: String,
    val linkJogo: String
)
