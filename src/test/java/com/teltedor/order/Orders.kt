package com.teltedor.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chinaums.pppay.unify.UnifyPayActivity
import com.teltedor.AppTest
import com.teltedor.model.params.CarType
import com.teltedor.model.params.ExpressCarType
import com.teltedor.model.params.ExpressCreateOrderParams
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.network.ApiResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Orders for the order tests, made through the app's own create calls (the signed-in user's); server.driver moves them.

private fun made(call: suspend () -> ApiResponse<String>) = runBlocking { call() }.let { check(it.isSuccess()) { it.msg!! }; it.data }

private val hour get() = System.currentTimeMillis() + 3600_000

fun expressOrder() = made {
    APP_SERVICE.expressCreateOrder(ExpressCreateOrderParams(listOf(ExpressCarType(1, null, null, null, null)), "110000", "天安门",
        "116.3975,39.9087", "110000", "国贸", "116.461,39.909", orderType = 0))
}

fun hitchOrder() = made {
    APP_SERVICE.hitchCreateOrder(HitchCreateOrderParams(startCity = "110000", startLocation = "天安门", startPoint = "116.3975,39.9087",
        endCity = "120000", endLocation = "天津站", endPoint = "117.2109,39.1362", startPretime = hour, endPretime = hour + 3600_000))
}

fun intercityOrder() = made {
    APP_SERVICE.intercityPersonCreateOrder(IntercityPersonCreateOrderParams(routeId = 1, carTypes = listOf(CarType(11, null)),
        startLocation = "天安门", endLocation = "天津站", startPoint = "116.3975,39.9087", endPoint = "117.2109,39.1362", startPretime = hour))
}

/** Plays the driver through the given statuses. */
fun AppTest.drive(id: String, vararg statuses: Int) = statuses.forEach { server.driver(id, it) }

/**
 * Plays the OS for the pay screen the host started for result: runs the China UMS stand-in's screen from the started
 * intent (or answers [answer] in its place) and hands the result back to the host; returns the pay request.
 */
fun AppTest.payScreen(host: Activity, answer: String? = null): Intent {
    val started = shadowOf(host).nextStartedActivityForResult.intent
    assertEquals(UnifyPayActivity::class.java.name, started.component!!.className)
    val result = if (answer != null) Intent().putExtra("pay_result", answer)
        else shadowOf(Robolectric.buildActivity(UnifyPayActivity::class.java, started).setup().get()).resultIntent
    shadowOf(host).receiveResult(started, Activity.RESULT_OK, result)
    idle()
    return started
}

/** Taps star [n] of a rating bar as a finger would. */
fun AppTest.tapStar(bar: View, n: Int) {
    val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 5f * (n - 0.5f)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0)) }
    idle()
}

/** The shown view with this id (order panels reuse ids; hidden panels stay in the tree). */
fun View.shown(id: Int): View? = if (this.id == id && isShown) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).shown(id) } }

fun Activity.shown(id: Int): View? = window.decorView.shown(id)

/** The dialog of this type the screen shows. */
inline fun <reified D : DialogFragment> FragmentActivity.dialog(): D =
    supportFragmentManager.fragments.filterIsInstance<D>().last { it.dialog?.isShowing == true }
