/*
 * Lists the user's saved hitch routes and lets them open or remove one. needRefreshData asks
 * HitchViewModel for the list, and observerData puts each successful result into the adapter.
 * Tapping the delete icon sends that route's id with collectionStatus 2; when this succeeds, the
 * list is fetched again. Tapping the row rebuilds start and end PoiInfo objects from the saved
 * route and opens HitchPlaceOrderActivity with them.
 */
package com.teltedor.ui.hitch

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityRouteCollectBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.swapToPoint
import com.teltedor.model.CollectionOrder
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.adapter.RouteCollectAdapter
import com.teltedor.viewmodel.HitchViewModel
import org.jetbrains.anko.startActivity

/**
 * 收藏路线
 */
class RouteCollectActivity : AppActivity<ActivityRouteCollectBinding, HitchViewModel>() {
    var routeAdapter: RouteCollectAdapter? = null
    /**
     * One request object is reused for every removal; only orderId and collectionStatus are set
     * before each call.
     */
    private val params = CollectionOrder()
    override fun initialize(savedInstanceState: Bundle?) {
        val toolbar = binding.layoutToolbar.toolbar
        toolbar.initToolbar(this, "路线收藏", android.R.color.transparent)
        routeCollectAdapter()

    }

    override fun needRefreshData() {
        viewModel.hitchCollectionOrderList()
    }

    /**
     * 顺风车收藏订单列表
     */
    private fun routeCollectAdapter() {
        // The local variable shadows the field until the end of this method, where it is stored
        // for the observers to use.
        val routeAdapter = RouteCollectAdapter(mutableListOf())
        binding.rvRoute.adapter = routeAdapter
        routeAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_del) {
                params.orderId = routeAdapter.data[position].id
                params.collectionStatus = 2
                viewModel.hitchCollectionOrder(params)
            } else if (view.id == R.id.cl_item) {
                val info = routeAdapter.data[position]

                // Each end is rebuilt from the route's stored city name, location title, city
                // code, area and point. A route with no stored point gives a null latLonPoint.
                startActivity<HitchPlaceOrderActivity>(
                    "start" to info.run {
                        PoiInfo(
                            city = startCityName,
                            title = startLocation,
                            adCode = startCity,
                            businessArea = startArea,
                            latLonPoint = startPoint?.swapToPoint()
                        )
                    },
                    "end" to info.run {
                        PoiInfo(
                            city = endCityName,
                            title = endLocation,
                            adCode = endCity,
                            businessArea = endArea,
                            latLonPoint = endPoint?.swapToPoint()
                        )
                    }
                )
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

            }
        }
        this.routeAdapter = routeAdapter
    }

    /**
     * Both results go through parseState, which is given only a success branch. That branch fills
     * the list, or, after a removal, requests the list again.
     */
    override fun observerData() {
        //顺风车收藏订单列表
        viewModel.hitchCollectionOrderListInfo.observe(this) { resultState ->
            parseState(resultState, { routeAdapter?.setList(it) })
        }

        //取消收藏
        viewModel.hitchedCollectionOrderInfo.observe(this) { resultState ->
            parseState(resultState, { viewModel.hitchCollectionOrderList() })
        }
    }
}
