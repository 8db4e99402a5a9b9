/*
 * Holds a sports channel's name and image URL as a value.
 */
package com.vellenix.tv

data class SportChannel(
    val nome: String,
    val imgUrl: String
)
