// A stand-in for the app's API server, used here because the real one can't be had: an HTTP server
// on 127.0.0.1 that serves both the main API paths and the web host's terms-of-use path.
package stubserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GarviraServer private constructor(
    private val http: HttpServer,
    private val executor: ExecutorService,
    val data: Data,
) {
    val port: Int get() = http.address.port

    /** The base URL of both the API and the web host, e.g. `http://127.0.0.1:8480/`. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    companion object {
        const val PORT_PROPERTY = "garvira.server.port"
        const val DEFAULT_PORT = 8480

        /** The port set by the `garvira.server.port` system property, else 8480. */
        val configuredPort: Int get() = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: DEFAULT_PORT

        /** Starts a server on 127.0.0.1; port 0 takes a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = configuredPort, data: Data = Data.seeded()): GarviraServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newCachedThreadPool { Thread(it, "garvira-server").apply { isDaemon = true } }
            val api = Api(data)
            val gson = Gson()
            http.createContext("/") { exchange -> exchange.use { serve(it, api, data, gson) } }
            http.executor = executor
            http.start()
            data.baseUrl = "http://127.0.0.1:${http.address.port}/"
            return GarviraServer(http, executor, data)
        }

        private fun serve(exchange: HttpExchange, api: Api, data: Data, gson: Gson) {
            val headers = exchange.requestHeaders.mapValues { it.value.first() }
            val raw = exchange.requestBody.readBytes()
            val body = raw.toString(Charsets.UTF_8).ifEmpty { null }
            val call = Call.of(exchange.requestMethod, exchange.requestURI.rawPath +
                (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""), headers, body).apply { bytes = raw }
            val reply = try {
                synchronized(data) { api.handle(call) }
            } catch (e: Exception) {
                apiError(500, "internal", e.toString())
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            // A ByteArray body (an asset file) goes out as it is, under the Content-Type its reply names.
            val bytes = reply.body?.let { it as? ByteArray ?: gson.toJson(it).toByteArray(Charsets.UTF_8) }
            if (bytes == null || call.method == "HEAD") {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                if (reply.body !is ByteArray) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }
}
