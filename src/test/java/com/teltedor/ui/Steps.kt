package com.teltedor.ui

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.teltedor.AppTest
import com.teltedor.utils.Caches

/** Taps the toolbar's menu entry. */
fun AppTest.pressMenu(t: Toolbar) {
    later()
    t.menu.performIdentifierAction(t.menu.getItem(0).itemId, 0)
    idle()
}

/** The dialog the screen shows last, and its view. */
fun FragmentActivity.dialog(): View = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().let { it.view ?: it.dialog!!.window!!.decorView }

/** A signed-in user whose profile the app has loaded, as after a login. */
fun AppTest.loggedIn(): String = signedIn().also { Caches.userInfo = server.app.auth.users[it]!!.info }
