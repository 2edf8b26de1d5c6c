// Stand-in for China UMS unified pay (com.chinaums.pppay.unify, a vendor AAR not served; billing): every pay
// request is answered unpaid (RESULT_FAIL) unless test code has set testPaid.
package com.chinaums.pppay.unify

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp

class UnifyPayRequest {
    /** One of the CHANNEL_* codes. */
    var payChannel: String? = null
    /** The order's pay data as the server issued it. */
    var payData: String? = null

    companion object {
        const val CHANNEL_WEIXIN = "01"
        const val CHANNEL_ALIPAY = "02"
    }
}

fun interface UnifyPayListener {
    fun onResult(resultCode: String, resultInfo: String)
}

fun interface WXListener {
    fun onResponse(context: Context, resp: BaseResp)
}

class UnifyPayPlugin private constructor() {
    private lateinit var context: Context
    private var listener: UnifyPayListener? = null

    fun setListener(listener: UnifyPayListener?) {
        this.listener = listener
    }

    /** The WeChat app id from the manifest meta-data "WX_APP_ID". */
    fun getAppId(): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("WX_APP_ID") ?: ""

    /** A WeChat mini-program pay response ends the pending payment: unpaid unless testPaid. */
    fun getWXListener() = WXListener { _, _ -> answer() }

    /** Answers on the main thread through the listener: RESULT_SUCCESS only when testPaid, else RESULT_FAIL. */
    fun pay(request: UnifyPayRequest) = answer()

    private fun answer() {
        val l = listener ?: return
        Handler(Looper.getMainLooper()).post {
            if (testPaid) l.onResult(RESULT_SUCCESS, "支付成功") else l.onResult(RESULT_FAIL, "支付失败")
        }
    }

    companion object {
        const val RESULT_SUCCESS = "0000"
        const val RESULT_FAIL = "1000"

        /** Tests only: makes every payment answer paid. The app never sets it. */
        @JvmField
        var testPaid = false

        private val instance = UnifyPayPlugin()

        @JvmStatic
        fun getInstance(context: Context): UnifyPayPlugin = instance.also { it.context = context.applicationContext }
    }
}
