/*
 * Checks DreadTvPreferences against Robolectric's SharedPreferences. A fresh store loads settings
 * equal to the BuildConfig defaults and no session. A blank access token is not kept as a session.
 * A later session replaces an earlier one, and clearing the session leaves the saved settings.
 */
package com.torratra.channelcheevos.tv

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DreadTvPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = DreadTvPreferences(context)

    @Test
    fun defaultsMatchTheBuildConfigAndNoSession() {
        val saved = preferences.load()
        val defaults = DreadTvConfig.fromBuildConfig()
        assertEquals(DreadTvConfig.fromSettings(saved.settings), defaults)
        assertNull(saved.session)
    }

    @Test
    fun sessionNeedsANonBlankTokenAndClearingKeepsTheSettings() {
        val settings = DreadTvSettings("http://127.0.0.1:1", "https://127.0.0.1:2/realms/tv", "tv", "scheme")
        preferences.saveSettings(settings)
        // A token of a single space counts as blank, so load() gives no session even though a
        // refresh token was passed.
        preferences.saveSession(DreadTvSession(" ", "refresh", null))
        assertNull(preferences.load().session)

        preferences.saveSession(DreadTvSession("access", "refresh", "id"))
        preferences.saveSession(DreadTvSession("access2", null, "id2"))
        assertEquals(DreadTvSession("access2", null, "id2"), preferences.load().session)
        // Reads the store directly. Saving a session whose refresh token is null has to remove the
        // refresh_token key left by the session saved before it, not keep it.
        val raw = context.getSharedPreferences("dreadtv_tv_prefs", Context.MODE_PRIVATE)
        assertFalse(raw.contains("refresh_token"))

        preferences.clearSession()
        assertEquals(DreadTvSavedState(settings, null), preferences.load())
    }
}
