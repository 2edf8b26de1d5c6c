/*
 * Shows a web page inside an embedded AgentWeb view, with a toolbar only when a "title" extra is
 * supplied. Callers start it through the companion open, which passes the url and title as intent
 * extras. initialize sets up the toolbar or the status-bar padding and then calls initBrowser to
 * load the url. Lifecycle callbacks are forwarded to AgentWeb, and Back steps through web history
 * before leaving the activity.
 */
package com.teltedor.ui.activity

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivityBrowserBinding
import com.teltedor.ext.initToolbar
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.topPadding

class BrowserActivity : AppActivity<ActivityBrowserBinding, BaseViewModel>() {

    private var agentWeb: AgentWeb? = null
    /**
     * Read lazily because the intent is only available once the activity exists; null means the
     * toolbar stays hidden.
     */
    private val pageTitle: String? by lazy {
        intent.getStringExtra("title")
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.visibility = if (pageTitle != null) View.VISIBLE else View.GONE
        if (pageTitle != null) {
            // The expense-details page takes its toolbar title from the loaded web page instead
            if (pageTitle != "费用明细") {
                binding.layoutToolbar.toolbar.initToolbar(this, pageTitle ?: "")
            }
        } else {
            // With no toolbar the web content would sit under the status bar, so the root is
            // padded by the status bar's height.
            binding.root.topPadding = StatusBarUtils.getStatusBarHeight(this)
        }

        initBrowser()
    }

    private fun initBrowser() {
        // The web view fills binding.constraintLayout; the url extra is loaded as soon as the view
        // is ready.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                binding.constraintLayout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()
            .setWebChromeClient(object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // Only the expense-details page lets the loaded page's title set the toolbar
                    // text, since initialize skipped setting a title for it.
                    if (pageTitle == "费用明细") {
                        println("BrowserActivity.onReceivedTitle:${title}")
                        binding.layoutToolbar.toolbar.initToolbar(this@BrowserActivity, title.toString())
                    }
                }
            })
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra("url"))
    }

    override fun onPause() {
        // The web view is paused before the activity, so page timers and media stop first.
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
        // back() returns false when the web view has no history left, and only then does the
        // activity close; agentWeb must already be set by initBrowser.
        if (!agentWeb!!.back()) {
            super.onBackPressed()
        }
    }

    companion object {
        fun open(context: Activity, url: String, title: String? = null) {
            // Query parameters may carry an access token, so only the part before them is logged
            Log.e("TAG", "open: ${url.substringBefore('?')}")
            context.startActivity<BrowserActivity>("url" to url, "title" to title)
            // Must follow startActivity so the slide animation applies to this transition.
            context.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
    }
}
