package unnamed

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.google.gson.Gson
import com.teltedor.app.appViewModel
import com.teltedor.model.OrderInfo
import com.teltedor.network.APP_SERVICE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** 一键报警: records the alarm at the current place; the result is not waited for. */
@JvmName("insertAlarmRecordOf")
fun insertAlarmRecord(orderId: String? = null) {
    GlobalScope.launch(Dispatchers.IO) {
        runCatching { APP_SERVICE.insertAlarmRecord(orderId, appViewModel.paramsAddress, appViewModel.paramsLocation) }
    }
}

fun String?.insertAlarmRecord() = insertAlarmRecord(this)

/**
 * 支付: pays the order through the UMS plugin; the answer comes back to the activity's
 * onActivityResult as the extra "pay_result" (success or fail).
 */
fun AppCompatActivity.showPaymentDialog(order: OrderInfo) {
    val request = UnifyPayRequest().apply {
        payChannel = UnifyPayRequest.CHANNEL_WEIXIN
        payData = Gson().toJson(mapOf("orderId" to order.id, "orderFee" to order.orderFee))
    }
    UnifyPayPlugin.getInstance(this).apply {
        setListener { resultCode, _ ->
            setListener(null)
            val data = Intent().putExtra("pay_result", if (resultCode == UnifyPayPlugin.RESULT_SUCCESS) "success" else "fail")
            Activity::class.java.getDeclaredMethod(
                "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java
            ).apply { isAccessible = true }.invoke(this@showPaymentDialog, 0, Activity.RESULT_OK, data)
        }
    }.pay(request)
}
