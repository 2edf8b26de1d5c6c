package com.welderen.jindouyun.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, UnifyPayPlugin.getInstance(this).getAppId())
        api?.handleIntent(getIntent(), this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later getIntent() calls return this one rather than the
        // launch intent.
        setIntent(intent);
        api?.handleIntent(intent, this);
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(baseResp: BaseResp) {
        // Only responses of type 19 are handled, and they are cast to WXLaunchMiniProgram.Resp;
        // any other response (a share's, type 2) only closes the screen.
        if (baseResp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // An extMsg that is null or not valid JSON reads as an empty object, and a missing
            // errCode or errStr as "".
            val jsonObject: JSONObject = try {
                JSONObject((baseResp as WXLaunchMiniProgram.Resp).extMsg)
            } catch (e: Exception) {
                JSONObject()
            }
            Toast.makeText(this@WXEntryActivity, jsonObject.optString("errStr"), Toast.LENGTH_SHORT).show()
            finish()
            // Runs after finish(), so the listener gets an activity that is already finishing.
            UnifyPayPlugin.getInstance(this@WXEntryActivity).getWXListener().onResponse(this@WXEntryActivity, baseResp)
        } else finish()
    }}
