/*
 * Calls the server's REST API through Retrofit and OkHttp, adding the current bearer token to each
 * request, and turns the responses into a snapshot and a playback URL. updateAccessToken sets the
 * token that the interceptor reads on every later call. refreshSnapshot queries four endpoints in
 * turn and turns each failure into null or empty. Top-level helpers read loosely shaped JSON,
 * accept camelCase or snake_case keys, and drop malformed channel entries.
 */
package com.torratra.channelcheevos.tv

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class DreadTvRepository(private val baseUrl: String) {
    /**
     * A null token sends requests without an Authorization header. The atomic reference lets one
     * thread change the token while requests read it on another.
     */
    private val tokenRef = AtomicReference<String?>(null)
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .addInterceptor(
            Interceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    // The token is read per request, so a new token applies to the next call
                    // without rebuilding the client.
                    tokenRef.get()?.let { token ->
                        header("Authorization", "Bearer $token")
                    }
                }.build()
                chain.proceed(request)
            }
        )
        .build()

    /**
     * Retrofit rejects a base URL without a trailing slash, which is why normalizeBaseUrl is
     * applied here.
     */
    private val service = Retrofit.Builder()
        .baseUrl(normalizeBaseUrl(baseUrl))
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .client(client)
        .build()
        .create(DreadTvApiService::class.java)

    fun updateAccessToken(accessToken: String?) {
        tokenRef.set(accessToken)
    }

    suspend fun refreshSnapshot(): DreadTvSnapshot {
        // runCatching turns any network, HTTP or parse failure into null, so one failing endpoint
        // still leaves the others in the snapshot.
        val health = runCatching { service.health() }.getOrNull()
        val ready = runCatching { service.ready().string().trim() }.getOrNull()?.takeIf(String::isNotBlank)
        val sources = runCatching { service.sources() }.getOrNull()
        val channels = runCatching { service.channels() }.getOrNull()?.let(::parseChannels).orEmpty()
        return DreadTvSnapshot(
            health = health,
            ready = ready,
            sources = sources,
            channels = channels,
        )
    }

    fun playbackUrl(snapshot: DreadTvSnapshot?): String? {
        snapshot?.activeBrowserPlaybackUrl?.let { return it }
        val path = snapshot?.activePlaybackPath ?: return null
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            "${normalizeBaseUrl(baseUrl)}${path.removePrefix("/")}"
        }
    }

    private fun normalizeBaseUrl(baseUrl: String): String =
        if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
}

internal fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

private fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * Numbers and other non-string primitives count. JSON null, blank strings, objects and arrays fall
 * through to the next key, so with sourceId blank and source_id set to a, the result is a.
 */
internal fun JsonObject.getFirstString(vararg keys: String): String? {
    for (key in keys) {
        this[key]?.jsonPrimitiveOrNull()?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it }
    }
    return null
}

/**
 * Reads a required field the way getFirstString does; a missing or blank one is an error.
 */
internal fun JsonObject.requiredString(key: String): String =
    getFirstString(key) ?: throw IllegalStateException("Keycloak response has no $key")

internal fun parseChannels(payload: JsonObject?): List<DreadTvChannelSummary> {
    // A null payload, or a missing or non-array channels field, gives an empty list. Non-object
    // entries are dropped, and absent fields stay null.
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

fun JsonObject.compactSummary(limit: Int = 6): List<String> {
    // Sorting by key keeps the output stable: {b:1, a:x, c:[1]} with limit 2 gives a: x and b: 1.
    return entries
        .sortedBy { it.key }
        .take(limit)
        .map { (key, value) ->
            "$key: ${value.renderCompactValue()}"
        }
}

private fun JsonElement.renderCompactValue(): String {
    // Strings render unquoted, JsonNull renders as null, and containers show only their element
    // count.
    return when (this) {
        is JsonPrimitive -> if (isString) content else toString()
        is JsonObject -> "object(${size})"
        is JsonArray -> "array($size)"
    }
}
