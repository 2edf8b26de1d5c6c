/*
 * Opens the agreement page from the user screen and checks the toolbar title, the address loaded
 * into its only WebView, and that back finishes the page.
 */
package com.teltedor.ui.activity

import android.webkit.WebView
import com.teltedor.AppTest
import com.teltedor.ui.user.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowserActivityTest : AppTest() {
    @Test
    fun agreementPageOpensWithItsTitleAndAddressAndBackCloses() {
        agreed()
        val user = launch<UserActivity>()
        press(user.binding.btnAgreement)
        val page = follow<BrowserActivity>(user)
        assertEquals("平台协议", page.binding.layoutToolbar.toolbar.title)
        // generateSequence walks the view tree one level at a time from the constraint layout and
        // stops at a level with no children. single fails unless exactly one WebView is found.
        val web = generateSequence(listOf(page.binding.constraintLayout as android.view.View)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().single()
        assertEquals("https://cloud.example/#/pages/agreement/agreelist?userType=2&tenantId=3", shadowOf(web).lastLoadedUrl)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }
}
