package com.vellenix.tv

/**
 * One game of the home screen's premium games row. The texts are never null; the image URLs may
 * be, and then the card shows its fallback drawable.
 */
data class SportGameItem(
    val competicao: String,
    val time1: String,
    val time2: String,
    val horario: String,
    val dataJogo: String,
    val status: String,
    val canais: List<SportChannel>,
    val imgCompeticaoUrl: String? = null,
    val imgTime1Url: String? = null,
    val imgTime2Url: String? = null
)
