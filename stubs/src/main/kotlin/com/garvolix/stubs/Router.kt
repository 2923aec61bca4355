// Stands in for the GarvoLix backend (a stand-in for tests and local runs, not the real service):
// the router, the request wrapper and the JSON and digest helpers every area's handlers use.
package com.garvolix.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** A failed call: answered with [status] and the body {"error": error, "message": message}. */
class HttpError(val status: Int, val error: String, message: String? = null) : Exception(message ?: error)

/** A reply that is not JSON (a file, a PDF): its bytes and content type. */
class Raw(val bytes: ByteArray, val contentType: String)

/** One part of a multipart/form-data body: its file name when sent, and its bytes. */
class FormPart(val fileName: String?, val bytes: ByteArray)

/** What a handler returns: a [JsonElement] (sent with 200), a [Raw] body, or anything [toJson] takes. */
typealias Handler = (Call) -> Any?

/** One request: its path parameters, query, body and the signed-in account. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, val state: StubState) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').decoded() to it.substringAfter('=', "").decoded() }

    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The JSON body as an object; an empty body reads as {}, anything else that isn't an object is a 400. */
    val body: JsonObject by lazy {
        if (bytes.isEmpty()) return@lazy JsonObject(emptyMap())
        runCatching { Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject }
            .getOrElse { throw HttpError(400, "validation_error", "body is not a JSON object") }
    }

    /** The parts of a multipart/form-data body by name; a 400 when the body isn't one. */
    val parts: Map<String, FormPart> by lazy {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: throw HttpError(400, "validation_error", "body is not multipart/form-data")
        // ISO-8859-1 maps each byte to one char and back, so the parts' bytes come through unchanged.
        bytes.toString(Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { raw ->
            val (head, content) = raw.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
            val disposition = head.split("\r\n").firstOrNull { it.startsWith("Content-Disposition:", ignoreCase = true) }.orEmpty()
            fun attr(name: String) = Regex("\\b$name=\"([^\"]*)\"").find(disposition)
                ?.groupValues?.get(1)?.toByteArray(Charsets.ISO_8859_1)?.toString(Charsets.UTF_8)
            attr("name").orEmpty() to FormPart(attr("filename"), content.removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The account of the Bearer access token; 401 when it is missing, unknown or expired. */
    fun account(): Account = state.accountFor(header("Authorization"))

    fun string(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** A string field that must be there and not blank, or a 400 validation_error. */
    fun required(name: String): String =
        string(name)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "validation_error", "$name is required")

    fun long(name: String): Long? = (body[name] as? JsonPrimitive)?.longOrNull

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

/** Routes "METHOD /path/{param}" to handlers; a literal segment wins over a parameter. */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun get(path: String, handler: Handler) = add("GET", path, handler)
    fun post(path: String, handler: Handler) = add("POST", path, handler)
    fun patch(path: String, handler: Handler) = add("PATCH", path, handler)
    fun put(path: String, handler: Handler) = add("PUT", path, handler)
    fun delete(path: String, handler: Handler) = add("DELETE", path, handler)

    private fun add(method: String, path: String, handler: Handler) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    /** The handler and path parameters for a request, or null when no route matches. */
    fun find(method: String, path: String): Pair<Handler, Map<String, String>>? {
        val parts = path.trim('/').split('/')
        return routes.asSequence()
            .filter { it.method == method && it.segments.size == parts.size }
            .mapNotNull { r ->
                val params = mutableMapOf<String, String>()
                val ok = r.segments.indices.all { i ->
                    val s = r.segments[i]
                    if (s.startsWith('{') && s.endsWith('}')) {
                        params[s.substring(1, s.length - 1)] = parts[i]
                        true
                    } else {
                        s == parts[i]
                    }
                }
                if (ok) r to params else null
            }
            .minByOrNull { it.second.size }
            ?.let { (r, params) -> r.handler to params }
    }
}

/** Maps, lists, strings, numbers and booleans to JSON; null map values are left out. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(
        value.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) },
    )
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    else -> JsonPrimitive(value.toString())
}

/** A JSON object from pairs, leaving out the null ones. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(mapOf(*pairs)) as JsonObject

/** The SHA-256 of [bytes] (or of [text]'s UTF-8 bytes) as lowercase hex. */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun sha256(text: String) = sha256(text.toByteArray())
