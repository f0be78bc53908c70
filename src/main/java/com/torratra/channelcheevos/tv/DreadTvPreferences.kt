/*
 * Stores server and Keycloak settings and the token session in a private SharedPreferences file,
 * and load restores both as one saved state. Any setting never written falls back to a build-time
 * value. saveSettings and saveSession write independently, and clearSession removes only the
 * tokens, so the settings stay in place.
 */
package com.torratra.channelcheevos.tv

import android.content.Context
import android.content.SharedPreferences

class DreadTvPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): DreadTvSavedState {
        // getString's default covers an absent key. The elvis repeats that default so each setting
        // is non-null for Kotlin despite the nullable return type.
        val settings = DreadTvSettings(
            baseUrl = prefs.getString(KEY_BASE_URL, BuildConfig.DREADTV_BASE_URL) ?: BuildConfig.DREADTV_BASE_URL,
            keycloakIssuerUrl = prefs.getString(KEY_KEYCLOAK_ISSUER_URL, "https://auth.example/realms/master")
                ?: "https://auth.example/realms/master",
            keycloakClientId = prefs.getString(KEY_KEYCLOAK_CLIENT_ID, BuildConfig.KEYCLOAK_CLIENT_ID)
                ?: BuildConfig.KEYCLOAK_CLIENT_ID,
            redirectScheme = prefs.getString(KEY_REDIRECT_SCHEME, BuildConfig.KEYCLOAK_REDIRECT_SCHEME)
                ?: BuildConfig.KEYCLOAK_REDIRECT_SCHEME,
        )
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null)
        // A missing or blank access token gives no session at all, even when refresh or ID tokens
        // are still stored.
        val session = if (accessToken.isNullOrBlank()) {
            null
        } else {
            DreadTvSession(
                accessToken = accessToken,
                refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null),
                idToken = prefs.getString(KEY_ID_TOKEN, null),
            )
        }
        return DreadTvSavedState(settings, session)
    }

    fun saveSettings(settings: DreadTvSettings) {
        prefs.edit()
            .putString(KEY_BASE_URL, settings.baseUrl)
            .putString(KEY_KEYCLOAK_ISSUER_URL, settings.keycloakIssuerUrl)
            .putString(KEY_KEYCLOAK_CLIENT_ID, settings.keycloakClientId)
            .putString(KEY_REDIRECT_SCHEME, settings.redirectScheme)
            .apply()
    }

    fun saveSession(session: DreadTvSession) {
        // apply commits asynchronously. A null refresh or ID token removes that key, because
        // putString with null acts as remove.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_ID_TOKEN, session.idToken)
            .apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_ID_TOKEN)
            .apply()
    }

    /**
     * These key strings name data already stored, so renaming one makes load miss values saved
     * under the old name.
     */
    companion object {
        private const val PREFS_NAME = "dreadtv_tv_prefs"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_KEYCLOAK_ISSUER_URL = "keycloak_issuer_url"
        private const val KEY_KEYCLOAK_CLIENT_ID = "keycloak_client_id"
        private const val KEY_REDIRECT_SCHEME = "redirect_scheme"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ID_TOKEN = "id_token"
    }
}
