/*
 * Holds one immutable snapshot of the screen state: settings, sign-in and loading status, the last
 * error, player and playback details, and any pending device login.
 */
package com.torratra.channelcheevos.tv

/**
 * Only settings must be supplied; the defaults describe a signed-out, idle state with nothing
 * playing.
 */
data class DreadTvUiState(
    val settings: DreadTvSettings,
    val authStatus: String = "Signed out",
    val isLoading: Boolean = false,
    val lastError: String? = null,
    val snapshot: DreadTvSnapshot? = null,
    val accessTokenPresent: Boolean = false,
    val isPlayerOpen: Boolean = false,
    val playbackUrl: String? = null,
    val deviceLogin: DeviceLoginChallenge? = null,
    val nowPlayingTitle: String? = null,
    val nowPlayingSource: String? = null,
)
