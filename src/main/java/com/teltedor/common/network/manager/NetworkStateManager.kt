/*
 * Holds one EventLiveData for network state events, shared by the whole process. EventLiveData
 * counts each setValue call. A subscriber receives only values with a count newer than the one
 * current when it subscribed, so the value already held is not replayed to it.
 */
package com.teltedor.common.network.manager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class NetworkStateManager private constructor() {

    val mNetworkStateCallback = EventLiveData<NetState>()

    companion object {
        @JvmField
        val instance = NetworkStateManager()

        fun getInstance() = instance
    }
}

/**
 * Delivers to each observer only the values set after it subscribed.
 */
class EventLiveData<T> : MutableLiveData<T>() {
    private var version = 0

    override fun setValue(value: T) {
        version++
        super.setValue(value)
    }

    fun observeInActivity(activity: AppCompatActivity, observer: Observer<T>) = observeFresh(activity, observer)

    /**
     * Uses the fragment's view lifecycle owner when one exists and falls back to the fragment
     * itself.
     */
    fun observeInFragment(fragment: Fragment, observer: Observer<T>) =
        observeFresh(fragment.viewLifecycleOwnerLiveData.value ?: fragment, observer)

    private fun observeFresh(owner: LifecycleOwner, observer: Observer<T>) {
        val start = version
        observe(owner) { if (version > start) observer.onChanged(it) }
    }
}
