/*
 * Small helpers for views, navigation and work tied to a lifecycle. The click guard keeps one
 * timestamp shared by every view, so a click on one view also blocks clicks on other views for 500
 * ms.
 */
package com.teltedor.common.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch

fun Context.callPhone(phone: String?) {
    // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

/** Runs [block] on the main thread after [ms], unless the owner is destroyed first. */
fun LifecycleOwner.delay(ms: Long, block: () -> Unit) {
    // lifecycleScope is cancelled when the owner is destroyed, which cancels the delay and skips
    // block.
    lifecycleScope.launch {
        kotlinx.coroutines.delay(ms)
        block()
    }
}

fun FragmentActivity.getFragmentTransaction(): FragmentTransaction = supportFragmentManager.beginTransaction()

fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels

fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels

val Context.screenWidth: Int
    @JvmName("screenWidthOf") get() = getScreenWidth()

fun intentOf(vararg extras: Pair<String, Any?>): Intent = Intent().putExtras(bundleOf(*extras))

fun String?.isNotNullAndEmpty(): Boolean = !isNullOrEmpty()

/**
 * When the nav controller has nothing to go back to, the activity is finished and the result is
 * still true.
 */
fun Fragment.navigateUp(): Boolean = findNavController().navigateUp() || run { requireActivity().finish(); true }

private var lastClickTime = 0L

/** Runs [action] unless another click came less than 500 ms before. */
infix fun View.notFastClick(action: (View) -> Unit) {
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // For example, with clicks at 1000 ms and 1300 ms the second is dropped, and a click at
        // 1600 ms runs.
        if (now - lastClickTime >= 500) {
            lastClickTime = now
            action(it)
        }
    }
}
