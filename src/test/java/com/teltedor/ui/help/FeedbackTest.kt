/*
 * Tests the feedback screens against the stub server's upload store and help records. One test
 * reaches the form from the service-progress screen and adds nine photos through the picker. It
 * then checks the form's validation order and compares what the server kept. The other two open
 * the form for a trip, and list saved feedback with its detail dialog. Each screen is followed
 * through the intent the one before it starts.
 */
package com.teltedor.ui.help

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.OrderInfo
import com.teltedor.model.params.FeedbackParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.ui.dialog
import com.teltedor.ui.loggedIn
import com.teltedor.ui.pressMenu
import com.teltedor.ui.user.UserActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FeedbackTest : AppTest() {
    /**
     * Opens the user screen, presses its third module row and follows the screen that starts,
     * returning the service-progress screen.
     */
    private fun progress(): ServiceScheduleActivity {
        val user = launch<UserActivity>()
        pressRow(user.binding.rvModule, 2)
        return follow(user)
    }

    /** Picks a photo: the picker dialog, then the image picker screen answering as the device would. */
    private fun addPhoto(f: FeedbackActivity, button: View, wait: Boolean = true) {
        press(button)
        press(f.dialog().findViewById(R.id.tv_gallery))
        // The picker's request is taken from the shadow's queue of started activities. Its screen
        // is then built and its result handed back by hand, as Robolectric does not deliver it.
        val asked = shadowOf(f).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, asked.intent).setup().get()
        shadowOf(f).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Without idle, the picked photo's upload is still pending when this returns.
        if (wait) idle()
    }

    @Test
    fun feedbackWithNinePhotosIsCheckedUploadedAndSent() {
        val u = server.app.auth.users[loggedIn()]!!
        // Uploads are counted from here, so objects left by earlier steps don't change the total.
        val before = server.obs.objects.size
        val schedule = progress()
        pressMenu(schedule.binding.layoutToolbar.toolbar)
        val f = follow<FeedbackActivity>(schedule)
        val photos = f.binding.btnSelectPicture
        addPhoto(f, photos, wait = false)
        photos.shown() // removed before its upload ends: its URL is not sent
        tap(photos.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_remove))
        addPhoto(f, photos)
        val add = (photos.adapter as BaseQuickAdapter<*, *>).footerLayout!!.findViewById<View>(R.id.btn_add)
        // After the first photo the add button lives in the list's footer; eight more photos make
        // nine.
        repeat(8) { addPhoto(f, add) }
        // With nine photos the footer's button is hidden, so no tenth can be added.
        assertEquals(View.GONE, (photos.adapter as BaseQuickAdapter<*, *>).footerLayout!!.getChildAt(0).visibility)
        // Ten uploads reach the store: the nine kept photos plus the removed one.
        until { server.obs.objects.size - before == 10 }

        // The checks run in a fixed order, categories, then content, then phone, each with its own
        // toast.
        press(f.binding.btnConfirm)
        assertEquals("请选择问题分类和情况", toast())
        pressRow(f.binding.rvTop, 0)
        pressRow(f.binding.rvBottom, 1)
        press(f.binding.btnConfirm)
        assertEquals("请输入您的反馈内容", toast())
        f.binding.etFeedback.setText("定位不准")
        // The phone field is cleared so that its check is reached; otherwise it holds a value.
        f.binding.etPhone.setText("")
        press(f.binding.btnConfirm)
        assertEquals("请输入您的手机号", toast())
        f.binding.etPhone.setText(u.phone)
        press(f.binding.btnConfirm)
        until { toast() == "提交成功，我们会尽快受理" }
        backTo(schedule) // the new entry is listed
        until { schedule.binding.rvAppeal.adapter!!.itemCount == 1 }
        // Takes this user's newest feedback from the server's record of pairs of user id and
        // parameters.
        val sent = server.app.help.feedbacks.last { it.first == u.id }.second
        assertEquals("32", sent.orderTypeId)
        // Nine URLs, not ten: the removed photo is not sent.
        assertEquals(9, sent.pictureUrls!!.size)
        // Each URL's path after the store's port must be a key in the store, so every sent picture
        // was uploaded.
        sent.pictureUrls!!.forEach { url -> assertTrue(server.obs.objects.containsKey(url.substringAfter("${server.obs.port}/"))) }
    }

    @Test
    fun tripFeedbackShowsTheTripAndItsCategories() {
        val u = server.app.auth.users[loggedIn()]!!
        // The trip starts at 西单 with status 400. Only the stored order info is passed to the form.
        val id = server.app.orders.create(u) { OrderInfo(it, "4", 400, 1, startLocation = "西单", endLocation = "国贸") }
        val f = launch<FeedbackActivity>("order" to server.app.orders.all[id]!!.info)
        // The category list gets its adapter only once loading ends, so the checks wait for it.
        until { f.binding.rvTop.adapter != null }
        assertEquals("西单", f.binding.tvStart.text)
        assertTrue(f.binding.rvTop.shown().contains("司机问题"))
    }

    @Test
    fun serviceProgressListsFeedbackAndShowsItsDetails() {
        loggedIn()
        // Feedback is posted through the API rather than the form, so only the listing and the
        // dialog are exercised.
        runBlocking { APP_SERVICE.feedback(FeedbackParams().apply { orderTypeId = "41"; workContent = "希望增加夜间优惠"; createUserPhone = "13800000002" }) }
        val schedule = progress()
        val rv = schedule.binding.rvAppeal
        until { rv.adapter!!.itemCount == 1 }
        assertTrue(rv.shown().contains("待处理|希望增加夜间优惠|"))
        pressRow(rv, 0, R.id.btn_info)
        // The detail dialog is a fragment; the wait ends once one is attached.
        until { schedule.supportFragmentManager.fragments.isNotEmpty() }
        assertTrue(schedule.dialog().findViewById<TextView>(R.id.dialogMessage).text.endsWith("反馈内容：希望增加夜间优惠"))
    }
}
