/*
 * Drives MainActivity under Robolectric against a Keycloak HTTPS server (KeycloakStub) and a
 * DreadTV HTTP server (DreadTvStub). JUnit builds both fresh for each test, and stopStandIns
 * closes them. launchApp writes the two servers' addresses into the app's preferences. After that,
 * each test waits with waitUntil on the view model's state or on the semantics text while the main
 * looper runs. A device code is approved by fetching its verification link from the test, which
 * the next token poll then sees. The browser test registers a browser package so AppAuth can
 * start, and the last test drives KeycloakAuthManager with no activity.
 */
package com.torratra.channelcheevos.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.view.KeyEvent
import androidx.core.view.allViews
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DreadTvStub
import stubs.KeycloakStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keycloak = KeycloakStub(CLIENT_ID)
    /**
     * The server starts with one source, news, marked active, and one channel whose currentTitle
     * the now-playing strip should show. Tests change these later through the stub's volatile
     * properties.
     */
    private val dreadTv = DreadTvStub(
        keycloak::isIssued,
        stream = ByteArray(188) { 0x47 },
        sources = listOf(jsonOf("sourceId" to "news", "displayName" to "News", "playbackEndpoint" to "/live/news.ts")),
        activeSourceId = "news",
        channels = listOf(jsonOf("sourceId" to "news", "displayName" to "News", "currentTitle" to "Evening bulletin")),
    )

    /**
     * JUnit runs this after every test, failed ones included, so both servers release their ports.
     */
    @After
    fun stopStandIns() {
        keycloak.close()
        dreadTv.close()
    }

    /**
     * Waits for a device code and fetches its verification_uri_complete, which KeycloakStub takes
     * as the user approving that code. Then it waits until the app's next token poll succeeds and
     * the player opens.
     */
    private fun MainActivity.approveDeviceCode() {
        waitUntil { state.deviceLogin != null }
        URL(state.deviceLogin!!.verificationUriComplete).readText()
        waitUntil { state.isPlayerOpen }
    }

    /**
     * Sends a full press, down then up, through the activity's own key dispatch.
     */
    private fun MainActivity.pressKey(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * After sign-in by device code, a second launch must open the player from the saved session.
     * The test checks this by counting the auth/device request lines before and after the second
     * launch; the count must not change.
     */
    @Test
    fun deviceSignInPlaysTheActiveChannelAndTheSessionResumesAtLaunch() {
        val activity = launchApp(keycloak, dreadTv).get()
        waitUntil { "Or visit ${keycloak.issuer}/device" in activity.screenTexts() }
        // The QR code is only visible through its content description, which screenTexts collects
        // along with the text.
        val challenge = activity.state.deviceLogin!!
        assertTrue(activity.screenTexts().containsAll(listOf(challenge.userCode, "QR code for DreadTV sign in")))

        activity.approveDeviceCode()
        val session = DreadTvPreferences(app).load().session!!
        assertTrue(keycloak.isIssued(session.accessToken))
        // The playback URL is the server's base URL joined with the active source's
        // playbackEndpoint.
        assertEquals("${dreadTv.baseUrl}/live/news.ts", activity.state.playbackUrl)
        waitUntil { activity.screenTexts().containsAll(listOf("Evening bulletin", "From News")) }
        // Shows the player really requested the stream, since DreadTvStub logs every request line,
        // not just that the URL was set.
        waitUntil { "GET /live/news.ts" in dreadTv.requests }

        val deviceRequests = keycloak.requests.count { "auth/device" in it }
        val resumed = launchApp(keycloak, dreadTv).get()
        waitUntil { resumed.state.isPlayerOpen }
        assertNull(resumed.state.deviceLogin)
        assertEquals(deviceRequests, keycloak.requests.count { "auth/device" in it })
    }

    @Test
    fun signInErrorsShowTheMessageAndTryAgainShowsANewCode() {
        val unknownClient = launchApp(keycloak, dreadTv, clientId = "unknown").get()
        waitUntil { unknownClient.screenTexts().containsAll(listOf("Client unknown is not known to this realm", "Try again")) }

        val activity = launchApp(keycloak, dreadTv).get()
        waitUntil { activity.state.deviceLogin != null }
        val firstCode = activity.state.deviceLogin!!.userCode
        // Sets every code's expiry to 0, so the app's next poll gets expired_token.
        keycloak.expireDeviceCodes()
        waitUntil { activity.screenTexts().containsAll(listOf("The device code has expired", "Try again")) }
        activity.click("Try again")
        waitUntil { activity.state.deviceLogin != null }
        assertNotEquals(firstCode, activity.state.deviceLogin!!.userCode)
        assertTrue(activity.state.deviceLogin!!.userCode in activity.screenTexts())
    }

    @Test
    fun browserSignInEndsSignedInAndAFailedOneClearsTheSession() {
        // AppAuth signs in only where a browser is installed.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = browser.packageName
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
        val activity = launchApp(keycloak, dreadTv).get()

        // Taps the login menu item, then checks that the page AppAuth opens is the realm's auth
        // endpoint. With redirect, the test fetches that page and hands the Location header (the
        // redirect URI with code and state) to AppAuth as its response intent. Without it, AppAuth
        // gets no response and reports a cancelled flow.
        fun signInInBrowser(redirect: Boolean) {
            shadowOf(activity).clickMenuItem(R.string.login)
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
            val page = shadowOf(management.get()).nextStartedActivity.data!!
            assertTrue(page.toString().startsWith("${keycloak.issuer}/protocol/openid-connect/auth?"))
            if (redirect) {
                val connection = URL(page.toString()).openConnection() as HttpURLConnection
                // The code is taken from the 302's Location header instead of being followed.
                connection.instanceFollowRedirects = false
                val location = Uri.parse(connection.getHeaderField("Location"))
                management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, location))
            }
            // Pausing then resuming makes the management activity act on what it holds: the
            // response given to it, or none, which ends as a cancellation.
            management.pause().resume()
            val result = shadowOf(management.get())
            shadowOf(activity).receiveResult(request, result.resultCode, result.resultIntent)
        }

        signInInBrowser(redirect = true)
        waitUntil { activity.state.isPlayerOpen }
        assertTrue(keycloak.isIssued(DreadTvPreferences(app).load().session!!.accessToken))

        activity.pressKey(KeyEvent.KEYCODE_BACK)
        // A failed browser sign-in must clear the stored session and set the status to Signed out,
        // although the attempt before it had succeeded.
        signInInBrowser(redirect = false)
        waitUntil { "User cancelled flow" in activity.screenTexts() }
        assertNull(DreadTvPreferences(app).load().session)
        assertEquals("Signed out", activity.state.authStatus)
    }

    @Test
    fun refreshLoadsTheSnapshotAgainAndSignOutShowsANewCode() {
        val activity = launchApp(keycloak, dreadTv).get()
        activity.approveDeviceCode()
        dreadTv.sources += jsonOf("sourceId" to "film", "displayName" to "Film", "playbackEndpoint" to "/live/film.ts")
        dreadTv.activeSourceId = "film"
        dreadTv.channels = listOf(jsonOf("sourceId" to "film", "displayName" to "Film", "currentItemTitle" to "Late film"))
        shadowOf(activity).clickMenuItem(R.string.refresh)
        waitUntil { "Late film" in activity.screenTexts() }
        // The open player view shows the new address's player, not the released one.
        val playerView = activity.window.decorView.allViews.filterIsInstance<PlayerView>().single()
        assertEquals("${dreadTv.baseUrl}/live/film.ts", playerView.player?.currentMediaItem?.localConfiguration?.uri?.toString())

        // Read before sign-out, so the next assertion shows that only the session was removed.
        val settings = DreadTvPreferences(app).load().settings
        shadowOf(activity).clickMenuItem(R.string.sign_out)
        // Checked right after the click, with no wait, so clearing the session has to happen at
        // once.
        assertEquals(DreadTvSavedState(settings, null), DreadTvPreferences(app).load())
        waitUntil { "Or visit ${keycloak.issuer}/device" in activity.screenTexts() }
        assertFalse(activity.state.isPlayerOpen)
    }

    @Test
    fun backClosesThePlayerAndTheCentreKeyOpensIt() {
        val activity = launchApp(keycloak, dreadTv).get()
        activity.approveDeviceCode()
        activity.pressKey(KeyEvent.KEYCODE_BACK)
        waitUntil { "Episode Playing" !in activity.screenTexts() }
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { "Episode Playing" in activity.screenTexts() }

        dreadTv.activeSourceId = null
        shadowOf(activity).clickMenuItem(R.string.refresh)
        // Waits on both flags, so the snapshot without an active source has finished loading
        // before the key is pressed.
        waitUntil { !activity.state.isPlayerOpen && !activity.state.isLoading }
        activity.pressKey(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { "No playable live source is available yet." in activity.screenTexts() }
    }

    @Test
    fun nowPlayingComesFromTheActiveSourceIdThenNameThenFirstChannel() {
        val activity = launchApp(keycloak, dreadTv).get()
        activity.approveDeviceCode()
        fun nowPlaying(vararg channels: Pair<String, String>): Pair<String?, String?> {
            dreadTv.channels = channels.map { (sourceId, name) -> jsonOf("sourceId" to sourceId, "displayName" to name, "currentTitle" to "On $name") }
            activity.viewModel.refreshSnapshot()
            waitUntil { !activity.state.isLoading }
            return activity.state.nowPlayingTitle to activity.state.nowPlayingSource
        }
        assertEquals("On Match" to "Match", nowPlaying("other" to "First", "NEWS" to "Match"))
        assertEquals("On news" to "news", nowPlaying("other" to "First", "x" to "news"))
        assertEquals("On First" to "First", nowPlaying("other" to "First", "x" to "Second"))
        assertEquals("News" to null, nowPlaying())
    }

    @Test
    fun devicePollSlowsDownByFiveSecondsAndReportsOtherErrors() = runBlocking {
        val slowKeycloak = KeycloakStub(CLIENT_ID, intervalSeconds = 2)
        val settings = DreadTvSettings(dreadTv.baseUrl, slowKeycloak.issuer, CLIENT_ID, BuildConfig.KEYCLOAK_REDIRECT_SCHEME)
        val manager = KeycloakAuthManager(app, DreadTvConfig.fromSettings(settings))
        URL(manager.beginDeviceLogin().verificationUriComplete).readText()
        val started = System.currentTimeMillis()
        val session = withTimeout(20_000) { manager.awaitDeviceLogin(initialIntervalSeconds = 1) }
        assertTrue(slowKeycloak.isIssued(session.accessToken))
        assertTrue(System.currentTimeMillis() - started >= 7_000)

        // This code expires before its first poll, so awaitDeviceLogin must throw with the
        // server's error_description as its message.
        manager.beginDeviceLogin()
        slowKeycloak.expireDeviceCodes()
        val error = runCatching { manager.awaitDeviceLogin(initialIntervalSeconds = 1) }.exceptionOrNull()
        assertEquals("The device code has expired", error?.message)
        slowKeycloak.close()
    }
}
