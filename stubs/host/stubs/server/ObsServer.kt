/*
 * Working replacement for Huawei OBS storage (ObsManager's endpoint, setting app.obs.endpoint), which
 * can't be had here: stores the objects the real OBS client (esdk-obs-android) puts, path style
 * (PUT /bucket/key, which the client uses for an IP endpoint), and serves them back (GET).
 */
package stubs.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class ObsServer {
    val objects = ConcurrentHashMap<String, ByteArray>()
    private lateinit var http: HttpServer
    val port get() = http.address.port

    fun start(port: Int = 0): ObsServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex ->
            ex.use {
                val key = ex.requestURI.path.trimStart('/')
                when (ex.requestMethod) {
                    "PUT" -> {
                        val bytes = ex.requestBody.readBytes()
                        objects[key] = bytes
                        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                        ex.responseHeaders.add("ETag", "\"$md5\"")
                        ex.sendResponseHeaders(200, -1)
                    }
                    "GET", "HEAD" -> {
                        val bytes = objects[key] ?: return@use ex.sendResponseHeaders(404, -1)
                        ex.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(key) ?: "application/octet-stream")
                        if (ex.requestMethod == "HEAD") return@use ex.sendResponseHeaders(200, -1)
                        ex.sendResponseHeaders(200, bytes.size.toLong())
                        ex.responseBody.write(bytes)
                    }
                    else -> ex.sendResponseHeaders(405, -1)
                }
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)
}
