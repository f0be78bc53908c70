/*
 * Signs a user in to a Keycloak issuer over OAuth/OpenID Connect in two ways: a browser redirect
 * flow through AppAuth, and the device authorization grant polled with OkHttp. For the redirect
 * flow, the caller launches the intent from createLoginIntent and hands the activity result to
 * handleLoginResult, which redeems the code for tokens. For the device flow, beginDeviceLogin
 * stores a pending device code with its PKCE verifier and expiry, and awaitDeviceLogin then polls
 * the token endpoint with that state until approval, expiry or an error. cancelDeviceLogin and
 * close discard the pending state, and both flows end in an AuthSession.
 */
package com.torratra.channelcheevos.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds at most one pending device login, so a second beginDeviceLogin replaces the first. close
 * clears that state and disposes the AppAuth service.
 */
class KeycloakAuthManager(
    context: Context,
    private val config: DreadTvConfig,
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val authorizationService = AuthorizationService(appContext)
    private val deviceClient = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Set by beginDeviceLogin and read by awaitDeviceLogin. It is cleared on success, on expiry,
     * by cancelDeviceLogin and by close.
     */
    private var pendingDeviceLogin: PendingDeviceLogin? = null

    /**
     * offline_access asks Keycloak for a refresh token alongside the access and ID tokens.
     */
    fun createLoginIntent(): Intent {
        val request = AuthorizationRequest.Builder(
            serviceConfiguration(),
            config.keycloakClientId,
            ResponseTypeValues.CODE,
            config.redirectUri,
        )
            .setScopes(
                AuthorizationRequest.Scope.OPENID,
                AuthorizationRequest.Scope.PROFILE,
                AuthorizationRequest.Scope.EMAIL,
                AuthorizationRequest.Scope.OFFLINE_ACCESS,
            )
            .build()

        return authorizationService.getAuthorizationRequestIntent(request)
    }

    /**
     * The response is checked before the error, so an error in the intent is ignored whenever a
     * response is present. Without a response, the AppAuth error is thrown, or a generic one if
     * there is none.
     */
    suspend fun handleLoginResult(resultData: Intent?): AuthSession {
        val response = resultData?.let(AuthorizationResponse::fromIntent)
        val error = AuthorizationException.fromIntent(resultData)
        if (response == null) {
            throw error ?: IllegalStateException("Missing authorization response")
        }

        // Only a missing access token fails; a null refresh or ID token is passed through into the
        // session.
        val tokenResponse = exchangeToken(response)
        val accessToken = tokenResponse.accessToken
            ?: throw IllegalStateException("No access token received from Keycloak")

        return AuthSession(
            accessToken = accessToken,
            refreshToken = tokenResponse.refreshToken,
            idToken = tokenResponse.idToken,
        )
    }

    /**
     * Runs on the IO dispatcher because postForm blocks on the network.
     */
    suspend fun beginDeviceLogin(): DeviceLoginChallenge = withContext(Dispatchers.IO) {
        // PKCE verifier is kept until the device code is redeemed
        val codeVerifier = createCodeVerifier()
        val response = postForm(
            url = "$issuer/protocol/openid-connect/auth/device",
            values = mapOf(
                "client_id" to config.keycloakClientId,
                "scope" to "openid profile email offline_access",
                "code_challenge" to codeChallenge(codeVerifier),
                "code_challenge_method" to "S256",
            ),
        )
        val body = response.body ?: throw IllegalStateException("Device authorization returned no response")
        // Any non-2xx status becomes an exception whose message comes from oauthError.
        if (response.code !in 200..299) {
            throw oauthError(body)
        }

        val json = json.parseToJsonElement(body).jsonObject
        val deviceCode = json.requiredString("device_code")
        // expires_in is in seconds. For example, 600 puts the expiry 600_000 ms after now. A value
        // that is not a whole number makes toLong throw.
        val expiresIn = json.requiredString("expires_in").toLong()
        pendingDeviceLogin = PendingDeviceLogin(
            deviceCode = deviceCode,
            codeVerifier = codeVerifier,
            expiresAtMillis = System.currentTimeMillis() + expiresIn * 1_000L,
        )

        DeviceLoginChallenge(
            userCode = json.requiredString("user_code"),
            verificationUri = json.requiredString("verification_uri"),
            verificationUriComplete = json.requiredString("verification_uri_complete"),
            expiresInSeconds = expiresIn,
            pollIntervalSeconds = json["interval"]?.jsonPrimitive?.content?.toLongOrNull() ?: 5L,
        )
    }

    /**
     * Requires a prior beginDeviceLogin. The interval is raised to at least 1 second, so 0 becomes
     * 1.
     */
    suspend fun awaitDeviceLogin(initialIntervalSeconds: Long): AuthSession = withContext(Dispatchers.IO) {
        val pending = pendingDeviceLogin ?: throw IllegalStateException("No device login is pending")
        var intervalSeconds = initialIntervalSeconds.coerceAtLeast(1L)
        // Poll the token endpoint until the user approves or the code expires
        while (System.currentTimeMillis() < pending.expiresAtMillis) {
            // The wait comes before each request, so the first poll happens one interval after the
            // call. Expiry is checked before the wait, so the last poll can go out just after
            // expiry.
            delay(intervalSeconds * 1_000L)
            val response = postForm(
                url = "$issuer/protocol/openid-connect/token",
                values = mapOf(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id" to config.keycloakClientId,
                    "device_code" to pending.deviceCode,
                    "code_verifier" to pending.codeVerifier,
                ),
            )
            val body = response.body ?: throw IllegalStateException("Device token poll returned no response")
            if (response.code in 200..299) {
                // Clearing the state here means a second awaitDeviceLogin throws "No device login
                // is pending".
                pendingDeviceLogin = null
                val json = json.parseToJsonElement(body).jsonObject
                return@withContext AuthSession(
                    accessToken = json.requiredString("access_token"),
                    refreshToken = json["refresh_token"]?.jsonPrimitive?.content,
                    idToken = json["id_token"]?.jsonPrimitive?.content,
                )
            }

            // The error body is parsed as JSON, so a non-JSON body makes parseToJsonElement throw.
            val error = json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.content
            // authorization_pending keeps the current interval. slow_down adds 5 seconds that stay
            // for later polls, for example 5, then 10, then 15. Any other error code ends polling
            // with oauthError.
            when (error) {
                "authorization_pending" -> Unit
                "slow_down" -> intervalSeconds += 5L
                else -> throw oauthError(body)
            }
        }

        pendingDeviceLogin = null
        throw IllegalStateException("The device sign-in code expired")
    }

    /**
     * Only drops the stored state. An awaitDeviceLogin already running holds its own copy in a
     * local and keeps polling until expiry or until its coroutine is cancelled.
     */
    fun cancelDeviceLogin() {
        pendingDeviceLogin = null
    }

    /**
     * Turns AppAuth's callback into a suspension. No client secret is sent. No cancellation
     * handler is registered, so cancelling the caller does not stop the request.
     */
    private suspend fun exchangeToken(response: AuthorizationResponse): TokenResponse =
        suspendCancellableCoroutine { continuation ->
            authorizationService.performTokenRequest(
                response.createTokenExchangeRequest(),
                NoClientAuthentication.INSTANCE,
                object : AuthorizationService.TokenResponseCallback {
                    override fun onTokenRequestCompleted(
                        tokenResponse: TokenResponse?,
                        exception: AuthorizationException?,
                    ) {
                        // An exception wins over a token response if both are reported.
                        when {
                            exception != null -> continuation.resumeWithException(exception)
                            tokenResponse != null -> continuation.resume(tokenResponse)
                            else -> continuation.resumeWithException(
                                IllegalStateException("Token exchange returned no response")
                            )
                        }
                    }
                },
            )
        }

    /**
     * Builds the authorization and token endpoints from the issuer. The token endpoint is the same
     * one that device polling uses.
     */
    private fun serviceConfiguration(): AuthorizationServiceConfiguration =
        AuthorizationServiceConfiguration(
            Uri.parse("$issuer/protocol/openid-connect/auth"),
            Uri.parse("$issuer/protocol/openid-connect/token"),
        )

    /**
     * Trimming stops an issuer ending in "/" from producing "//protocol" in every endpoint.
     */
    private val issuer: String
        get() = config.keycloakIssuerUrl.trimEnd('/')

    /**
     * Blocks the calling thread; both callers run it on Dispatchers.IO. The body is read inside
     * use so the response is closed. Network failures reach the caller as exceptions from execute.
     */
    private fun postForm(url: String, values: Map<String, String>): HttpResult {
        val form = FormBody.Builder().apply {
            values.forEach { (name, value) -> add(name, value) }
        }.build()
        return deviceClient.newCall(Request.Builder().url(url).post(form).build()).execute().use { response ->
            HttpResult(response.code, response.body?.string())
        }
    }

    /**
     * Builds the exception without throwing it. The message prefers error_description, then error,
     * then a fixed text when the body is not JSON.
     */
    private fun oauthError(body: String): IllegalStateException {
        val json = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val description = json?.get("error_description")?.jsonPrimitive?.content
        val error = json?.get("error")?.jsonPrimitive?.content
        return IllegalStateException(description ?: error ?: "Keycloak device sign-in failed")
    }

    private fun createCodeVerifier(): String {
        // 48 random bytes encode to 64 unpadded base64url characters, which lies within PKCE's 43
        // to 128 character range.
        val bytes = ByteArray(48)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun codeChallenge(verifier: String): String {
        // Uses the S256 method: the 32-byte SHA-256 digest encodes to 43 base64url characters
        // without padding.
        val hash = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        return Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    override fun close() {
        // Clears any pending device login before the AppAuth service is disposed.
        cancelDeviceLogin()
        authorizationService.dispose()
    }
}
