package com.teltedor.base

import android.app.Activity
import android.content.Intent
import com.teltedor.R
import com.teltedor.common.utils.ActivityStack

/**
 * Finishes every activity above [cls], starting [cls] if it is not open; [anim] plays the exit
 * transition.
 */
fun Activity.finishToActivity(cls: Class<out Activity>, anim: Boolean = true) {
    val stack = ActivityStack.getInstance().activityStack.toList()
    if (stack.none { it.javaClass == cls }) startActivity(Intent(this, cls))
    stack.asReversed().takeWhile { it.javaClass != cls }.forEach { it.finish() }
    if (anim) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
}
