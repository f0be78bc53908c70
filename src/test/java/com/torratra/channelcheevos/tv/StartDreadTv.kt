package com.torratra.channelcheevos.tv

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DreadTvStub
import stubs.KeycloakStub

/**
 * The README's start command: runs both stand-ins and the app under Robolectric, printing each
 * new screen, until a little after the player opens or for five minutes. Not one of the tests
 * (its name matches none of surefire's patterns). -Dstream=FILE gives the stream to serve.
 */
@RunWith(RobolectricTestRunner::class)
class StartDreadTv {
    @Test
    fun run() {
        val stream = System.getProperty("stream")?.let { File(it).readBytes() } ?: ByteArray(0)
        KeycloakStub(CLIENT_ID).use { keycloak ->
            DreadTvStub(
                keycloak::isIssued,
                stream,
                sources = listOf(jsonOf("sourceId" to "main", "displayName" to "DreadTV Main", "playbackEndpoint" to "/live/main.ts")),
                activeSourceId = "main",
                channels = listOf(jsonOf("sourceId" to "main", "displayName" to "DreadTV Main", "currentTitle" to "Night of the Living Dead")),
            ).use { dreadTv ->
                println("Keycloak stand-in: ${keycloak.issuer}\nDreadTV stand-in: ${dreadTv.baseUrl}")
                val activity = launchApp(keycloak, dreadTv).get()
                var screen = emptyList<String>()
                var stopAt = System.currentTimeMillis() + 5 * 60_000
                waitUntil(seconds = 5 * 60 + 10) {
                    val texts = activity.screenTexts()
                    if (texts != screen) {
                        screen = texts
                        println("Screen: ${texts.joinToString(" | ")}")
                        activity.state.deviceLogin?.let { println("Sign in: curl -k '${it.verificationUriComplete}'") }
                    }
                    if (activity.state.isPlayerOpen) stopAt = minOf(stopAt, System.currentTimeMillis() + 5_000)
                    System.currentTimeMillis() > stopAt
                }
            }
        }
    }
}
