/*
 * Settings actions: clearing cache files and refreshing the shown size, logging out by dropping
 * cached credentials, stopping SocketService, closing every activity and reopening MainActivity,
 * and asking Bugly for an upgrade.
 */
package com.teltedor.ui.setting

import android.view.View
import com.teltedor.app.PassengerApp
import com.teltedor.common.utils.ActivityStack
import com.teltedor.service.SocketService
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import com.tencent.bugly.beta.Beta
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.stopService

/**
 * 清理缓存：清空缓存目录后刷新显示的大小
 */
class ClearCacheAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        // The external cache dir can be null and is then skipped; only the directories' contents
        // are deleted, not the directories themselves.
        listOfNotNull(activity.cacheDir, activity.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        activity.setCacheSize()
    }
}

/**
 * 退出登录：清除登录信息，停止长连接，重新打开首页
 */
class LogoutAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        Caches.clear()
        PassengerApp.instance.stopService<SocketService>()
        ActivityStack.instance.finishAllActivity()
        activity.startActivity<MainActivity>()
    }
}

/**
 * 检查更新 (Bugly)
 */
object VersionUpdateClickListener : (View) -> Unit {
    override fun invoke(view: View) = Beta.checkUpgrade()
}
