/*
 * Builds a WeChat web-page message from url, title and description and sends it to a chat; a
 * rejected send becomes a toast.
 */
package com.teltedor.ui.welfare

import android.content.Context
import android.widget.Toast
import com.teltedor.app.PassengerApp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

/**
 * 分享网页到微信好友；微信未安装时 sendReq 返回 false
 */
internal fun shareToWeChat(context: Context, url: String?, title: String?, description: String?) {
    val req = SendMessageToWX.Req().apply {
        // The timestamp gives each request its own transaction tag.
        transaction = "webpage${System.currentTimeMillis()}"
        message = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url }).apply {
            this.title = title
            this.description = description
        }
        // WXSceneSession targets a single chat rather than the timeline.
        scene = SendMessageToWX.Req.WXSceneSession
    }
    if (!PassengerApp.wxApi.sendReq(req)) {
        Toast.makeText(context, "分享失败，请确认已安装微信", Toast.LENGTH_SHORT).show()
    }
}
