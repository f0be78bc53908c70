/*
 * Holds the server address and Keycloak client settings the TV app connects with. It is built from
 * build-time constants or from user-saved settings, and it derives the OAuth redirect URI from the
 * scheme.
 */
package com.torratra.channelcheevos.tv

import android.net.Uri

data class DreadTvConfig(
    val baseUrl: String,
    val keycloakIssuerUrl: String,
    val keycloakClientId: String,
    val redirectScheme: String,
) {
    val redirectUri: Uri = Uri.parse("$redirectScheme://oauth2redirect/callback")

    companion object {
        // Keep these in step with the fallbacks in DreadTvPreferences.load.
        fun fromBuildConfig(): DreadTvConfig = DreadTvConfig(
            baseUrl = BuildConfig.DREADTV_BASE_URL,
            keycloakIssuerUrl = "https://auth.example/realms/master",
            keycloakClientId = BuildConfig.KEYCLOAK_CLIENT_ID,
            redirectScheme = BuildConfig.KEYCLOAK_REDIRECT_SCHEME,
        )

        fun fromSettings(settings: DreadTvSettings): DreadTvConfig = DreadTvConfig(
            baseUrl = settings.baseUrl,
            keycloakIssuerUrl = settings.keycloakIssuerUrl,
            keycloakClientId = settings.keycloakClientId,
            redirectScheme = settings.redirectScheme,
        )
    }
}
