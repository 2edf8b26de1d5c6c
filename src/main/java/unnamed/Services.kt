package unnamed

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
 * 支付: pays the order through the UMS plugin; its pay screen answers the activity's onActivityResult with the
 * extra "pay_result" (success, fail or cancel).
 */
fun AppCompatActivity.showPaymentDialog(order: OrderInfo) {
    val request = UnifyPayRequest().apply {
        payChannel = UnifyPayRequest.CHANNEL_WEIXIN
        payData = Gson().toJson(mapOf("orderId" to order.id, "orderFee" to order.orderFee))
    }
    UnifyPayPlugin.getInstance(this).pay(this, request, 0)
}
