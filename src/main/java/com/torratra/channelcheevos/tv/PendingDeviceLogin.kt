package com.torratra.channelcheevos.tv

/**
 * The device code being polled for, with the PKCE verifier it was requested with.
 */
data class PendingDeviceLogin(
    val deviceCode: String,
    val codeVerifier: String,
    val expiresAtMillis: Long,
)
