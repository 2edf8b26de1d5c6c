/*
 * Base activity that inflates its ViewBinding by reflection and sets the binding's root as the
 * content view. onCreate runs in a fixed order: status bar styling, then binding, then the
 * injectViewModel hook, then openInit, initialize and observerData. On the first resume,
 * lazyLoadData runs after the lazyLoadTime delay, and network state observation starts at that
 * point. needRefreshData runs on every resume.
 */
package com.teltedor.common.base.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import com.teltedor.common.ext.delay
import com.teltedor.common.network.manager.NetState
import com.teltedor.common.network.manager.NetworkStateManager
import com.teltedor.common.utils.SoftKeyBoardUtils
import com.teltedor.common.utils.StatusBarUtils
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 通过反射创建 ViewBinding 并设置为内容视图的基础 Activity。
 */
abstract class BaseVBActivity<VB : ViewBinding> : AppCompatActivity() {
    /**
     * Set only when bindContentView finds a parameterized superclass; reading it before then
     * throws, so callers can check isVBInitialized first.
     */
    lateinit var binding: VB

    fun isVBInitialized() : Boolean{
        return ::binding.isInitialized
    }

    /**
     * Stays true until the first delayed lazy load has run; it gates both that one-time load and
     * the delivery of network changes.
     */
    internal var isFirst = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immerseStatusBar()
        bindContentView()
        // Runs after the binding is set and before init, so initialize and observerData can use
        // whatever a subclass injects here.
        injectViewModel()
        init(savedInstanceState)
    }

    private fun init(savedInstanceState: Bundle?) {
        isFirst = true
        openInit()
        initialize(savedInstanceState)
        observerData()
    }

    open fun bindContentView() {
        // Reads the concrete class's direct superclass, so for Foo : BaseVMActivity<FooBinding,
        // FooVM>() argument 0 is FooBinding. If that superclass is not parameterized, no content
        // view is set and binding stays uninitialized.
        val type: Type? = this::class.java.genericSuperclass
        if (type is ParameterizedType) {
            val entityClass: Class<*> = type.actualTypeArguments[0] as Class<*>
            // 通过反射的方式，调用 ViewBinding 中的静态 Inflate 方法，来获取一个 View Binding 类的实例
            // 在 kotlin 中调用静态方法的方式：类似 Java 中静态方法使用的形式，都是通过类名进行调用
            // 而 ViewBinding 编译生成的源码，恰好就是标准的静态方法
            val method = entityClass.getMethod("inflate", LayoutInflater::class.java)
            // invoke 方法解析：
            // 传入的 null 代表的实际上是静态方法所调用的实际类（对象），可以理由为该静态方法并不需要任何实例
            // 传入的 layoutInflater 代表的是实际调用方法所需的参数
            // 返回的对象实际上是 ViewBinding 类型的（ActivityMainBinding 属于此类型）
            val returnObj = method.invoke(null, layoutInflater)
            // 强转为泛型的 VB 类型
            binding = returnObj as VB
            // 替代 setContentView，实际上起到的仍然是同样的作用
            setContentView(binding.root)
        }

    }


    open fun immerseStatusBar() {
        StatusBarUtils.with(this).statusBarLightMode().init()
    }

    open fun injectViewModel() {
        // 不做任何操作
    }

    override fun onResume() {
        super.onResume()
        onVisible()
        needRefreshData()
    }

    // 首次可见时延迟懒加载数据，并开始监听网络状态变化
    private fun onVisible() {
        // Goes on only when the lifecycle state equals STARTED and isFirst is still true.
        if (lifecycle.currentState != Lifecycle.State.STARTED || !isFirst) {
            return
        }
        delay(lazyLoadTime()) {
            lazyLoadData()
            NetworkStateManager.getInstance().mNetworkStateCallback.observeInActivity(this@BaseVBActivity) {
                // isFirst is still true while the observer is being registered, so any state
                // delivered during registration is ignored; only later changes reach
                // onNetworkStateChanged.
                if (!isFirst) {
                    onNetworkStateChanged(it)
                }
            }
            isFirst = false
        }
    }


    open fun onNetworkStateChanged(netState: NetState) {}

    override fun onBackPressed() {
        // The keyboard check runs after super.onBackPressed has already handled the back press.
        super.onBackPressed()
        if (SoftKeyBoardUtils.isSoftShowing(this)) {
            SoftKeyBoardUtils.hideSoftKeyboard(this)
        }
    }

    /**
     * 首次 onResume 时延迟执行数据懒加载方法的时间
     */
    open fun lazyLoadTime(): Long {
        return 300
    }

    open fun openInit() {}

    open fun observerData() {}

    /**
     * 每次 onResume 时调用，默认空实现。
     */
    open fun needRefreshData() {}

    /** 此方法在 onCreate 中执行一次。
     */
    abstract fun initialize(savedInstanceState: Bundle?)

    abstract fun lazyLoadData()

}
