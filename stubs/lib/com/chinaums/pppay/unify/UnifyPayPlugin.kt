// Stand-in for China UMS unified pay (com.chinaums.pppay.unify, a vendor AAR not served; billing): a pay request
// opens the plugin's pay screen, which answers the caller's onActivityResult with the extra "pay_result":
// always "fail" (unpaid) unless test code has set testPaid.
package com.chinaums.pppay.unify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp

class UnifyPayRequest {
    /** One of the CHANNEL_* codes. */
    var payChannel: String? = null
    /** The order's pay data as the server issued it. */
    var payData: String? = null

    companion object {
        const val CHANNEL_WEIXIN = "01"
    }
}

fun interface WXListener {
    fun onResponse(context: Context, resp: BaseResp)
}

class UnifyPayPlugin private constructor() {
    private lateinit var context: Context

    /** The WeChat app id from the manifest meta-data "WX_APP_ID". */
    fun getAppId(): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("WX_APP_ID") ?: ""

    /** The mini-program's answer reaches no pending payment here: the pay screen has answered already. */
    fun getWXListener() = WXListener { _, _ -> }

    fun pay(activity: Activity, request: UnifyPayRequest, requestCode: Int) {
        activity.startActivityForResult(
            Intent(activity, UnifyPayActivity::class.java).putExtra("payChannel", request.payChannel)
                .putExtra("payData", request.payData), requestCode
        )
    }

    companion object {
        /** Tests only: makes every payment answer paid. The app never sets it. */
        @JvmField
        var testPaid = false

        private val instance = UnifyPayPlugin()

        @JvmStatic
        fun getInstance(context: Context): UnifyPayPlugin = instance.also { it.context = context.applicationContext }
    }
}

/** The plugin's pay screen: answers at once, unpaid unless testPaid. */
class UnifyPayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtra("pay_result", if (UnifyPayPlugin.testPaid) "success" else "fail"))
        finish()
    }
}
