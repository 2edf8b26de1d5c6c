/*
 * Presents the service agreement and permission notice, and records the user's consent. On start
 * it marks the privacy notice as shown for four AMap components. Either agree button then reports
 * agreement to each component, sets the cached agreement flag, runs the app's delayed
 * initialization, and replaces this screen with the main screen. Declining only opens a dialog.
 */
package com.teltedor.ui.launcher

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.navi.NaviSetting
import com.amap.api.services.core.ServiceSettings
import com.teltedor.R
import com.teltedor.app.PassengerApp
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityGuideBinding
import com.teltedor.ext.appNameFormat
import com.teltedor.ext.getClickableHtml
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.activity.MainActivity
import com.teltedor.utils.Caches
import org.jetbrains.anko.startActivity
import unnamed.alertDialog

class GuideActivity : AppActivity<ActivityGuideBinding, BaseViewModel>() {
    override fun initialize(savedInstanceState: Bundle?) {

        // These shown flags are set on every start of this screen, before the user has made any
        // choice.
        AMapLocationClient.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyShow(this, true, true)
        ServiceSettings.updatePrivacyShow(this, true, true)
        NaviSetting.updatePrivacyShow(this, true, true)

        val url1 =
            "https://agreements.example/#/pages/agreement/index?userType=2&agreementType=1&tenantId=3"
        val url2 =
            "https://agreements.example/#/pages/agreement/index?userType=2&agreementType=2&tenantId=3"

        // Without LinkMovementMethod, the clickable spans built below would not respond to taps.
        binding.tvContent.movementMethod = LinkMovementMethod.getInstance()
        // Fills the agreement string's format arguments in order: the app name, then the two
        // agreement URLs.
        val text =
            String.format(getString(R.string.agreement), resources.getString(R.string.app_name), url1, url2)
        // Each tapped link opens in the in-app browser, with no transition animation.
        binding.tvContent.text = text.getClickableHtml {
            BrowserActivity.open(this, it)
            overridePendingTransition(0, 0)
        }
        binding.tvContent2.text = Html.fromHtml(getString(R.string.permission))
        binding.tvTitle2.text = appNameFormat(R.string.apply_permission)
        binding.btnAgree.setOnClickListener {
            AMapLocationClient.updatePrivacyAgree(this, true)
            MapsInitializer.updatePrivacyAgree(this, true)
            ServiceSettings.updatePrivacyAgree(this, true)
            NaviSetting.updatePrivacyAgree(this, true)
            Caches.agreementGranted = true
            (PassengerApp.instance as PassengerApp).delayInit()
            // MainActivity is started before finish, and the zero transition override runs
            // afterwards so the closing screen has no animation.
            startActivity<MainActivity>()
            finish()
            overridePendingTransition(0, 0)
        }

        binding.tvDisagree.setOnClickListener {

            // Both callbacks are empty, so neither button runs any further code here.
            alertDialog {
                title = "您需要同意后，才能继续使用示例出行的服务。"
                cancelText = "退出应用"
                confirmText = "去同意"
                onConfirm { }
                onCancel { }
            }.show(supportFragmentManager)
        }

        // Repeats the btnAgree consent steps, attached through notFastClick instead of a plain
        // click listener.
        binding.btnAgree2.notFastClick {
            AMapLocationClient.updatePrivacyAgree(this, true)
            MapsInitializer.updatePrivacyAgree(this, true)
            ServiceSettings.updatePrivacyAgree(this, true)
            NaviSetting.updatePrivacyAgree(this, true)
            Caches.agreementGranted = true
            (PassengerApp.instance as PassengerApp).delayInit()
            startActivity<MainActivity>()
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
