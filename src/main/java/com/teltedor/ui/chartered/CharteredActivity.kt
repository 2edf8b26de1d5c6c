package com.teltedor.ui.chartered

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.just.agentweb.AgentWeb
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivityBrowserBinding
import org.jetbrains.anko.topPadding

/**
 * 包车 H5 container: shows the page of the "url" extra (CharteredH5).
 */
class CharteredActivity : AppActivity<ActivityBrowserBinding, BaseViewModel>() {

    private var agentWeb: AgentWeb? = null

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.visibility = View.GONE
        binding.root.topPadding = StatusBarUtils.getStatusBarHeight(this)
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(binding.constraintLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra("url"))
    }

    /**
     * The city page's pick: hands the city back to CharteredFragment (result 105). The page's JS
     * bridge would call this; the AgentWeb stand-in has none.
     */
    fun selectCity(cityName: String?, cityCode: String?) {
        setResult(105, Intent().putExtra("cityName", cityName).putExtra("cityCode", cityCode))
        finish()
    }

    override fun onPause() {
        agentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        agentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        agentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }
}
