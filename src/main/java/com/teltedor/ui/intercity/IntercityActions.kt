package com.teltedor.ui.intercity

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.teltedor.common.utils.ActivityStack
import com.teltedor.network.APP_SERVICE
import com.teltedor.ui.activity.BrowserActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 下单失败: shows the message. */
fun errorDeal(activity: Activity, message: String?) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
}

/**
 * 下单成功后等待订单生成: counts seconds 1..6 into countDown and block; at each second listed in checkAt it
 * asks for the unfinished intercity order and, once there, opens its travel screen and closes the form.
 * 6 = the wait is over.
 */
fun orderCountDown(
    activity: AppCompatActivity,
    countDown: MutableLiveData<Int>,
    checkAt: MutableList<Int>,
    block: (Int) -> Unit
) {
    activity.lifecycleScope.launch {
        for (second in 1..6) {
            delay(1000)
            countDown.value = second
            block(second)
            if (second !in checkAt) continue
            val order = runCatching { APP_SERVICE.intercityUnOrder() }.getOrNull()
                ?.takeIf { it.isSuccess() }?.data ?: continue
            OrderDetailActivity.start(activity, order.businessId ?: "", order.id)
            activity.finish()
            return@launch
        }
    }
}

/** 协议链接 */
internal object ClauseClickAction : (String) -> Unit {
    override fun invoke(url: String) {
        ActivityStack.getInstance().findTopActivity()?.let { BrowserActivity.open(it, url) }
    }
}
