/*
 * Lists the intercity routes opened from one start fence and opens the fence screen for a tapped
 * route. Both the order type and the start fence come from the launching intent. lazyLoadData asks
 * the view model for routes using the current location's adCode and that fence's id. observerData
 * puts the returned fenceList into the shared lazy adapter. The adapter's click listener turns the
 * tapped route into start and end FenceInfo objects and forwards them together with the order
 * type.
 */
package com.teltedor.ui.intercity

import android.os.Bundle
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityHotRouteBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.FenceInfo
import com.teltedor.ui.adapter.IntercityHotRouteAdapter
import com.teltedor.viewmodel.IntercityViewModel
import org.jetbrains.anko.startActivity

class IntercityHotRouteActivity : AppActivity<ActivityHotRouteBinding, IntercityViewModel>() {

    /**
     * getIntExtra gives 0 when the extra is absent, so the value is null only when the activity
     * has no intent.
     */
    private val orderType: Int? by lazy { intent?.getIntExtra("orderType",0) }  //订单类型
    private val startFence: FenceInfo? by lazy { intent?.getParcelableExtra("startFence") }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, Business.INTERCITY_TEXT + "路线")
        binding.tvCity.text = "「${startFence?.fenceName}」已开通路线"
    }

    override fun lazyLoadData() {
        // Either argument may be null, when no location is known or no start fence was passed, and
        // it is handed on as is.
        viewModel.intercityHotRoutes(
            appViewModel.myLocation?.adCode,
            startFence?.id
        )
    }

    override fun observerData() {
        viewModel.intercityHotRoutesInfo.observe(this) {
            parseState(it, { data ->
                hotRouteAdapter.setList(data?.fenceList)
                // The adapter is attached only after its list is set, and the lazy adapter is
                // first built here on the first result.
                binding.rvHotRoute.adapter = hotRouteAdapter
            })
        }
    }

    private val hotRouteAdapter: IntercityHotRouteAdapter by lazy {
        IntercityHotRouteAdapter(arrayListOf(), true).also {
            // There is no check on the view id, so a click on any registered child of an item
            // opens the route.
            it.setOnItemChildClickListener { _, view, position ->
                val data = it.data[position]
                // The start fence receives only startSitePoint and the end fence only
                // endSitePoint. Each copies the matching half of the route record.
                val startInfo = FenceInfo().apply {
                    fenceName = data.startFenceName
                    shape = data.startShape
                    id = data.startFenceId
                    startSitePoint = data.startSitePoint
                }
                val endInfo = FenceInfo().apply {
                    fenceName = data.endFenceName
                    shape = data.endShape
                    id = data.endFenceId
                    endSitePoint = data.endSitePoint
                }
                // The start fence goes under "startFence" and the destination under "fenceInfo",
                // and isHotRoute marks the launch as coming from this list.
                startActivity<IntercityFenceActivity>(
                    "startFence" to startInfo,
                    "fenceInfo" to endInfo,
                    "isHotRoute" to true,
                    "orderType" to orderType,
                )
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }
}
