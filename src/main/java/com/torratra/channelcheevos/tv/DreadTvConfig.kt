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
        // Fixed values. Keep them in step with the fallbacks in DreadTvPreferences.load.
        fun fromBuildConfig(): DreadTvConfig = DreadTvConfig(
            baseUrl = "https://tv.example",
            keycloakIssuerUrl = "https://auth.example/realms/master",
            keycloakClientId = "YOUR_KEYCLOAK_CLIENT_ID",
            redirectScheme = "com.torratra.channelcheevos.tv",
        )

        fun fromSettings(settings: DreadTvSettings): DreadTvConfig = DreadTvConfig(
            baseUrl = settings.baseUrl,
            keycloakIssuerUrl = settings.keycloakIssuerUrl,
            keycloakClientId = settings.keycloakClientId,
            redirectScheme = settings.redirectScheme,
        )
    }
}
