/*
 * Groups four required strings: base URL, Keycloak issuer, client ID, redirect scheme.
 */
package com.torratra.channelcheevos.tv

data class DreadTvSettings(
    val baseUrl: String,
    val keycloakIssuerUrl: String,
    val keycloakClientId: String,
    val redirectScheme: String,
)
