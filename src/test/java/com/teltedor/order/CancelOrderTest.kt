package com.teltedor.order

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ui.dialog.CancelOrderDialog
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Cancels orders from the trip screens and checks both what the server records and what the screen
 * shows. Express orders are cancelled through a dialog whose reason list is loaded from the
 * server. The hitch dialog refuses to confirm until a reason tag is picked. In one case the fake
 * driver starts the trip while the dialog is open. The server then refuses the cancel, its message
 * is shown, and the dialog stays up.
 */
class CancelOrderTest : AppTest() {
    /**
     * Opens the cancel dialog and returns its reason list once the four server reasons have
     * arrived.
     */
    private fun ExpressTravelActivity.cancelDialog(): RecyclerView {
        press(shown(R.id.btnCancel)!!)
        val reasons = dialog<CancelOrderDialog>().requireView().findViewById<RecyclerView>(R.id.rv_reasons)
        until { reasons.adapter?.itemCount == 4 }
        // The extra idle lets the list lay out its rows so that pressRow can find a view holder.
        idle()
        return reasons
    }

    @Test
    fun expressCancelWithServerReason() {
        signedIn()
        val id = expressOrder()
        val screen = launch<ExpressTravelActivity>("orderId" to id)
        until { screen.shown(R.id.btnCancel) != null }
        val reasons = screen.cancelDialog()
        // Row 2 is the third reason, which the server then stores as the cancel reason.
        pressRow(reasons, 2)
        press(screen.dialog<CancelOrderDialog>().requireView().findViewById(R.id.btn_yes))
        until { screen.shown(R.id.tvCancel) != null }
        assertEquals("司机联系不上", server.app.orders.all[id]!!.cancelReason)
        // A successful cancel leaves the order in status 500 on the server.
        assertEquals(500, server.app.orders.all[id]!!.status)
        assertTrue(screen.supportFragmentManager.fragments.none { it is CancelOrderDialog && it.isAdded })

        // the trip starts while the dialog is open: the server's refusal shows, the dialog stays
        val started = expressOrder()
        drive(started, 200)
        val trip = launch<ExpressTravelActivity>("orderId" to started)
        until { trip.shown(R.id.btnCancel) != null }
        trip.cancelDialog()
        // The driver moves the order to 300 after the dialog has opened, so the screen still
        // offers the cancel.
        drive(started, 300)
        press(trip.dialog<CancelOrderDialog>().requireView().findViewById(R.id.btn_yes))
        until { toast() == "行程已开始，无法取消订单" }
        // The refused cancel leaves the server status at 300.
        assertEquals(300, server.app.orders.all[started]!!.status)
        // dialog() throws when no dialog of this type is showing, so this line checks that the
        // dialog stayed open.
        trip.dialog<CancelOrderDialog>()
    }

    @Test
    fun hitchCancelNeedsAReason() {
        signedIn()
        val id = hitchOrder()
        drive(id, 200)
        val screen = launch<HitchTravelActivity>("orderId" to id)
        until { screen.shown(R.id.btnCancel) != null }
        press(screen.shown(R.id.btnCancel)!!)
        val dialog = screen.dialog<HitchNoOrderCancelDialog>()
        // Confirming with no tag picked shows a toast and does not cancel.
        press(dialog.requireView().findViewById(R.id.btnConfirm))
        assertEquals("请选择", toast())
        val tags = dialog.requireView().findViewById<android.view.ViewGroup>(R.id.rvRemark)
        // Child 1 of the tag group is the reason picked below; this is checked first so the stored
        // reason can be matched.
        assertEquals("与车主协商后取消", (tags.getChildAt(1) as TextView).text)
        press(tags.getChildAt(1))
        press(dialog.requireView().findViewById(R.id.btnConfirm))
        until { screen.shown(R.id.tvCancel) != null }
        assertEquals("与车主协商后取消", server.app.orders.all[id]!!.cancelReason)
    }
}
