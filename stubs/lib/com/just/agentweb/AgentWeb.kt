// Working replacement for AgentWeb (com.just.agentweb, not served): a real android.webkit.WebView with a thin
// progress line, placed in the given parent, with its lifecycle and back navigation.
package com.just.agentweb

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var indicator: ProgressBar? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        indicator?.apply {
            progress = newProgress
            visibility = if (newProgress < 100) View.VISIBLE else View.GONE
        }
    }
}

class WebLifeCycle(private val webView: WebView) {
    /**
     * Pauses and resumes only this WebView. AgentWeb's own lifecycle also pauses and resumes the
     * process-wide WebView timers, and this stub does not.
     */
    fun onPause() = webView.onPause()
    fun onResume() = webView.onResume()
    fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }
}

class AgentWeb private constructor(private val webView: WebView) {
    val webLifeCycle = WebLifeCycle(webView)

    /** Steps back in the page history; false when there is no page to return to. */
    fun back(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    class AgentBuilder(private val activity: Activity) {
        fun setAgentWebParent(parent: ViewGroup, lp: ViewGroup.LayoutParams) = IndicatorBuilder(activity, parent, lp)
    }

    class IndicatorBuilder(private val activity: Activity, private val parent: ViewGroup, private val lp: ViewGroup.LayoutParams) {
        fun useDefaultIndicator() = CommonBuilder(activity, parent, lp)
    }

    class CommonBuilder(private val activity: Activity, private val parent: ViewGroup, private val lp: ViewGroup.LayoutParams) {
        private var chromeClient: WebChromeClient? = null

        fun setWebChromeClient(client: WebChromeClient?): CommonBuilder = apply { chromeClient = client }

        fun createAgentWeb(): PreAgentWeb {
            val webView = WebView(activity)
            @Suppress("SetJavaScriptEnabled")
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = WebViewClient()
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
            val client = chromeClient ?: WebChromeClient()
            client.indicator = bar
            webView.webChromeClient = client
            val frame = FrameLayout(activity)
            frame.addView(webView, FrameLayout.LayoutParams(-1, -1))
            frame.addView(bar, FrameLayout.LayoutParams(-1, (3 * activity.resources.displayMetrics.density).toInt()))
            parent.addView(frame, lp)
            return PreAgentWeb(AgentWeb(webView), webView)
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = AgentBuilder(activity)
    }
}

class PreAgentWeb internal constructor(private val agentWeb: AgentWeb, private val webView: WebView) {
    fun ready(): PreAgentWeb = this

    fun go(url: String?): AgentWeb {
        if (url != null) webView.loadUrl(url)
        return agentWeb
    }
}
