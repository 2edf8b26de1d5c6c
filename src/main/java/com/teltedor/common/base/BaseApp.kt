/*
 * Keeps one ViewModelStore for the whole application, so ViewModels taken from
 * getAppViewModelProvider outlive any single activity. The class also registers itself for every
 * activity's lifecycle callbacks: created activities are added to ActivityStack and destroyed ones
 * are removed. CoverageChecker gets delayNotify when an activity pauses and removeNotify when one
 * is created or resumed. onCreate must run before viewModelStore or the provider is used, because
 * the store is lateinit.
 */
package com.teltedor.common.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.teltedor.common.utils.ActivityStack
import com.teltedor.common.utils.CoverageChecker

open class BaseApp : Application(), ViewModelStoreOwner, Application.ActivityLifecycleCallbacks {

    private lateinit var mAppViewModelStore: ViewModelStore

    private var mFactory: ViewModelProvider.Factory? = null
    override val viewModelStore: ViewModelStore
        get() = mAppViewModelStore

    override fun onCreate() {
        super.onCreate()
        mAppViewModelStore = ViewModelStore()
        registerActivityLifecycleCallbacks(this)
    }


    fun getAppViewModelProvider(): ViewModelProvider {
        return ViewModelProvider(this, getAppFactory());
    }

    private fun getAppFactory(): ViewModelProvider.Factory {
        // Built on first use and reused afterwards; getInstance receives this Application, which
        // AndroidViewModel subclasses need.
        if (mFactory == null) {
            mFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)
        }
        return mFactory!!;
    }

    override fun onActivityPaused(activity: Activity) {
        CoverageChecker.getInstance(activity).delayNotify(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        CoverageChecker.getInstance(activity).removeNotify()
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ActivityStack.getInstance().addActivity(activity)
        CoverageChecker.getInstance(activity).removeNotify()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        ActivityStack.getInstance().removeActivity(activity)
    }
}
