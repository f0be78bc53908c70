/*
 * Holds a device login challenge: user code, verification links, expiry and poll interval.
 */
package com.torratra.channelcheevos.tv

data class DeviceLoginChallenge(
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresInSeconds: Long,
    val pollIntervalSeconds: Long
)
