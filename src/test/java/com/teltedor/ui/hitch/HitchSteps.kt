package com.teltedor.ui.hitch

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.AppTest
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.service.SocketService
import com.teltedor.socket.netty.SocketClient
import com.teltedor.utils.Caches
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.Req
import java.time.Duration

/* Steps shared by the hitch tests. */

/** The app's order socket signed in as this user, as at a launch with a token (the client outlives the test). */
fun AppTest.online() {
    SocketClient.instance.disconnect()
    until { server.socket.connections(Caches.userId!!) == 0 }
    app.startService(Intent(app, SocketService::class.java))
    until { server.socket.connections(Caches.userId!!) > 0 }
}

/** The app's next request to open screen A. */
inline fun <reified A : Activity> AppTest.asked(from: Activity): Intent {
    var i: Intent? = null
    until { from.nextStarted()?.takeIf { it.component?.className == A::class.java.name }?.also { i = it } != null }
    return i!!
}

/** The screen A the activity asked to open next, started as the OS would. */
inline fun <reified A : Activity> AppTest.next(from: Activity): A =
    Robolectric.buildActivity(A::class.java, asked<A>(from)).setup().get().also { idle() }

/** The driver of a trip invites the order, or answers its invitation: action send, accept or reject. */
fun AppTest.tripDriver(orderId: String, trip: String, action: String) = synchronized(server.app) {
    server.app.hitch.control(Req(server.app, null, mapOf("invite" to action, "orderId" to orderId, "driverOrderId" to trip), null))
}

fun AppTest.order(id: String) = server.app.orders.all.getValue(id)

/** The signed-in user publishes a trip 国贸 → 天津站 (driver trip T1 runs it; points "lng,lat") departing in 1–2 hours; its id. */
fun publish(start: String = "116.461,39.909", end: String = "117.210888,39.136205"): String = runBlocking {
    val now = System.currentTimeMillis()
    APP_SERVICE.hitchCreateOrder(HitchCreateOrderParams(startCity = "110105", startLocation = "国贸", startPoint = start,
        endCity = "120101", endLocation = "天津站", endPoint = end, startPretime = now + 3600_000,
        endPretime = now + 7200_000)).data
}
