/*
 * Checks the agreement gate shown on first start. Agreeing must store the app's consent flag,
 * switch on the privacy flags of the four map and location SDK classes, and open the home screen.
 * Refusing shows a dialog and leaves every flag off, with nothing started.
 */
package com.teltedor.ui.launcher

import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.navi.NaviSetting
import com.amap.api.services.core.ServiceSettings
import com.teltedor.AppTest
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog.AlertBuilderDialog
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GuideActivityTest : AppTest() {
    /**
     * A getter, so each read takes the four flags as they are at that moment.
     */
    private val sdkConsent get() = listOf(AMapLocationClient.privacyAgree, MapsInitializer.privacyAgree, ServiceSettings.privacyAgree, NaviSetting.privacyAgree)

    /**
     * The flags are set on the SDK classes themselves, so they are reset to false before each
     * test.
     */
    private fun noSdkConsent() {
        AMapLocationClient.privacyAgree = false; MapsInitializer.privacyAgree = false
        ServiceSettings.privacyAgree = false; NaviSetting.privacyAgree = false
    }

    @Test
    fun agreeStoresConsentAndOpensHome() {
        noSdkConsent()
        val guide = launch<GuideActivity>()
        press(guide.binding.btnAgree)
        assertTrue(Caches.agreementGranted)
        assertEquals(listOf(true, true, true, true), sdkConsent)
        assertEquals(MainActivity::class.java.name, guide.nextStarted()!!.component!!.className)
        assertTrue(guide.isFinishing)
        // Home is launched once with consent stored before the guide opens a second time.
        launch<MainActivity>()
        // a second start, consent stored: the agreement screen shows again and goes the same way
        val again = launch<GuideActivity>()
        press(again.binding.btnAgree2)
        assertEquals(MainActivity::class.java.name, again.nextStarted()!!.component!!.className)
    }

    @Test
    fun disagreeKeepsTheGateClosed() {
        noSdkConsent()
        val guide = launch<GuideActivity>()
        press(guide.binding.tvDisagree)
        // single fails unless exactly one such dialog was added.
        val dialog = guide.supportFragmentManager.fragments.filterIsInstance<AlertBuilderDialog>().single()
        assertEquals("您需要同意后，才能继续使用示例出行的服务。|退出应用|去同意|", dialog.binding.root.texts())
        assertFalse(Caches.agreementGranted)
        assertEquals(listOf(false, false, false, false), sdkConsent)
        assertNull(guide.nextStarted())
    }
}
