/*
 * Tests ExpressPlaceOrderActivity. It checks refusal for an unserved city and for a user with an
 * order in progress, calling now from the express tab, booking for later, and calling for another
 * passenger. placeOrder opens the screen with a quote from 天安门 to 国贸 and waits for three car
 * types. order then selects a row, submits, waits for the screen to finish and returns the user's
 * order from the stub server. order uses single, so it expects exactly one order for the user on
 * the server.
 */
package com.teltedor.ui.express

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.amap.api.services.core.LatLonPoint
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.dialog.PassengerPhoneDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.main.MainExpressFragment
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import stubs.server.Order

class ExpressPlaceOrderTest : AppTest() {
    private val tiananmen = PoiInfo(city = "北京市", title = "天安门", adCode = "110101", cityCode = "010", latLonPoint = LatLonPoint(39.9087, 116.3975))

    /** The place-order screen as the express tab opens it (start 天安门, destination 国贸), its car types listed. */
    private fun placeOrder(): ExpressPlaceOrderActivity {
        // Built positionally: ad code 110101, start tiananmen, end guomao and the current time.
        val prices = ExpressFuturePrices(1, "110101", tiananmen, guomao, 1, System.currentTimeMillis(), null, 6)
        return launch<ExpressPlaceOrderActivity>("futurePrices" to prices).also { p ->
            until { p.binding.rvCarType.adapter!!.itemCount == 3 }
        }
    }

    private fun ExpressPlaceOrderActivity.order(row: Int): Order {
        pressRow(binding.rvCarType, row, R.id.item_root)
        press(binding.btnNext)
        until { isFinishing }
        // single throws unless the signed-in user has exactly one order on the server.
        return server.app.orders.all.values.single { it.userId == Caches.userId }
    }

    @Test
    fun outOfScopeOrBusyIsRefused() {
        val shijiazhuang = PoiInfo(city = "石家庄市", title = "石家庄站", adCode = "130104", cityCode = "0311", latLonPoint = LatLonPoint(38.01, 114.48))
        val (main, tab) = homeTab<MainExpressFragment>("快车")
        until { tab.binding.tvStart.text.isNotEmpty() }
        press(tab.binding.btnStart)
        answer(main, shijiazhuang)
        // A start outside service shows the tvOperation notice, and the destination button then
        // refuses with a toast.
        until { tab.binding.tvOperation.isShown }
        press(tab.binding.btnEnd)
        assertEquals("当前城市暂未开通服务", toast())
        // Opening the place-order screen directly with the unserved ad code is refused too, and
        // the car type list stays empty.
        val refused = launch<ExpressPlaceOrderActivity>("futurePrices" to ExpressFuturePrices(1, "130104", shijiazhuang, guomao, 1, 0, null, 6))
        until { toast() == "当前城市暂未开通服务" }
        assertEquals(0, refused.binding.rvCarType.adapter!!.itemCount)

        val all = placeOrder()
        (0..2).forEach { pressRow(all.binding.rvCarType, it, R.id.item_root) }
        // With all three rows selected, the button reads 同时呼叫 (call all at once), and the stored
        // order carries three car types.
        assertEquals("同时呼叫", all.binding.btnNext.text.toString())
        press(all.binding.btnNext)
        until { all.isFinishing }
        assertEquals(3, server.app.orders.all.values.single { it.userId == Caches.userId }.info.carTypes!!.size)
        // The order just placed is still open, so a second order is refused with an in-progress
        // toast and the screen stays open.
        val busy = placeOrder()
        pressRow(busy.binding.rvCarType, 0, R.id.item_root)
        press(busy.binding.btnNext)
        until { toast() == "您有进行中的订单" }
        assertFalse(busy.isFinishing)
    }

    @Test
    fun callACarNowFromTheExpressTab() {
        val (main, tab) = homeTab<MainExpressFragment>("快车")
        until { tab.binding.tvStart.text.isNotEmpty() }
        press(tab.binding.btnEnd)
        answer(main, guomao)
        val place = follow<ExpressPlaceOrderActivity>(main)
        until { place.binding.rvCarType.adapter!!.itemCount == 3 }
        // The list text doubles as the failure message, so a mismatch shows what was listed.
        assertTrue(place.binding.rvCarType.shown(), place.binding.rvCarType.shown().contains("经济型"))
        press(place.binding.btnNext)
        assertEquals("请选择用车类型", toast())
        pressRow(place.binding.rvCarType, 1, R.id.item_root)
        press(place.binding.btnNext)
        until { place.isFinishing }
        val o = server.app.orders.all.values.single { it.userId == Caches.userId }.info
        assertEquals(listOf(2), o.carTypes!!.map { it.carTypeId })
        assertEquals("国贸" to 6, o.endLocation to o.orderType)
    }

    @Test
    fun bookForLater() {
        signedIn()
        val place = placeOrder()
        // Keeps the current quote so a new one, fetched after the time pick, can be told apart by
        // reference.
        val quoted = place.viewModel.expressFuturePricesInfo.value
        press(place.binding.tvTime)
        val now = System.currentTimeMillis()
        press(place.shown<TimePickerDialog>()!!.btnConfirm)
        // Three rows alone could still be the old list, so the quote object must also have
        // changed.
        until { place.viewModel.expressFuturePricesInfo.value !== quoted && place.binding.rvCarType.adapter!!.itemCount == 3 }
        val o = place.order(0).info
        assertEquals(2, o.pretype)
        val t = o.startPretime!!
        // The booked time must be 14 to 30 minutes ahead and fall on a whole quarter hour of epoch
        // minutes. For example, at 10:07 the only slot in that window is 10:30.
        assertTrue("earliest slot", t > now + 14 * 60_000 && t < now + 30 * 60_000 && t / 60_000 % 15 == 0L)
        // The time label shows the booked stamp formatted by stampToMonthDay.
        assertEquals(t.stampToMonthDay(), place.binding.tvTime.text.toString())
    }

    @Test
    fun callForSomeoneElse() {
        signedIn()
        val place = placeOrder()
        press(place.binding.tvPassenger)
        val d = place.shown<PassengerPhoneDialog>()!!
        press(d.binding.btnConfirm)
        // An empty number and a too-short one each give their own toast before the contact path is
        // tried.
        assertEquals("请输入手机号", toast())
        d.binding.etPhone.setText("1380000")
        press(d.binding.btnConfirm)
        assertEquals("请输入合法手机号", toast())
        press(d.binding.btnContact)
        val uri = Uri.parse("content://com.android.contacts/data/1")
        // The stubbed contacts row holds a name and a number with a +86 prefix, spaces and dashes.
        // Both the passenger field and the order's contact end up with the bare 11 digits.
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf("display_name", "data1"))
            setResults(arrayOf(arrayOf("王五", "+86 138-0000-1111")))
        })
        // The contact result carries only the data URI, which the screen resolves through the
        // cursor stubbed above.
        shadowOf(place).receiveResult(place.nextStarted()!!, Activity.RESULT_OK, Intent().setData(uri))
        press(d.binding.btnConfirm)
        assertEquals("13800001111", place.binding.tvPassenger.text.toString())
        assertEquals("13800001111", place.order(0).contact)
    }
}
