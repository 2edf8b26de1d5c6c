/*
 * Builds the fragment's view from a ViewBinding class found by reflection, keeps that view across
 * view recreations, and calls subclass hooks in a fixed order. onViewCreated resets isFirst, then
 * calls injectViewModel, initialize and observerData. Each onResume calls needRefreshData. While
 * isFirst is set and the lifecycle still reports STARTED, onResume also schedules lazyLoadData and
 * a network-state subscription after lazyLoadTime, then clears isFirst.
 */
package com.teltedor.common.base.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import com.teltedor.common.ext.delay
import com.teltedor.common.network.manager.NetState
import com.teltedor.common.network.manager.NetworkStateManager
import java.lang.reflect.ParameterizedType

abstract class BaseVBFragment<VB : ViewBinding> : Fragment() {

    lateinit var binding: VB
    val isVBInitialized: Boolean get() = this::binding.isInitialized
    lateinit var mActivity: AppCompatActivity
    var lastView: View? = null

    //是否首次加载
    var isFirst = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root is inflated once and returned on later calls, so a fragment coming back from
        // the back stack reuses the same view and binding.
        if (null == lastView) {
            lastView = bindView(inflater, container, savedInstanceState)
        }
        return lastView
    }

    /**
     * 通过反射，获得binding
     */
    open fun bindView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Expects the direct superclass to name the binding type as its first type argument;
        // otherwise the cast or the method lookup throws.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        // Looks up the static inflate(LayoutInflater, ViewGroup, boolean) of the binding class; it
        // is invoked with a null receiver and false, so the view is not attached to container
        // here.
        val method = (type as Class<*>).getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        binding = method.invoke(null, layoutInflater, container, false) as VB
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        mActivity = context as AppCompatActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isFirst = true
        injectViewModel()
        init(savedInstanceState)
    }

    private fun init(savedInstanceState: Bundle?) {
        initialize(savedInstanceState)
        observerData()
    }

    override fun onResume() {
        super.onResume()
        onVisible()
        needRefreshData()
    }

    private fun onVisible() {
        if (lifecycle.currentState == Lifecycle.State.STARTED && isFirst) {
            delay(lazyLoadTime()) {
                //延迟加载
                lazyLoadData()
                //订阅网络状态返回
                NetworkStateManager.instance.mNetworkStateCallback.observeInFragment(this) {
                    // Emissions arriving before isFirst is cleared are skipped, including any
                    // delivered during registration.
                    if (isFirst) {
                        return@observeInFragment
                    }
                    onNetworkStateChanged(it)
                }
                isFirst = false
            }
        }
    }

    //以下是一些协助方法
    /**
     * 懒加载延迟的时间
     * @return Long
     */
    open fun lazyLoadTime(): Long {
        return 300
    }

    abstract fun initialize(savedInstanceState: Bundle?)

    open fun injectViewModel() {}

    open fun observerData() {}

    open fun lazyLoadData() {}

    open fun needRefreshData() {}

    open fun onNetworkStateChanged(netState: NetState) {}
}
