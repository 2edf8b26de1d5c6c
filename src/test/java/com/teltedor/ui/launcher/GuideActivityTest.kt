package com.teltedor.ui.launcher

import com.teltedor.AppTest
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuideActivityTest : AppTest() {
    @Test
    fun agreeStoresConsentAndOpensHome() {
        val guide = launch<GuideActivity>()
        tap(guide.binding.btnAgree)
        assertTrue(Caches.agreementGranted)
        assertEquals(MainActivity::class.java.name, guide.nextStarted()!!.component!!.className)
        assertTrue(guide.isFinishing)
        launch<MainActivity>()
    }
}
