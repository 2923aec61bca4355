// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the HTTP server on the loopback address and the `main` that runs it alone.
package com.garvolix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonElement

/**
 * The stand-in backend: every area in [areas] adds its routes to one [Router] over one
 * [StubState]. Tests run it in-process with `start()` (a free port); `main` runs it alone.
 */
class StubServer {
    val state = StubState()
    private val router = Router().also { r -> areas.forEach { install -> install(r, state) } }
    private var http: HttpServer? = null

    /** Starts on [port] of the loopback address (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        http = server
        return baseUrl
    }

    val port: Int get() = checkNotNull(http) { "not started" }.address.port

    /** "http://127.0.0.1:PORT", the form of the app's BuildConfig.BASE_URL. */
    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:$port"

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, bytes, type) = try {
            val (handler, params) = router.find(ex.requestMethod, ex.requestURI.rawPath)
                ?: throw HttpError(404, "not_found", "${ex.requestMethod} ${ex.requestURI.rawPath}")
            // One request at a time over the shared state.
            when (val out = synchronized(state) { handler(Call(ex, params, state)) }) {
                is Raw -> Triple(200, out.bytes, out.contentType)
                else -> Triple(200, jsonBytes(toJson(out)), JSON)
            }
        } catch (e: HttpError) {
            Triple(e.status, jsonBytes(obj("error" to e.error, "message" to e.message)), JSON)
        } catch (e: Exception) {
            Triple(500, jsonBytes(obj("error" to "internal", "message" to e.toString())), JSON)
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun jsonBytes(e: JsonElement) = e.toString().toByteArray(Charsets.UTF_8)

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}

/** Runs the stand-in alone: `main [port]` (default 8080) on the loopback address, until killed. */
fun main(args: Array<String>) {
    val server = StubServer()
    println("GarvoLix stub backend at " + server.start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
