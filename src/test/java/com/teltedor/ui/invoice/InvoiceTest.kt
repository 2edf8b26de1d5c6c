/*
 * Issues invoices for paid trips and checks the invoice history. invoiceScreen signs in, seeds two
 * paid orders of 12.5 and 7.25 on the test server, and reaches the invoice picker through the user
 * screen and trip records. form ticks both trips and opens the invoice form. The tests fill the
 * form, then check the server's invoiced flags, the history rows, the trip and detail pages, and
 * what changes once the server voids the invoice.
 */
package com.teltedor.ui.invoice

import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.OrderInfo
import com.teltedor.ui.adapter.InvoiceHistoryAdapter
import com.teltedor.ui.loggedIn
import com.teltedor.ui.pressMenu
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.ui.user.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.User

class InvoiceTest : AppTest() {
    /**
     * Set by invoiceScreen, so every test has to call that first.
     */
    private lateinit var u: User

    /** A user with two paid trips, on the invoice screen reached from the trip records. */
    private fun invoiceScreen(): InvoiceOrderActivity {
        u = server.app.auth.users[loggedIn()]!!
        // Both orders share state 400 and differ only in fee; 12.5 + 7.25 gives the 19.75 total
        // that the form and history show.
        for (fee in listOf(12.5, 7.25)) server.app.orders.create(u) { OrderInfo(it, "4", 400, 1, orderFee = fee, startLocation = "西单", endLocation = "国贸") }
        val user = launch<UserActivity>()
        pressRow(user.binding.rvModule, 0)
        val trips = follow<TravelOrderActivity>(user)
        pressMenu(trips.binding.layoutToolbar.toolbar)
        // Returns only once the picker lists both seeded orders.
        return follow<InvoiceOrderActivity>(trips).also { p -> until { p.binding.rvOrders.adapter!!.itemCount == 2 } }
    }

    private fun form(pick: InvoiceOrderActivity): InvoiceInfoActivity {
        // Both rows are ticked, so the form covers two trips.
        pressRow(pick.binding.rvOrders, 0)
        pressRow(pick.binding.rvOrders, 1)
        press(pick.binding.btnNext)
        return follow(pick)
    }

    @Test
    fun invoiceIsIssuedForTheTickedTrips() {
        val pick = invoiceScreen()
        // Nothing is ticked yet, so Next only gives the toast.
        press(pick.binding.btnNext)
        assertEquals("请选择发票", toast())
        val form = form(pick)
        assertEquals("2个行程，共19.75元", form.binding.tvAccumulate.text.toString())
        val b = form.binding
        // Each pass submits with this field still empty, expects its message, then fills it. The
        // list follows the order in which the toasts are expected.
        for ((field, value, msg) in listOf(Triple(b.etHeader, "某某公司", "请填写发票抬头"), Triple(b.etRecipient, "王五", "请填写收件人"),
            Triple(b.etPhone, "13800000001", "请填写手机号"), Triple(b.etEmail, "a@b.cn", "请填写电子邮箱"))) {
            press(b.btnSubmit)
            assertEquals(msg, toast())
            field.setText(value)
        }
        press(b.btnSubmit)
        until { form.isFinishing }
        assertEquals(InvoiceResultActivity::class.java.name, form.nextStarted()!!.component!!.className)
        // Every order of the user must be marked invoiced after submit.
        assertEquals(0, server.app.orders.of(u).count { !it.invoiced })
        backTo(pick) // nothing ticked any more
        press(pick.binding.btnNext)
        assertEquals("请选择发票", toast())
    }

    @Test
    fun historyShowsDetailsAndTripsButNotTripsOfAVoidedInvoice() {
        val pick = invoiceScreen()
        val form = form(pick)
        // Waits for the header field to be empty before it is filled.
        until { form.binding.etHeader.text.isEmpty() }
        form.binding.run {
            etHeader.setText("某某公司"); etRecipient.setText("王五"); etPhone.setText("13800000001"); etEmail.setText("a@b.cn")
        }
        press(form.binding.btnSubmit)
        until { form.isFinishing }
        pressMenu(pick.binding.layoutToolbar.toolbar)
        var history = follow<InvoiceHistoryActivity>(pick)
        val rv = history.binding.invoiceHistoryRv
        until { rv.adapter?.itemCount == 1 }
        assertTrue(rv.shown().contains("开票中|2个行程，共19.75元|"))
        // tv_order in the row opens the invoice's trips, while item_root opens its details.
        pressRow(rv, 0, R.id.tv_order)
        val trips = follow<InvoiceTripActivity>(history)
        until { trips.binding.rvOrders.adapter!!.itemCount == 2 }
        pressRow(rv, 0, R.id.item_root)
        val details = follow<InvoiceDetailsActivity>(history)
        assertEquals("2个行程，发票金额19.75元", details.binding.tvInfo.text)
        // The saved header comes back as the field's hint, not its text.
        assertEquals("某某公司", details.binding.etHeader.hint)

        // Voided on the server only; history is opened again so the new state is fetched.
        server.app.invoice.void(u.id, (rv.adapter as InvoiceHistoryAdapter).data[0].id)
        pressMenu(pick.binding.layoutToolbar.toolbar)
        history = follow(pick)
        val voided = history.binding.invoiceHistoryRv
        until { voided.adapter?.itemCount == 1 }
        assertTrue(voided.shown().contains("已作废"))
        pressRow(voided, 0, R.id.tv_order)
        // Both ways to a voided invoice's trips, from the row and from the details screen, must
        // give the same toast.
        assertEquals("发票已作废，无法查看行程", toast())
        pressRow(voided, 0, R.id.item_root)
        press(follow<InvoiceDetailsActivity>(history).binding.btnOrder)
        assertEquals("发票已作废，无法查看行程", toast())
    }
}
