/*
 * Checks the parsing rules behind the snapshot, with no Android needed. It covers which key
 * spellings DreadTvSnapshot and parseChannels accept and in what order, and how blank or
 * non-string values fall through. It also covers how the now-playing title and the playback URL
 * are chosen and how compactSummary formats an object. Each case builds JSON from text with obj
 * and compares the values derived from it.
 */
package com.torratra.channelcheevos.tv

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SnapshotRulesTest {
    private fun obj(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun activeSourcePrefersCamelCaseAndSkipsNonObjects() {
        // When activeSource and active_source are both objects, only the camelCase one is read, so
        // Snake never appears.
        val both = DreadTvSnapshot(sources = obj(
            """{"activeSource": {"displayName": "Camel", "sourceId": "c1", "playbackEndpoint": "/c.ts"},
               "active_source": {"display_name": "Snake"}}"""
        ))
        assertEquals("Camel", both.activeSourceName)
        assertEquals("c1", both.activeSourceId)
        assertEquals("/c.ts", both.activePlaybackPath)

        // A string activeSource does not count, so the snake_case object is used with its
        // snake_case fields: display_name, source_id, playback_path and browser_endpoint.
        val snake = DreadTvSnapshot(sources = obj(
            """{"activeSource": "not an object",
               "active_source": {"display_name": "Snake", "source_id": "s1", "playback_path": "/p.ts",
                                 "browser_endpoint": "https://cdn.example/s.mp4"}}"""
        ))
        assertEquals("Snake", snake.activeSourceName)
        assertEquals("s1", snake.activeSourceId)
        assertEquals("/p.ts", snake.activePlaybackPath)
        assertEquals("https://cdn.example/s.mp4", snake.activeBrowserPlaybackUrl)
        // With no sources object at all, the name is null rather than an error.
        assertNull(DreadTvSnapshot().activeSourceName)
    }

    @Test
    fun parseChannelsReadsEitherSpellingAndBlanksFallThrough() {
        // In the first channel, the blank displayName falls through to display_name One, and the
        // object currentTitle falls through to current_title Show. The string element is skipped.
        // In the last channel, the number 7 is read as the string "7", and current_item_title
        // fills the last field.
        val channels = parseChannels(obj(
            """{"channels": [
                 {"slug": "one", "source_id": "s1", "displayName": " ", "display_name": "One",
                  "currentTitle": {"nested": 1}, "current_title": "Show"},
                 "skipped",
                 {"sourceId": 7, "current_item_title": "Item"}]}"""
        ))
        assertEquals(
            listOf(
                DreadTvChannelSummary("one", "s1", "One", "Show", null),
                DreadTvChannelSummary(null, "7", null, null, "Item"),
            ),
            channels,
        )
        // A channels value that is not an array gives an empty list, and so does a null root.
        assertEquals(emptyList<DreadTvChannelSummary>(), parseChannels(obj("""{"channels": {}}""")))
        assertEquals(emptyList<DreadTvChannelSummary>(), parseChannels(null))
        // getFirstString skips null, an array and an empty string, and a missing key too, so d
        // gives null as well.
        assertNull(obj("""{"a": null, "b": [1], "c": ""}""").getFirstString("a", "b", "c", "d"))
    }

    @Test
    fun nowPlayingTitleFallsBackFromItemToChannelToLiveNow() {
        assertEquals("Item", DreadTvChannelSummary(currentTitle = "Show", currentItemTitle = "Item").nowPlayingTitle)
        assertEquals("Show", DreadTvChannelSummary(currentTitle = "Show", currentItemTitle = " ").nowPlayingTitle)
        assertEquals("Live now", DreadTvChannelSummary(currentTitle = "").nowPlayingTitle)
    }

    @Test
    fun playbackUrlPrefersBrowserUrlThenJoinsPathToBaseUrl() {
        fun snapshot(source: String) = DreadTvSnapshot(sources = obj("""{"activeSource": $source}"""))
        val repository = DreadTvRepository("http://tv.local:8080/base")
        assertEquals(
            "https://cdn.example/live.mp4",
            repository.playbackUrl(snapshot("""{"browserEndpoint": "https://cdn.example/live.mp4", "playbackEndpoint": "/x"}""")),
        )
        assertEquals("https://cdn.example/a.ts", repository.playbackUrl(snapshot("""{"playbackEndpoint": "https://cdn.example/a.ts"}""")))
        assertEquals("http://tv.local:8080/base/live/a.ts", repository.playbackUrl(snapshot("""{"playbackEndpoint": "/live/a.ts"}""")))
        assertEquals("http://tv.local/live/a.ts", DreadTvRepository("http://tv.local/").playbackUrl(snapshot("""{"playback_path": "live/a.ts"}""")))
        // No URL comes back when the source has no path fields or there is no snapshot.
        assertNull(repository.playbackUrl(snapshot("""{"displayName": "No stream"}""")))
        assertNull(repository.playbackUrl(null))
    }

    @Test
    fun compactSummarySortsKeysAndTakesTheLimit() {
        // Keys are sorted: db, flag, jobs, status, z. The first three give db: object(1) for one
        // field, flag: true, and jobs: array(2) for two elements. With no limit, the fourth entry
        // is status: ok, so the default limit is at least four.
        val health = obj("""{"z": 1, "status": "ok", "db": {"a": 1}, "jobs": [1, 2], "flag": true}""")
        assertEquals(listOf("db: object(1)", "flag: true", "jobs: array(2)"), health.compactSummary(limit = 3))
        assertEquals("status: ok", health.compactSummary()[3])
    }
}
