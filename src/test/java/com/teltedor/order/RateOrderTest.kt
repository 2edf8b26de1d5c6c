/*
 * Rates a finished express order and a hitch order through their travel screens and checks the
 * score the stub server stores. The express part taps four stars and waits for the success toast.
 * It then checks that the bar turns unclickable and that the complaint button opens
 * FeedbackActivity with the order passed as an OrderInfo extra. The hitch part taps five stars,
 * picks the second comment tag and submits. It expects the stored score to hold both the stars and
 * that tag's text.
 */
package com.teltedor.order

import android.view.ViewGroup
import android.widget.TextView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.OrderInfo
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.help.FeedbackActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RateOrderTest : AppTest() {
    @Test
    fun rateExpressAndHitchAndComplain() {
        signedIn()
        val id = expressOrder()
        drive(id, 200, 300, 310)
        server.markPaid(id)
        val screen = launch<ExpressTravelActivity>("orderId" to id)
        until { screen.shown(R.id.ratingBar) != null }
        // The score is read back from the server order rather than from the bar.
        tapStar(screen.shown(R.id.ratingBar)!!, 4)
        until { toast() == "评价成功" }
        assertEquals(4, server.app.orders.all[id]!!.score!!.score)
        until { !screen.shown(R.id.ratingBar)!!.isClickable }
        press(screen.shown(R.id.btnComplaint)!!)
        screen.nextStarted()!!.let {
            assertEquals(FeedbackActivity::class.java.name, it.component!!.className)
            // The extra is a whole OrderInfo, so only its id is compared.
            assertEquals(id, (it.extras!!.get("order") as OrderInfo).id)
        }

        val hitch = hitchOrder()
        drive(hitch, 200, 400)
        val trip = launch<HitchTravelActivity>("orderId" to hitch)
        until { trip.shown(R.id.ratingBar) != null }
        tapStar(trip.shown(R.id.ratingBar)!!, 5)
        until { (trip.shown(R.id.tvComment) as? TextView)?.text == "非常满意" }
        val tags = trip.shown(R.id.rvComment) as ViewGroup
        // Checks the text of the child at index 1 before pressing it, so a reordered tag list
        // fails here rather than storing another comment.
        assertEquals("车内整洁", (tags.getChildAt(1) as TextView).text)
        press(tags.getChildAt(1))
        press(trip.shown(R.id.btnIssue)!!)
        until { server.app.orders.all[hitch]!!.score != null }
        server.app.orders.all[hitch]!!.score!!.let { assertEquals(5 to "车内整洁", it.score to it.comment) }
        // After submission the issue button disappears and the bar stays unclickable.
        until { trip.shown(R.id.btnIssue) == null }
        assertFalse(trip.shown(R.id.ratingBar)!!.isClickable)
    }
}
