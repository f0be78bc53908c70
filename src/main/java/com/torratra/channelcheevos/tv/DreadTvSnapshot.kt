/*
 * Holds optional health, readiness and source data plus channel summaries. Getters read the active
 * source object from sources and look up each field under several key spellings, so both camelCase
 * and snake_case JSON are accepted.
 */
package com.torratra.channelcheevos.tv

import kotlinx.serialization.json.JsonObject

data class DreadTvSnapshot(
    val health: JsonObject? = null,
    val ready: String? = null,
    val sources: JsonObject? = null,
    val channels: List<DreadTvChannelSummary> = emptyList(),
) {
    /**
     * Falls back to the snake_case key whenever the camelCase lookup yields null; null sources
     * gives null.
     */
    private val activeSource: JsonObject?
        get() = sources?.get("activeSource")?.jsonObjectOrNull()
            ?: sources?.get("active_source")?.jsonObjectOrNull()

    val activeSourceName: String?
        get() = activeSource?.getFirstString("displayName", "display_name")

    val activeSourceId: String?
        get() = activeSource?.getFirstString("sourceId", "source_id")

    val activePlaybackPath: String?
        get() = activeSource?.getFirstString("playbackEndpoint", "playback_endpoint", "playback_path")

    val activeBrowserPlaybackUrl: String?
        get() = activeSource?.getFirstString("browserEndpoint", "browser_endpoint")
}
