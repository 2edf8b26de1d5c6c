/*
 * Application entry point that stores itself as a global context, initializes MMKV under filesDir,
 * then creates the shared AppViewModel, socket client and AutoSize setup. Location, Bugly and
 * WeChat setup live in delayInit, which onCreate runs only when Caches.agreementGranted is true.
 * delayInit is public, so it can run later instead. Until it runs, reading wxApi throws, because
 * Delegates.notNull holds no value.
 */
package com.teltedor.app

import android.content.Context
import android.os.Environment
import com.teltedor.R
import com.teltedor.common.base.BaseApp
import com.teltedor.common.utils.AppKeyUtil
import com.teltedor.socket.netty.SocketClient
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.AppViewModel
import com.quabenix.map.manager.LocationManager
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mmkv.MMKV
import kotlin.properties.Delegates
import me.jessyan.autosize.AutoSizeConfig

open class PassengerApp : BaseApp() {

    companion object {
        /**
         * Set first thing in onCreate; reading it before then throws IllegalStateException.
         */
        @JvmStatic
        var instance: Context by Delegates.notNull()
        var wxApi: IWXAPI by Delegates.notNull()

        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var appViewModelInstance: AppViewModel

    }

    open override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize("${filesDir.absolutePath}/mmkv")
        if (Caches.agreementGranted) {
            delayInit()
        }
        appViewModelInstance = getAppViewModelProvider()[AppViewModel::class.java]
        SocketClient.init(applicationContext)
        AutoSizeConfig.getInstance().isCustomFragment = true
    }

    fun delayInit() {
        LocationManager.init(this)
        initBugly()
        // The same app id is used both to create the API and to register it.
        wxApi = WXAPIFactory.createWXAPI(this, AppKeyUtil.wxAppId(this))
        wxApi.registerApp(AppKeyUtil.wxAppId(this))
    }

    /**
     * 初始化 Bugly
     */
    private fun initBugly() {
        // Upgrade checks repeat every 60 * 1000 = 60000 ms, which is one minute, after an initial
        // delay of 1000 ms.
        Beta.autoInit = true
        //检查升级
        Beta.autoCheckUpgrade = true
        // 检查升级周期
        Beta.upgradeCheckPeriod = (60 * 1000).toLong()
        //延迟初始化
        Beta.initDelay = 1000
        Beta.largeIconId = R.mipmap.ic_launcher // 设置通知栏大图标
        Beta.smallIconId = R.mipmap.ic_launcher // 设置通知栏小图标
        // 设置更新包存储路径
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Only MainActivity is added to the activities allowed to show the upgrade dialog.
        Beta.showInterruptedStrategy = true
        // 添加可显示弹窗的Activit
        Beta.canShowUpgradeActs.add(MainActivity::class.java)
        // Bugly 初始化操作
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }
}
