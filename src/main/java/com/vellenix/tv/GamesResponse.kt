/*
 * Wraps a list of Game records under the single field events.
 */
package com.vellenix.tv

data class GamesResponse(
    val events: List<Game>
)
