/*
 * Checks the trip records screen opened from the user screen. It covers paging of finished orders,
 * the unfinished list, which screen each row opens and the invoice menu entry. The opens helper
 * taps a row and returns the started activity's short class name paired with its orderId extra.
 * Eleven driven express orders plus three open ones give ten finished rows on page one and three
 * unfinished rows. A failing orderList handler is installed for one load-more, and the paging
 * handler is put back in finally so later loads work.
 */
package com.teltedor.order

import com.scwang.smart.refresh.layout.constant.RefreshState
import com.teltedor.AppTest
import com.teltedor.ui.express.ExpressTravelActivity
import com.teltedor.ui.hitch.HitchTravelActivity
import com.teltedor.ui.hitch.HitchWaitAnswerActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import com.teltedor.ui.invoice.InvoiceOrderActivity
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.ui.user.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.Fail

class TravelOrderActivityTest : AppTest() {
    /**
     * unfinished picks which of the two lists is tapped. row is the adapter position handed to
     * pressRow.
     */
    private fun TravelOrderActivity.opens(row: Int, unfinished: Boolean = false): Pair<String?, String?> {
        pressRow(if (unfinished) binding.rvUnfinishedOrders else binding.rvFinishedOrders, row)
        // substringAfterLast('.') drops the package part, so a component such as
        // .ui.hitch.HitchWaitAnswerActivity yields HitchWaitAnswerActivity.
        return nextStarted()!!.let { it.component!!.shortClassName.substringAfterLast('.') to it.getStringExtra("orderId") }
    }

    @Test
    fun recordsPageAndOpenEachBusiness() {
        signedIn()
        repeat(11) { drive(expressOrder(), 500) }
        val express = expressOrder()
        val hitch = hitchOrder()
        val intercity = intercityOrder()
        val user = launch<UserActivity>()
        pressRow(user.binding.rvModule, 0)
        val records = follow<TravelOrderActivity>(user)
        until { records.binding.rvFinishedOrders.adapter!!.itemCount == 10 }
        val unfinished = records.binding.rvUnfinishedOrders
        assertEquals(3, unfinished.adapter!!.itemCount)
        server.app.on("orderList") { throw Fail("网络异常") } // page 2 fails once: the footer stops, page 2 is asked again
        try {
            records.binding.refreshLayout.autoLoadMore()
            later(2000)
            until { records.binding.refreshLayout.state == RefreshState.None }
        } finally {
            server.app.on("orderList") {
                val size = (i("size") ?: 10).coerceAtLeast(1)
                // Pages are 1-based and sorted newest createTime first. For example, page 2 with
                // size 10 drops 10 orders and takes the next 10. size is at least 1 and the offset
                // is never negative.
                server.app.orders.of(this.user).sortedByDescending { it.info.createTime }.drop(((i("page") ?: 1) - 1).coerceAtLeast(0) * size).take(size).map { it.info }
            }
        }
        records.binding.refreshLayout.autoLoadMore()
        later(2000)
        // The server holds 14 orders for this user, 11 driven plus 3 open, so page two adds the
        // remaining 4 to the first 10.
        until { records.binding.rvFinishedOrders.adapter!!.itemCount == 14 }
        idle()

        // associate makes each (screen, orderId) pair a map entry, so the three unfinished rows
        // are compared without regard to their order.
        val rows = (0..2).associate { records.opens(it, true) }
        assertEquals(mapOf("ExpressTravelActivity" to express, "HitchWaitAnswerActivity" to hitch,
            "IntercityTravelActivity" to intercity), rows)

        // After drive, the hitch row opens HitchTravelActivity instead of the waiting screen. The
        // finished count is still 14 on return.
        drive(hitch, 200)
        backTo(records) // each trip once, the unfinished ones current
        later()
        assertEquals(14, records.binding.rvFinishedOrders.adapter!!.itemCount)
        assertEquals("HitchTravelActivity" to hitch, records.opens(1, true))
        assertEquals("ExpressTravelActivity", records.opens(9).first)

        // The toolbar's first menu item is fired directly through performIdentifierAction.
        records.binding.layoutToolbar.toolbar.menu.getItem(0).let { records.binding.layoutToolbar.toolbar.menu.performIdentifierAction(it.itemId, 0) }
        assertEquals(InvoiceOrderActivity::class.java.name, records.nextStarted()!!.component!!.className)
    }
}
