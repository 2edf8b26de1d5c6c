/*
 * Checks that WXEntryActivity closes on each answer the WeChat SDK delivers, and toasts the errStr
 * of a mini-program launch answer whose extMsg JSON carries errCode and errStr. answer() sends the
 * SDK's response intent through MMessageActV2, so Robolectric records it as the next started
 * activity, and then builds the activity from that intent.
 */
package com.welderen.jindouyun.wxapi

import android.os.Bundle
import com.teltedor.AppTest
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WXEntryActivityTest : AppTest() {
    /** WeChat answers (a mini-program launch, a share): the intent its SDK sends to the app's entry. */
    private fun answer(resp: BaseResp): WXEntryActivity {
        val extras = Bundle().apply {
            resp.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            bundle = extras
            content = "weixin://sendresp?appid=" + app.packageName
        })
        // nextStartedActivity is the intent that MMessageActV2.send started. setup() takes the
        // activity through create, start and resume, so it handles the answer before the
        // assertions run.
        return Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun miniProgramPayAnswerShowsItsMessageAndCloses() {
        agreed()
        for ((code, msg) in listOf("1000" to "支付成功", "3000" to "支付已取消")) {
            val entry = answer(WXLaunchMiniProgram.Resp().also { it.extMsg = """{"errCode":"$code","errStr":"$msg"}""" })
            assertEquals(msg, toast())
            assertTrue(entry.isFinishing)
        }
        // A share answer has no extMsg, so only the closing is checked.
        assertTrue(answer(SendMessageToWX.Resp()).isFinishing)
        // an answer without its message, not JSON, or without the text still closes the screen
        for (ext in listOf(null, "fail", """{"errCode":"1000"}""")) assertTrue(answer(WXLaunchMiniProgram.Resp().also { it.extMsg = ext }).isFinishing)
    }
}
