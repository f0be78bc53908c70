package com.torratra.channelcheevos.tv

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * Returns the first key whose value is a non-blank primitive. Null, blank, object or array values
 * fall through to the next key.
 */
internal fun JsonObject.getFirstString(vararg keys: String): String? {
    for (key in keys) {
        this[key]?.jsonPrimitiveOrNull()?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

internal fun parseChannels(payload: JsonObject?): List<DreadTvChannelSummary> {
    // A null payload, a missing "channels" key or a non-array value all give an empty list.
    val channels = payload?.get("channels")?.jsonArrayOrNull() ?: return emptyList()
    return channels.mapNotNull { element ->
        val item = element.jsonObjectOrNull() ?: return@mapNotNull null
        DreadTvChannelSummary(
            slug = item.getFirstString("slug"),
            sourceId = item.getFirstString("sourceId", "source_id"),
            displayName = item.getFirstString("displayName", "display_name"),
            currentTitle = item.getFirstString("currentTitle", "current_title"),
            currentItemTitle = item.getFirstString("currentItemTitle", "current_item_title"),
        )
    }
}

/**
 * Keys are sorted before taking the limit, so the output is stable whatever order the object
 * arrives in.
 */
fun JsonObject.compactSummary(limit: Int = 6): List<String> {
    return entries
        .sortedBy { it.key }
        .take(limit)
        .map { (key, value) ->
            "$key: ${value.renderCompactValue()}"
        }
}

private fun JsonElement.renderCompactValue(): String {
    return when (this) {
        is JsonPrimitive -> if (isString) content else toString()
        is JsonObject -> "object(${size})"
        is JsonArray -> "array($size)"
    }
}
