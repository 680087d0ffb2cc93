package com.motorola.ptt.report

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * A plain HTTP server on this machine for the tests of reports, monitoring, notifications and
 * backup: each answer is set per "METHOD /path"; every request is kept for the test to read.
 */
class LocalServer : AutoCloseable {
    class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: ByteArray)
    class Reply(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap()) {
        constructor(code: Int, body: String, headers: Map<String, String> = emptyMap()) : this(code, body.toByteArray(), headers)
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val answers = HashMap<String, (Request) -> Reply>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") },
                exchange.requestBody.readBytes()
            )
            requests.add(request)
            val reply = synchronized(answers) { answers["${request.method} ${request.path}"] }?.invoke(request)
                ?: Reply(404, "{}")
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            exchange.close()
        }
        server.start()
    }

    fun on(method: String, path: String, answer: (Request) -> Reply) {
        synchronized(answers) { answers["$method $path"] = answer }
    }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)

    companion object {
        /**
         * One server for the whole test run: some repositories keep the address they first read
         * in a static client, so every test must find the server at the same address.
         */
        private val shared by lazy { LocalServer() }

        /**
         * The shared server with no answers and no requests yet. Also drops the view-model
         * factory that lifecycle keeps statically, which would otherwise hand the previous test's
         * application to the view models of this one.
         */
        fun fresh(): LocalServer = shared.apply {
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
                .apply { isAccessible = true }.set(null, null)
            requests.clear()
            synchronized(answers) { answers.clear() }
        }

        /** Clicks a view whose listener drops clicks within a second of the last one. */
        fun clickLater(view: android.view.View) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
            view.performClick()
        }

        /** Runs the main looper until [done] holds (answers come back on other threads). */
        fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
