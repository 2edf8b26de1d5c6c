/*
 * Lets the user pick a start point and a destination, check whether the start city is served, and
 * open HitchPlaceOrderActivity, with a list of saved common routes below. Both searches run in
 * SearchAddressActivity under request codes 101 and 102. onActivityResult sends 101 results to the
 * activity-scoped MapViewModel and turns 102 results into an order screen. The MapViewModel start
 * point drives the start label and the service check, which toggles tvOperation and broadcasts an
 * "isOperation" event.
 */
package com.teltedor.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.teltedor.R
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentMainHitchBinding
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToPoint
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.adapter.CommonRouteAdapter
import com.teltedor.ui.dialog.HitchCommonRouteDialog
import com.teltedor.ui.hitch.HitchPlaceOrderActivity
import com.teltedor.ui.hitch.RouteCollectActivity
import com.teltedor.viewmodel.HitchViewModel
import com.teltedor.viewmodel.MapViewModel
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class MainHitchFragment : AppFragment<FragmentMainHitchBinding, HitchViewModel>() {

    /**
     * Scoped to the host activity, so the start point is shared with anything else in that
     * activity reading this MapViewModel.
     */
    private val mapViewModel: MapViewModel by activityViewModels()
    private lateinit var commonRouteAdapter: CommonRouteAdapter
    /**
     * Mirrors onHiddenChanged: while hidden, start point changes update the label but skip the
     * service check, which reruns when the fragment is shown again.
     */
    private var isShow: Boolean = true

    override fun initialize(savedInstanceState: Bundle?) {

        commonRouteAdapter()

        // A known start opens the search prefilled with its adCode, city, title and coordinates;
        // with no start it opens empty. Code 101 marks the result as a new start.
        binding.btnStart.notFastWithAuthClick {

            mapViewModel.startPoi.value?.let {
                startActivityForResult<SearchAddressActivity>(
                    101,
                    "cityCode" to it.adCode,
                    "cityName" to it.city,
                    "poiName" to it.title,
                    "point" to it.latLonPoint
                )
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            } ?: run {
                startActivityForResult<SearchAddressActivity>(101)
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            }
        }

        binding.btnEnd.notFastWithAuthClick {

            // An empty start label means no start has been chosen, and a visible tvOperation means
            // the last service check failed; either case stops the destination search.
            if (binding.tvStart.text.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择起点", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            if (binding.tvOperation.isVisible) {
                Toast.makeText(requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // Here the search gets the start's cityCode rather than its adCode. If no start point
            // is set, the click does nothing.
            mapViewModel.startPoi.value?.let {
                startActivityForResult<SearchAddressActivity>(102, "cityCode" to it.cityCode, "cityName" to it.city)
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
                return@notFastWithAuthClick
            }
        }

        binding.tvManage.notFastClick {
            requireActivity().startActivity<RouteCollectActivity>()
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.clAdditem.notFastClick {

            HitchCommonRouteDialog.newInstance(true).onPositive {

            }.show(childFragmentManager)
        }
    }

    /**
     * Reloads the saved routes; the result arrives through hitchCollectionOrderListInfo in
     * observerData.
     */
    override fun needRefreshData() {
        viewModel.hitchCollectionOrderList()
    }

    override fun observerData() {

        viewModel.hitchCollectionOrderListInfo.observe(this) {
            // On success the adapter's list is replaced wholesale with the returned routes.
            parseState(it, {
                commonRouteAdapter.setList(it)
            })
        }

        mapViewModel.startPoi.observe(viewLifecycleOwner) {
            // The label joins city and title with a middle dot, so city "A" and title "B" show as
            // "A·B".
            binding.tvStart.text = it.city + "·" + it.title

            // The service check is keyed by the start's adCode.
            if (isShow && it != null) {
                viewModel.hitchIsOperate("${it.adCode}")
            }
        }

        viewModel.hitchIsOperateInfo.observe(this) {
            // The first callback (service available) hides the notice and sends false; the second
            // shows it and sends true, which also blocks destination search.
            parseState(it, {
                binding.tvOperation.isVisible = false
                sendEvent("isOperation", false)
            }, {
                binding.tvOperation.isVisible = true
                sendEvent("isOperation", true)
            })
        }
    }

    private fun commonRouteAdapter() {

        commonRouteAdapter = CommonRouteAdapter(mutableListOf()).apply {
            binding.rvRoute.adapter = this
            setEmptyView(R.layout.item_empty_hitch)

            setOnItemChildClickListener { _, view, position ->

                if (view.id == R.id.cl_item) {
                    // Rebuilds start and end PoiInfo from the saved route at the clicked position.
                    // swapToPoint converts each stored point, and a null point stays null.
                    val orderInfo = data[position]
                    requireActivity().startActivity<HitchPlaceOrderActivity>(
                        "start" to PoiInfo(
                            city = orderInfo.startCityName,
                            title = orderInfo.startLocation,
                            latLonPoint = orderInfo.startPoint?.swapToPoint(),
                            adCode = orderInfo.startCity,
                            businessArea = orderInfo.startArea),
                        "end" to PoiInfo(
                            city = orderInfo.endCityName,
                            title = orderInfo.endLocation,
                            latLonPoint = orderInfo.endPoint?.swapToPoint(),
                            adCode = orderInfo.endCity,
                            businessArea = orderInfo.endArea)
                    )
                    requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isShow = false
        } else {
            isShow = true
            // Rechecks service on reshow because the start may have changed while the fragment was
            // hidden.
            viewModel.hitchIsOperate("${mapViewModel.startPoint?.adCode}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled searches are ignored, as are results without a "poiInfo" extra or with an
        // unknown request code.
        if (resultCode != Activity.RESULT_OK) return
        val poiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")

        poiInfo?.let {
            when(requestCode) {
                101 -> mapViewModel.updateStartPoi(it)
                102 -> {
                    // Pairs the current start point with the destination just chosen; the
                    // destination is not stored in MapViewModel.
                    requireActivity().startActivity<HitchPlaceOrderActivity>(
                        "start" to mapViewModel.startPoint,
                        "end" to it
                    )
                    requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        }
    }
}
