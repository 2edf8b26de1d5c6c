/*
 * Checks that the trip screens open the phone dialer with the expected numbers and that the police
 * button leaves an alarm record on the server for the order. Each screen is launched on an order
 * the fake driver has moved into a trip state. Each call button is pressed through dials, which
 * waits for the dialer intent the screen asks for and reads the number from it. The second test
 * edits the server's service-line settings to check the failure and message paths. It then
 * restores them in a finally block so that later tests are unaffected.
 */
package com.teltedor.order

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallTest : AppTest() {
    /** Taps the button and returns the number the dialer was opened with. */
    private fun Activity.dials(id: Int): String {
        // Press, rather than tap, clears the app's 500 ms repeat-tap guard, so the buttons can be
        // pressed one after another.
        press(shown(id)!!)
        // Peeking leaves the intent queued, so nextStarted below still takes it and the next dials
        // starts with an empty queue.
        until { shadowOf(this).peekNextStartedActivity() != null }
        // The scheme-specific part of the tel URI is the bare number, which is compared as text.
        return nextStarted()!!.also { assertEquals(Intent.ACTION_DIAL, it.action) }.data!!.schemeSpecificPart
    }

    private fun shadowOf(a: Activity) = org.robolectric.Shadows.shadowOf(a)

    @Test
    fun callDriverServiceAndPolice() {
        signedIn()
        val id = expressOrder()
        drive(id, 200, 300)
        val driver = server.app.orders.all[id]!!.driver!!.phone
        val screen = launch<ExpressTravelActivity>("orderId" to id)
        until { screen.shown(R.id.btnPolice) != null }
        assertEquals(driver, screen.dials(R.id.btnPhone))
        assertEquals("400-000-0000", screen.dials(R.id.btnService))
        assertEquals("110", screen.dials(R.id.btnPolice))
        // The police call also sends an alarm record in the background, so the test waits for it
        // instead of checking at once.
        until { server.app.orders.alarms.any { "order=$id" in it } }

        val hitch = hitchOrder()
        drive(hitch, 200, 210)
        val trip = launch<HitchTravelActivity>("orderId" to hitch)
        until { (trip.shown(R.id.btnConfirm) as? TextView)?.text == "确认上车" }
        assertEquals(server.app.orders.all[hitch]!!.driver!!.phone, trip.dials(R.id.btnPhone))
        assertEquals("110", trip.dials(R.id.btn110))
        until { server.app.orders.alarms.any { "order=$hitch" in it } }

        val intercity = intercityOrder()
        val ride = launch<IntercityTravelActivity>("orderId" to intercity)
        until { ride.shown(R.id.btnService) != null }
        assertEquals("400-000-0001", ride.dials(R.id.btnService))
    }

    @Test
    fun serviceLineWithoutNumber() {
        signedIn()
        val id = hitchOrder()
        drive(id, 200)
        val trip = launch<HitchTravelActivity>("orderId" to id)
        until { trip.shown(R.id.btnService) != null }
        // The server's settings are edited in place, and the screen reads them on each press.
        @Suppress("UNCHECKED_CAST") val tel = server.app.settings.serviceTel as MutableMap<String, String>
        val line = tel.getValue("")
        try {
            tel.remove("")
            press(trip.shown(R.id.btnService)!!)
            // With the entry gone, the screen shows a failure toast instead of dialing.
            until { toast() == "获取客服电话失败" }
            // A value that is not a number is shown as a toast, and no dialer is opened (checked
            // below).
            tel[""] = "客服休息中"
            press(trip.shown(R.id.btnService)!!)
            until { toast() == "客服休息中" }
            assertNull(trip.nextStarted())
        } finally {
            tel[""] = line
        }
        assertTrue(trip.dials(R.id.btnService) == line)
    }
}
