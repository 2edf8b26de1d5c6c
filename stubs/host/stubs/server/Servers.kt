/*
 * The server replacements together (app server, order socket, OBS store): started on free ports of this
 * machine (or -Dstubs.port=N for the app server), with the app's settings (system properties
 * app.base.url.app, app.base.url.auth, app.socket.url, app.obs.endpoint) pointed at them. Started once
 * per class loader by the start (AppHost) and by tests, before the app first reads HttpConfig.
 */
package stubs.server

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Servers {
    class Handle(val app: AppServer, val socket: SocketServer, val obs: ObsServer) {
        /** Plays the driver side of an order (see OrderArea.driver). */
        fun driver(orderId: String, status: Int? = null, lat: Double? = null, lng: Double? = null) =
            app.orders.driver(orderId, status, lat, lng)

        /** Test code only: the order's payment succeeded. */
        fun markPaid(orderId: String) = app.orders.markPaid(orderId)

        /** The SMS code last printed to the server log for the phone. */
        fun smsCode(phone: String): String? =
            synchronized(app.log) { app.log.lastOrNull { it.startsWith("SMS code for $phone: ") } }?.substringAfterLast(' ')
    }

    private var running: Handle? = null

    @Synchronized
    fun start(): Handle = running ?: run {
        val app = AppServer().start(Integer.getInteger("stubs.port", 0))
        val socket = SocketServer({ app.auth.userOf(it)?.id }, app::say).start()
        app.push = socket::push
        val obs = ObsServer().start()
        val host = "http://127.0.0.1"
        System.setProperty("app.base.url.app", "$host:${app.port}/app/")
        System.setProperty("app.base.url.auth", "$host:${app.port}/auth/")
        System.setProperty("app.socket.url", "ws://127.0.0.1:${socket.port}${socket.path}")
        System.setProperty("app.obs.endpoint", "$host:${obs.port}")
        app.say("app server $host:${app.port} (driver control: POST /control/driver?orderId=&status=&lat=&lng=), " +
            "socket ws://127.0.0.1:${socket.port}${socket.path}, OBS $host:${obs.port}")
        Handle(app, socket, obs).also { running = it }
    }

    private val services = HashMap<String, ServiceController<out Service>>()

    /** Plays the device's part for services: creates and starts those the app started, destroys those it stopped. */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.startCommand(0, 1)
        }
        while (true) {
            val i = app.nextStoppedService ?: break
            services.remove(i.component!!.className)?.destroy()
        }
    }

    /** Runs the main looper (and the app's services) until cond holds or ms pass; true when it held. */
    fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            runServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(10)
        }
        return false
    }
}
