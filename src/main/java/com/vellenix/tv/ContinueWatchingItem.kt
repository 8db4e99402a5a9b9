/*
 * Holds one continue-watching entry: type, title, optional poster, integer progress and optional
 * link and channel fields.
 */
package com.vellenix.tv

data class ContinueWatchingItem(
    val type: String,
    val title: String,
    val poster: String?,
    val progressPercent: Int,
    val subtitle: String? = null,
    val url: String? = null,
    val category: String? = null,
    val channelName: String? = null,
    val channelLogo: String? = null
)
