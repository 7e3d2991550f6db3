// Stand-in for the visual testing service, which can't be had here: a small HTTP server on
// localhost keeping images in memory, per app and reference.
// GET /apps/{app}/resources/{reference} answers the reference image, or 404 when there is none.
// POST to the same path uploads an image: with no reference it becomes the reference, else it is
// kept under a new difference id, which the JSON answer carries as resourceDifferenceId.
package com.genexus.visualtesting

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class VisualTestingService : AutoCloseable {
    private val references = ConcurrentHashMap<String, ByteArray>()
    private val differences = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/apps/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestURI.path.removePrefix("/apps/")
        when (exchange.requestMethod) {
            "GET" -> references[key].let { respond(exchange, if (it == null) 404 else 200, it ?: ByteArray(0)) }
            "POST" -> {
                val image = exchange.requestBody.readBytes()
                var answer = "{}"
                if (references.putIfAbsent(key, image) != null) {
                    val id = UUID.randomUUID().toString()
                    differences[id] = image
                    answer = "{\"resourceDifferenceId\":\"$id\"}"
                }
                respond(exchange, 200, answer.toByteArray())
            }
            else -> respond(exchange, 405, ByteArray(0))
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
