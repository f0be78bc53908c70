/*
 * Declares an empty class with no members, constructor parameters or behavior.
 */
package com.torratra.channelcheevos.tv

class DeviceLoginChallengeExternalSyntheticBackport0
