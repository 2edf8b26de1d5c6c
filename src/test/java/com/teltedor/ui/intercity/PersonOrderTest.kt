/*
 * Books intercity rides through the screens a passenger uses. One path runs from the home tab's
 * city and fence pickers, the other from the hot route list, and both reach the order screen,
 * where time, seat count, remark and car type are set. The first test then checks the order the
 * test server stored. The second rebuilds the order screen mid-flow to see the seat dialog return.
 * The turn helper feeds a wheel a down, a move and an up touch 100 px apart.
 */
package com.teltedor.ui.intercity

import android.os.SystemClock
import android.view.MotionEvent
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.common.widget.pickerview.PickerView
import com.teltedor.ui.dialog.PassengerNumDialog
import com.teltedor.ui.dialog.RemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.express.homeTab
import com.teltedor.ui.main.MainIntercityFragment
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Turns the wheel on by one row, as a user's drag does. */
fun PickerView.turn() = listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f).forEach { (a, y) ->
    onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, 10f, y, 0))
}

class PersonOrderTest : AppTest() {
    @Test
    fun bookARideFromTheIntercityTab() {
        val (main, tab) = homeTab<MainIntercityFragment>("城际")
        // The hot route list must hold exactly this one row before the end point is picked.
        until { tab.binding.rvHotRoute.shown() == "天安门 → 天津站|" }
        press(tab.binding.btnEnd)
        val city = follow<IntercityCityActivity>(main)
        until { city.binding.rvCityFence.shown() == "天津站|" }
        assertEquals("选择终点城市", city.binding.layoutToolbar.toolbar.title)
        pressRow(city.binding.rvCityFence, 0)
        val fence = follow<IntercityFenceActivity>(city)
        until { fence.binding.tvMarkerHint.text == "在这里下车" }
        press(fence.binding.btnConfirm)
        val p = follow<PersonOrderActivity>(fence)
        until { p.shown<TimePickerDialog>() != null }
        // The first wheel is moved one row before confirming; the time text checked below expects
        // the 06:00 - 06:30 slot.
        p.shown<TimePickerDialog>()!!.view!!.findViewById<PickerView>(R.id.picker_first)!!.turn()
        press(p.shown<TimePickerDialog>()!!.btnConfirm)
        // Confirm is pressed twice on the same time dialog before the time text is read.
        press(p.shown<TimePickerDialog>()!!.btnConfirm)
        // The text itself is the failure message, so a wrong slot shows what was set.
        assertTrue(p.binding.tvStartTime.text.toString(), p.binding.tvStartTime.text.endsWith("06:00 - 06:30"))
        // The seat dialog opens with no tap after the time is confirmed; one press of plus gives
        // the passenger count 2 checked at the end.
        val seats = p.shown<PassengerNumDialog>()!!
        press(seats.view!!.findViewById(R.id.btn_plus)!!)
        press(seats.btnConfirm)
        until { p.binding.rvCar.shown() == "五座轿车|129.48|预估明细|七座商务|158.24|预估明细|" }
        press(p.binding.tvRemark)
        pressRow(p.shown<RemarkDialog>()!!.view!!.findViewById(R.id.rv_remark)!!, 0)
        press(p.shown<RemarkDialog>()!!.btnConfirm)
        // Chartering raises both estimates, for example 129.48 to 230.17 for the five-seater, and
        // the stored orderType is checked as 2 afterwards.
        press(p.binding.btnChartered)
        assertEquals("五座轿车|230.17|预估明细|七座商务|316.49|预估明细|", p.binding.rvCar.shown())
        (0..1).forEach { pressRow(p.binding.rvCar, it, R.id.item_root) }
        press(p.binding.btnNext)
        assertEquals("请选择用车类型", toast())
        pressRow(p.binding.rvCar, 1, R.id.item_root)
        assertEquals("确定下单", p.binding.btnNext.text.toString())
        press(p.binding.btnNext)
        // Three later(1000) steps come before the started screen is checked.
        repeat(3) { later(1000) }
        assertEquals(IntercityTravelActivity::class.java.name, p.nextStarted()!!.component!!.className)
        assertTrue(p.isFinishing)
        // single throws unless the server holds exactly one order for this user.
        val o = server.app.orders.all.values.single { it.userId == Caches.userId }.info
        assertEquals(listOf(2, 2, 12), listOf(o.orderType, o.passengerNum, o.carTypes!!.single().carTypeId))
        assertEquals(p.binding.tvRemark.text.toString(), o.remark)
    }

    @Test
    fun bookAHotRoute() {
        val (main, tab) = homeTab<MainIntercityFragment>("城际")
        until { tab.binding.rvHotRoute.shown() == "天安门 → 天津站|" }
        press(tab.binding.btnOtherRoute)
        val routes = follow<IntercityHotRouteActivity>(main)
        until { routes.binding.rvHotRoute.shown().startsWith("天安门 → 天津站|") }
        assertEquals("城际路线" to "「天安门」已开通路线", routes.binding.layoutToolbar.toolbar.title to routes.binding.tvCity.text.toString())
        pressRow(routes.binding.rvHotRoute, 0, R.id.btn_appointment)
        val start = follow<IntercityFenceActivity>(routes)
        until { start.binding.tvMarkerHint.text == "在这里上车" }
        press(start.binding.btnConfirm)
        val end = follow<IntercityFenceActivity>(start)
        until { end.binding.tvMarkerHint.text == "在这里下车" }
        press(end.binding.btnConfirm)
        // Built through a controller instead of follow, so the same screen can be recreated below.
        val c = Robolectric.buildActivity(PersonOrderActivity::class.java, end.nextStarted()).setup()
        val p = c.get()
        assertEquals("天安门 - 天津站", p.binding.layoutToolbar.toolbar.title)
        until { p.shown<TimePickerDialog>() != null }
        press(p.shown<TimePickerDialog>()!!.btnConfirm)
        press(p.shown<TimePickerDialog>()!!.btnConfirm)
        // the screen is rebuilt (a turn of the phone) while the passenger count is asked: the dialog comes back
        c.recreate()
        // Reads the new instance from c.get(), since the old one is replaced by recreate.
        until { c.get().shown<PassengerNumDialog>()?.dialog?.isShowing == true }
    }
}
