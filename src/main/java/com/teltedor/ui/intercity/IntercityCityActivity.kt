/*
 * Runs the city fence list screen for choosing a start or destination city. Whether a startPoiInfo
 * extra is present picks the mode: without it the user picks the start, with it the destination.
 * The mode changes both the toolbar title and the request arguments. initialize must run before
 * the data calls because it sets the layout manager. FenceSelectedAction reads the internal extras
 * when it forwards a choice.
 */
package com.teltedor.ui.intercity

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityIntercityCityBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.FenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.params.Contacts
import com.teltedor.viewmodel.IntercityViewModel

/**
 * 跨城模式 - 选择城市
 */
class IntercityCityActivity : AppActivity<ActivityIntercityCityBinding, IntercityViewModel>() {
    internal val orderType by lazy {
        intent?.getIntExtra("orderType", 1)
    }
    internal val startContacts by lazy {
        intent?.getParcelableExtra<Contacts>("startContacts")
    }
    internal val startFence by lazy {
        intent?.getParcelableExtra<FenceInfo>("startFence")
    }
    internal val startPoiInfo by lazy {
        intent?.getParcelableExtra<PoiInfo>("startPoiInfo")
    }
    lateinit var layoutManager: LinearLayoutManager


    override fun initialize(savedInstanceState: Bundle?) {
        if (startPoiInfo == null) {
            binding.layoutToolbar.toolbar.initToolbar(activity = this, title = "选择出发城市")
        } else {
            binding.layoutToolbar.toolbar.initToolbar(activity = this, title = "选择终点城市")
        }
        layoutManager = LinearLayoutManager(this)
        binding.rvCityFence.layoutManager = layoutManager

    }

    override fun lazyLoadData() {
        if (startPoiInfo == null) {
            viewModel.intercityFenceList()
        } else {
            // Both arguments may be null, since startFence is read separately from startPoiInfo.
            viewModel.intercityFenceList(startPoiInfo?.adCode, startFence?.id)
        }
    }

    override fun observerData() {
        viewModel.intercityFenceListInfo.observe(this) {
            // Each emitted state goes to parseState, with ObserveFenceListSuccess built around
            // this activity.
            parseState(it, ObserveFenceListSuccess(this))
        }

    }

}
