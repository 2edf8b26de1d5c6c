/*
 * Gates click handlers behind a stored access token. Both extensions route the user's action
 * through withAuth, which either runs it or opens the login screen with a slide animation.
 * notFastWithAuthClick also wraps the check in notFastClick.
 */
package com.teltedor.ext

import android.app.Activity
import android.content.Context
import android.view.View
import com.teltedor.R
import com.teltedor.common.ext.notFastClick
import com.teltedor.ui.login.LoginActivity
import com.teltedor.utils.Caches
import org.jetbrains.anko.startActivity

/** Runs [action] with a login token; otherwise opens the login screen and drops the action. */
private fun withAuth(context: Context, action: () -> Unit) {
    // A null token and an empty token both count as logged out.
    if (Caches.accessToken.isNullOrEmpty()) {
        // The action is not kept, so after logging in the user has to tap again.
        context.startActivity<LoginActivity>()
        (context as? Activity)?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    } else {
        action()
    }
}

/**
 * The token is read at click time, so a login made later takes effect without binding the listener
 * again.
 */
fun View.notFastWithAuthClick(action: (View) -> Unit) = notFastClick { withAuth(it.context) { action(it) } }

/**
 * The given activity, not the view's context, starts the login screen and runs the animation.
 */
fun View.onClickWithAuth(activity: Activity, action: (View) -> Unit) =
    setOnClickListener { withAuth(activity) { action(it) } }
