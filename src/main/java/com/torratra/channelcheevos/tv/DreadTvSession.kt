/*
 * Holds a required access token plus optional refresh and ID tokens.
 */
package com.torratra.channelcheevos.tv

data class DreadTvSession(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
)
