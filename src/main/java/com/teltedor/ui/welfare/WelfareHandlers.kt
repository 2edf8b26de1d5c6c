/*
 * Result and click handlers for the welfare screens: Alipay binding stops the button's progress
 * and reports the outcome, invitation clicks share to WeChat or show the load error, and rule text
 * is rendered from HTML.
 */
package com.teltedor.ui.welfare

import android.text.Html
import android.view.View
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.network.AppException
import com.teltedor.model.ShareInfo

/**
 * 绑定支付宝成功：返回提现页（提现页回到前台时重新读取账号）
 */
fun onAlipayBound(activity: AliPayActivity) {
    // Progress is stopped first on both outcomes so the button is usable again; only success
    // closes the screen.
    activity.binding.btnAdd.textHideProgress()
    activity.showMessage("绑定成功")
    activity.finish()
}

fun onAlipayBindError(activity: AliPayActivity) {
    activity.binding.btnAdd.textHideProgress()
    activity.showMessage("绑定失败")
}

/**
 * 邀请好友：分享到微信
 */
fun shareClickListener(info: ShareInfo): (View) -> Unit = { view ->
    shareToWeChat(view.context, info.url, info.title, info.content)
}

fun WelfareInviteActivity.errorShareClickListener(error: AppException): (View) -> Unit = {
    showMessage(error.errorMsg)
}

fun WelfareInviteActivity.userRuleSuccessHandler(): (String) -> Unit = { rule ->
    binding.tvRule.text = Html.fromHtml(rule)
}

fun WelfareRuleActivity.ruleErrorHandler(): (AppException) -> Unit = { showMessage(it.errorMsg) }

fun WelfareFaceCodeActivity.faceErrorHandler(): (AppException) -> Unit = { showMessage(it.errorMsg) }
