/*
 * Holds the tokens from a login; only the access token is required.
 */
package com.torratra.channelcheevos.tv

data class AuthSession(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?
)
