/*
 * Immutable record of one match: both teams, their badge strings, time and date.
 */
package com.vellenix.tv

data class Game(
    val homeTeam: String,
    val awayTeam: String,
    val homeTeamBadge: String,
    val awayTeamBadge: String,
    val time: String,
    val date: String
)
