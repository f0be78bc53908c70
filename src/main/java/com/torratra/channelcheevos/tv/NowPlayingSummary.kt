package com.torratra.channelcheevos.tv

/**
 * What the player's now-playing strip shows; either part may be unknown.
 */
data class NowPlayingSummary(
    val title: String?,
    val source: String?,
)
