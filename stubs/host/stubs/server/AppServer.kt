/*
 * Working replacement for the app's server (HttpConfig.BASE_URL_APP and BASE_URL_AUTH), which can't be
 * had here: an HTTP server on this machine (JDK com.sun.net.httpserver + Gson) answering in the envelope
 * ApiResponse reads ({code, msg, data}; 200 success, 400 failure with msg, 401 missing/expired token).
 * Paths come from the Retrofit annotations of AuthService (under /auth/) and AppService (under /app/),
 * read by reflection, so they stay in one place; each method name has a handler in one of the *Area
 * files beside this one. State lives in memory; read-only seed data comes from stubs/data/server.
 * POST /control/driver plays the driver side (see OrderArea). Started by Servers.start().
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.teltedor.model.StarInfo
import com.teltedor.network.AppService
import com.teltedor.network.AuthService
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** A failure answered as code 400 with this message. */
class Fail(msg: String) : Exception(msg)

/** Answered as code 401: the token is missing, unknown or expired. */
class Unauthorized : Exception("登录已过期，请重新登录")

/** Answered with the given code and message (e.g. 403 for a refused refresh token). */
class Coded(val code: Int, msg: String) : Exception(msg)

/** One call: its query/path arguments by wire name, its parsed body, and the caller's token. */
class Req(private val server: AppServer, val token: String?, private val args: Map<String, String>, val body: Any?) {
    fun s(name: String): String? = args[name]?.takeIf { it.isNotEmpty() }
    fun i(name: String): Int? = s(name)?.toIntOrNull()
    fun need(name: String): String = s(name) ?: throw Fail("缺少参数$name")
    /** The logged-in user; reading it makes the call require a valid token. */
    val user: User get() = server.auth.userOf(token) ?: throw Unauthorized()
    @Suppress("UNCHECKED_CAST")
    fun <T> body(): T = body as? T ?: throw Fail("请求内容为空")
}

typealias Handler = Req.() -> Any?

/** stubs/data/server/settings.json: the small fixed lists and numbers the server hands out. */
class Settings(
    val serviceTel: Map<String, String>, val payChannels: List<String>, val headImages: List<String>,
    val cancelReasons: Map<String, List<String>>, val remarks: Map<String, List<String>>,
    val hitchStars: List<StarInfo>, val withdrawMinFee: Double, val withdrawMaxFee: Double,
    val inviteReward: Double, val shareReward: Double, val bargainMinutes: Int, val bargainRate: Double
)

class AppServer(private val dataDir: File = File(System.getProperty("stubs.data", "stubs/data"), "server")) {
    val gson = Gson()
    val log = mutableListOf<String>()
    /** Hands each order event to the socket replacement: (userId, message JSON). */
    var push: (String, String) -> Unit = { _, _ -> }
    private val handlers = HashMap<String, Handler>()
    private lateinit var http: HttpServer
    val port get() = http.address.port

    private class Route(val base: String, val verb: String, val regex: Regex, val names: List<String>, val method: Method)

    private val routes = listOf("auth" to AuthService::class.java, "app" to AppService::class.java).flatMap { (base, cls) ->
        cls.methods.mapNotNull { m ->
            val (verb, path) = m.getAnnotation(GET::class.java)?.let { "GET" to it.value }
                ?: m.getAnnotation(POST::class.java)?.let { "POST" to it.value } ?: return@mapNotNull null
            val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
            Route(base, verb, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), names, m)
        }
    }

    fun on(name: String, h: Handler) {
        handlers[name] = h
    }

    fun say(line: String) {
        synchronized(log) { log.add(line) }
        println("[server] $line")
    }

    /** Reads a seed file of stubs/data/server into the given type. */
    fun <T> seed(name: String, type: Type): T = File(dataDir, name).reader(Charsets.UTF_8).use { gson.fromJson(it, type) }
    inline fun <reified T> seed(name: String): T = seed(name, object : TypeToken<T>() {}.type)

    val settings: Settings = seed("settings.json")
    val auth = AuthArea(this)
    val home = HomeArea(this)
    val orders = OrderArea(this)
    val express = ExpressArea(this)
    val hitch = HitchArea(this)
    val intercity = IntercityArea(this)
    val charter = CharterArea(this)
    val help = HelpArea(this)
    val invoice = InvoiceArea(this)
    val welfare = WelfareArea(this)

    fun start(port: Int = 0): AppServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "app-server").apply { isDaemon = true } }
        http.createContext("/") { ex -> ex.use { serve(it) } }
        http.start()
        routes.filter { it.method.name !in handlers }.forEach { say("no handler yet: ${it.method.name}") }
        return this
    }

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val args = HashMap<String, String>()
        ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split('=', limit = 2)
            args[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = ex.requestURI.path.trimStart('/')
        if (path == "control/driver") return reply(ex, call(ex, null, args) { orders.control(this) })
        val base = path.substringBefore('/')
        val rest = path.substringAfter('/')
        for (r in routes) {
            if (r.base != base || r.verb != ex.requestMethod) continue
            val m = r.regex.matchEntire(rest) ?: continue
            r.names.forEachIndexed { k, n -> args[n] = URLDecoder.decode(m.groupValues[k + 1], "UTF-8") }
            val bodyAt = r.method.parameterAnnotations.indexOfFirst { a -> a.any { it is Body } }
            val body = if (bodyAt >= 0 && text.isNotBlank()) gson.fromJson<Any>(text, r.method.genericParameterTypes[bodyAt]) else null
            val h = handlers[r.method.name] ?: return reply(ex, envelope(400, "暂未开放", null))
            return reply(ex, call(ex, body, args, h))
        }
        ex.sendResponseHeaders(404, -1)
    }

    private fun call(ex: HttpExchange, body: Any?, args: Map<String, String>, h: Handler): String {
        val req = Req(this, ex.requestHeaders.getFirst("Authorization"), args, body)
        return try {
            envelope(200, "success", synchronized(this) { req.h() })
        } catch (e: Fail) {
            envelope(400, e.message, null)
        } catch (e: Unauthorized) {
            envelope(401, e.message, null)
        } catch (e: Coded) {
            envelope(e.code, e.message, null)
        }
    }

    private fun envelope(code: Int, msg: String?, data: Any?) =
        gson.toJson(mapOf("code" to code, "msg" to msg, "data" to (data as? JsonElement ?: gson.toJsonTree(data))))

    private fun reply(ex: HttpExchange, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json;charset=UTF-8")
        // One exchange per connection: OkHttp reusing the JDK server's kept-alive connections stalls bodies until its 10 s read timeout
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
