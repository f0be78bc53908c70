/*
 * Pairs the settings with a session that may be null.
 */
package com.torratra.channelcheevos.tv

data class DreadTvSavedState(
    val settings: DreadTvSettings,
    val session: DreadTvSession?,
)
