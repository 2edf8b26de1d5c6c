/*
 * Checks the settings screen, reached from the home menu through row 4 of the user screen. It
 * covers clearing the cache, the version texts and logging out. It also covers closing the
 * account, which the server refuses while an order is unfinished and which must still sign out
 * when the screen is left mid-call. Each action first shows a dialog, and its confirm button is
 * pressed.
 */
package com.teltedor.ui.setting

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.teltedor.AppTest
import com.teltedor.R
import com.teltedor.model.OrderInfo
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.dialog
import com.teltedor.ui.loggedIn
import com.teltedor.ui.user.UserActivity
import com.teltedor.utils.Caches
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class SettingsActivityTest : AppTest() {
    private fun settings(from: MainActivity): SettingsActivity {
        press(from.binding.btnMenu)
        val user = follow<UserActivity>(from)
        pressRow(user.binding.rvModule, 4)
        return follow(user)
    }

    @Test
    fun settingsClearTheCacheAndShowTheVersion() {
        loggedIn()
        // A 4096-byte file makes sure the shown cache size is not the zero size.
        File(app.cacheDir, "page.bin").writeBytes(ByteArray(4096))
        val settings = settings(launch())
        // The zero size is formatted the same way, so the text can be compared before and after
        // clearing.
        val empty = Formatter.formatFileSize(app, 0)
        assertNotEquals(empty, settings.binding.tvCacheSize.text)
        press(settings.binding.rlClearCache)
        assertEquals("是否清空缓存?", settings.dialog().findViewById<TextView>(R.id.tvMessage).text)
        press(settings.dialog().findViewById(R.id.btnConfirm))
        assertEquals(empty, settings.binding.tvCacheSize.text)
        val version = app.packageManager.getPackageInfo(app.packageName, 0)
        // The settings text joins versionName and versionCode, while the about page shows the name
        // alone.
        assertEquals("当前为最新版本 V${version.versionName}.${version.versionCode}", settings.binding.tvVersion.text)
        press(settings.binding.rlAbout)
        assertEquals("V${version.versionName}", follow<AboutActivity>(settings).binding.tvVersion.text)
    }

    @Test
    fun logoutClearsTokensStopsTheSocketAndReopensHome() {
        val id = server.app.auth.users[loggedIn()]!!.id
        val main = launch<MainActivity>()
        // Exactly one socket connection is expected before logout.
        until { server.socket.connections(id) == 1 }
        val settings = settings(main)
        press(settings.binding.btnLogout)
        assertEquals("是否退出当前登录账号?", settings.dialog().findViewById<TextView>(R.id.tvMessage).text)
        press(settings.dialog().findViewById(R.id.btnConfirm))
        // The token is already gone straight after confirm, before the socket is seen to close.
        assertNull(Caches.accessToken)
        until { server.socket.connections(id) == 0 }
        assertEquals(MainActivity::class.java.name, settings.nextStarted()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun closingTheAccountWaitsForUnfinishedOrders() {
        val phone = loggedIn()
        val u = server.app.auth.users[phone]!!
        // This user's order in state 100 makes the first close attempt give the unfinished-order
        // toast.
        val order = server.app.orders.create(u) { OrderInfo(it, "4", 100) }
        val settings = settings(launch())
        press(settings.binding.rlUnsubscribe)
        press(settings.dialog().findViewById(R.id.btnConfirm))
        until { toast() == "您还有未完成的订单，暂不能注销" }
        // Moving it to 500 lets the second try go through.
        server.app.orders.driver(order, 500)
        press(settings.binding.rlUnsubscribe)
        press(settings.dialog().findViewById(R.id.btnConfirm))
        until { Caches.accessToken == null }
        // The user record is removed on the server.
        assertNull(server.app.auth.users[phone])
        assertEquals(MainActivity::class.java.name, settings.nextStarted()!!.component!!.className)
    }

    @Test
    fun closingTheAccountThenLeavingTheScreenStillSignsOut() {
        val phone = loggedIn()
        // Built through a controller so the screen can be paused and stopped mid-call.
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        press(c.get().binding.rlUnsubscribe)
        val crashes = mutableListOf<Throwable>()
        // Collects anything thrown on this thread while the reply arrives after the screen
        // stopped.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        c.get().dialog().findViewById<View>(R.id.btnConfirm).performClick()
        c.pause().stop() // the user leaves before the answer
        until { Caches.accessToken == null }
        // The handler is cleared before the assertions so other tests keep the default.
        Thread.currentThread().uncaughtExceptionHandler = null
        // No crash may come from the reply reaching a stopped screen.
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(server.app.auth.users[phone])
    }
}
