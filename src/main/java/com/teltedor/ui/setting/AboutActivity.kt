/*
 * Shows the about screen. It sets the toolbar title and the website button text, hides tvWx, and
 * displays the installed app's version name.
 */
package com.teltedor.ui.setting

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.databinding.ActivityAboutBinding
import com.teltedor.ext.initToolbar

class AboutActivity : AppActivity<ActivityAboutBinding, BaseViewModel>() {
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "关于我们")
        binding.btnUrl.text = "官方网站：http://www.official-site.example"
        binding.tvWx.visibility = View.GONE
        val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        // The version name is prefixed with V, so a versionName of 1.2.0 reads V1.2.0.
        binding.tvVersion.text = "V" + pi.versionName
    }
}
