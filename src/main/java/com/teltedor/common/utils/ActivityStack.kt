/*
 * Records open activities in push order, newest last; callers add and remove activities
 * themselves. findTopActivity and findActivity both search from the newest end.
 */
package com.teltedor.common.utils

import android.app.Activity
import java.util.Stack

class ActivityStack private constructor() {

    val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.push(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    fun findTopActivity(): Activity? = activityStack.lastOrNull()

    fun findActivity(cls: Class<*>): Activity? = activityStack.lastOrNull { it.javaClass == cls }

    fun finishAllActivity() {
        // Finishes a copy of the list, then empties the stack itself.
        activityStack.toList().forEach { it.finish() }
        activityStack.clear()
    }

    companion object {
        @JvmField
        val instance = ActivityStack()

        fun getInstance() = instance
    }
}
