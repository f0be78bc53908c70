/*
 * Declares Retrofit GET endpoints resolved against the base URL, called as suspend functions.
 */
package com.torratra.channelcheevos.tv

import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.GET

interface DreadTvApiService {
    @GET("health")
    suspend fun health(): JsonObject

    /**
     * Returns the raw body, which the caller must close.
     */
    @GET("ready")
    suspend fun ready(): ResponseBody

    @GET("api/sources")
    suspend fun sources(): JsonObject

    @GET("api/channels")
    suspend fun channels(): JsonObject
}
