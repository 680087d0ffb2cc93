package com.motorola.ptt.settings

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: an HTTP server on this machine that records requests and answers per path. */
class FakeHttpServer : AutoCloseable {
    class Request(val method: String, val path: String, val query: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    /** Answer of a request: status and body, by "METHOD /path" (path without query). */
    val answers = HashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            val request = Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.query, body)
            requests.add(request)
            val (status, answer) = answers["${request.method} ${request.path}"] ?: (200 to "")
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
