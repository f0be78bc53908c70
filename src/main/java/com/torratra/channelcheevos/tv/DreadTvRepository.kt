package com.torratra.channelcheevos.tv

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class DreadTvRepository(private val baseUrl: String) {
    private val tokenRef = AtomicReference<String?>(null)
    /**
     * Unknown keys are skipped and missing nullable fields decode as null, so server additions do
     * not break parsing.
     */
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
                    // The token is read for every request, so updateAccessToken affects the next
                    // call. No Authorization header is sent while it is null.
                    tokenRef.get()?.let { token ->
                        header("Authorization", "Bearer $token")
                    }
                }.build()
                chain.proceed(request)
            }
        )
        .build()

    /**
     * Retrofit rejects a base URL without a trailing slash, hence the normalizing.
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
        // Each call is isolated. A failure yields null (or an empty channel list), so a snapshot
        // is always returned.
        val health = runCatching { service.health() }.getOrNull()
        val ready = runCatching { service.ready().string().trim() }.getOrNull()?.takeIf(String::isNotBlank)
        val sources = runCatching { service.sources() }.getOrNull()
        val channels = runCatching { service.channels() }.getOrNull()?.let(::parseChannels).orEmpty()
        return DreadTvSnapshot(
            health = health,
            readyText = ready,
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
