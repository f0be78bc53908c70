// Stand-in for Keycloak, the sign-in service (not rebuilt here): one realm and one client id, over
// https on 127.0.0.1 with the key that build-android.sh puts in target/stubs.p12. It serves the
// device grant (RFC 8628) with PKCE, a verification page that approves a user code, and AppAuth's
// authorization-code grant, and remembers the access tokens it issued.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class KeycloakStub(
    private val clientId: String,
    private val expiresInSeconds: Long = 600,
    private val intervalSeconds: Long = 1,
) : AutoCloseable {
    private class DeviceCode(val userCode: String, val challenge: String, var expiresAt: Long, var lastPoll: Long) {
        var approved = false
    }

    private val deviceCodes = ConcurrentHashMap<String, DeviceCode>()
    private val authorizationCodes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/realms/tv/") { exchange ->
            val line = "${exchange.requestMethod} ${exchange.requestURI}"
            println("[keycloak] $line")
            requests += line
            exchange.use { handle(it) }
        }
        start()
    }
    val issuer = "https://127.0.0.1:${server.address.port}/realms/tv"

    fun isIssued(accessToken: String): Boolean = accessToken in accessTokens

    /** Lets every device code run out now, as time would. */
    fun expireDeviceCodes() = deviceCodes.values.forEach { it.expiresAt = 0 }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery)
        val body = form(exchange.requestBody.readBytes().decodeToString())
        when (exchange.requestURI.path.removePrefix("/realms/tv/")) {
            "protocol/openid-connect/auth/device" -> deviceAuthorization(exchange, body)
            "device" -> {
                // One GET with a known user_code approves the device here, unlike Keycloak, which
                // asks the user to sign in and confirm first.
                val code = deviceCodes.values.firstOrNull { it.userCode == query["user_code"] }
                code?.approved = true
                exchange.reply(if (code == null) 404 else 200, if (code == null) "Unknown code" else "Device approved")
            }
            "protocol/openid-connect/auth" -> {
                // Unlike Keycloak, this shows no login page and checks neither client_id nor
                // redirect_uri. It redirects at once with a new code, keeping only the
                // code_challenge.
                val code = UUID.randomUUID().toString()
                authorizationCodes[code] = query["code_challenge"].orEmpty()
                val state = URLEncoder.encode(query["state"].orEmpty(), "UTF-8")
                exchange.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=$state")
                exchange.reply(302, "")
            }
            "protocol/openid-connect/token" -> token(exchange, body)
            else -> exchange.reply(404, "Not found")
        }
    }

    private fun deviceAuthorization(exchange: HttpExchange, body: Map<String, String>) {
        if (body["client_id"] != clientId) {
            return exchange.error(400, "invalid_client", "Client ${body["client_id"]} is not known to this realm")
        }
        val userCode = (1..8).map { ('A'..'Z').random() }.joinToString("").chunked(4).joinToString("-")
        val deviceCode = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        deviceCodes[deviceCode] = DeviceCode(userCode, body["code_challenge"].orEmpty(), now + expiresInSeconds * 1000, now)
        exchange.json(200, buildJsonObject {
            put("device_code", deviceCode)
            put("user_code", userCode)
            put("verification_uri", "$issuer/device")
            put("verification_uri_complete", "$issuer/device?user_code=$userCode")
            put("expires_in", expiresInSeconds)
            put("interval", intervalSeconds)
        }.toString())
    }

    private fun token(exchange: HttpExchange, body: Map<String, String>) {
        if (body["client_id"] != clientId) return exchange.error(400, "invalid_client", "Unknown client")
        val challenge = when (body["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = deviceCodes[body["device_code"]] ?: return exchange.error(400, "invalid_grant", "Unknown device code")
                val now = System.currentTimeMillis()
                if (now >= code.expiresAt) return exchange.error(400, "expired_token", "The device code has expired")
                val tooSoon = now - code.lastPoll < intervalSeconds * 1000
                code.lastPoll = now
                if (tooSoon) return exchange.error(400, "slow_down", "Polling too fast")
                if (!code.approved) return exchange.error(400, "authorization_pending", "Not approved yet")
                deviceCodes.remove(body["device_code"])
                code.challenge
            }
            "authorization_code" -> authorizationCodes.remove(body["code"])
                ?: return exchange.error(400, "invalid_grant", "Unknown authorization code")
            else -> return exchange.error(400, "unsupported_grant_type", "Unsupported grant type")
        }
        val verifier = body["code_verifier"].orEmpty().toByteArray()
        val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier))
        if (digest != challenge) return exchange.error(400, "invalid_grant", "PKCE verification failed")
        // The access token is a random UUID rather than the signed JWT Keycloak issues. The
        // response also has no id_token, which Keycloak adds when the openid scope is asked for.
        val accessToken = UUID.randomUUID().toString().also(accessTokens::add)
        exchange.json(200, buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", UUID.randomUUID().toString())
            put("token_type", "Bearer")
            put("expires_in", 300)
        }.toString())
    }

    private fun HttpExchange.error(status: Int, error: String, description: String) =
        json(status, buildJsonObject { put("error", error); put("error_description", description) }.toString())

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/stubs.p12").inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

internal fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }.associate {
    val (name, value) = it.split('=', limit = 2)
    URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
}

internal fun HttpExchange.reply(status: Int, text: String, type: String = "text/plain") = reply(status, text.toByteArray(), type)

internal fun HttpExchange.reply(status: Int, bytes: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}

internal fun HttpExchange.json(status: Int, text: String) = reply(status, text, "application/json")
