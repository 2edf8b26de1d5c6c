/*
 * Shows a page whose title and body both come from intent extras, with the body rendered from HTML
 * markup into tvContent.
 */
package com.teltedor.ui.welfare

import android.os.Bundle
import android.text.Html
import com.teltedor.base.AppActivity
import com.teltedor.databinding.ActivityRuleBinding
import com.teltedor.ext.initToolbar
import com.teltedor.viewmodel.RewardViewModel

class RuleActivity : AppActivity<ActivityRuleBinding, RewardViewModel>() {

    /**
     * Both extras are read lazily, on first use in initialize, not when the activity is built.
     */
    private val pageTitle : String? by lazy { intent?.getStringExtra("title") }
    private val content : String? by lazy { intent?.getStringExtra("content") }

    override fun initialize(savedInstanceState: Bundle?) {
        //导航按钮
        // Falls back to a fixed title when no "title" extra was passed.
        binding.layoutToolbar.toolbar.initToolbar(this, pageTitle ?: "规则详情")
        // The content extra is parsed as HTML markup, so tags become formatting rather than
        // literal text.
        binding.tvContent.text = Html.fromHtml(content)
    }
}
