// Stand-in for the DreadTV server: plain http on 127.0.0.1, serving the sources, the active one
// and the channels that it is given, and the active source's stream at its playback path. The
// API wants a bearer token that the Keycloak stand-in issued. It logs each request line.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DreadTvStub(
    private val isIssued: (String) -> Boolean,
    private val stream: ByteArray,
    @Volatile var sources: List<JsonObject> = emptyList(),
    @Volatile var activeSourceId: String? = null,
    @Volatile var channels: List<JsonObject> = emptyList(),
) : AutoCloseable {
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val line = "${exchange.requestMethod} ${exchange.requestURI}"
            println("[dreadtv] $line")
            requests += line
            exchange.use {
                val active = sources.firstOrNull { it["sourceId"]?.jsonPrimitive?.content == activeSourceId }
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val path = exchange.requestURI.path
                when {
                    path == "/health" -> exchange.json(200, buildJsonObject {
                        put("status", "ok")
                        put("sources", sources.size)
                        put("channels", channels.size)
                        put("activeSourceId", activeSourceId)
                    }.toString())
                    path == "/ready" -> exchange.reply(200, "ready")
                    path.startsWith("/api/") && (token == null || !isIssued(token)) ->
                        exchange.json(401, """{"error":"unauthorized"}""")
                    path == "/api/sources" -> exchange.json(
                        200,
                        JsonObject(mapOf("sources" to JsonArray(sources)) + listOfNotNull(active?.let { "activeSource" to it })).toString(),
                    )
                    path == "/api/channels" -> exchange.json(200, JsonObject(mapOf("channels" to JsonArray(channels))).toString())
                    path == active?.get("playbackEndpoint")?.jsonPrimitive?.content -> exchange.reply(200, stream, "video/mp2t")
                    else -> exchange.reply(404, "Not found")
                }
            }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
