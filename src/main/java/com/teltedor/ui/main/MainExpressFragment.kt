/*
 * Lets the user pick a start and a destination for an express order, using a map view model shared
 * with the host activity, then opens the order screen. Start and destination picks both go through
 * SearchAddressActivity, with request codes 101 and 102. onActivityResult routes the returned
 * PoiInfo either into the shared start POI or into an ExpressFuturePrices handed to
 * ExpressPlaceOrderActivity. Changes to the start POI trigger an operating-scope check while the
 * fragment is shown, and its result toggles tvOperation and sends an "isOperation" event. The
 * destination button reads tvOperation's visibility, so it relies on that check having run.
 */
package com.teltedor.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.teltedor.R
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.FragmentMainExpressBinding
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.sendEvent
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.adapter.HomeBannerAdapter
import com.teltedor.ui.express.ExpressPlaceOrderActivity
import com.teltedor.viewmodel.ExpressViewModel
import com.teltedor.viewmodel.MapViewModel
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class MainExpressFragment : AppFragment<FragmentMainExpressBinding, ExpressViewModel>() {
    /**
     * Scoped to the host activity through activityViewModels, so start POI updates are shared with
     * other users of the same activity's view model.
     */
    private val mapViewModel: MapViewModel by activityViewModels()
    /**
     * Kept in step by onHiddenChanged; while false, start POI changes update the label but skip
     * the operating-scope request.
     */
    var isShow = true

    override fun initialize(savedInstanceState: Bundle?) {
        binding.btnStart.notFastWithAuthClick {
            // With a current start POI, its city, title and point are passed so the search opens
            // around it; with none, the search starts without extras.
            mapViewModel.startPoi.value?.run {
                startActivityForResult<SearchAddressActivity>(
                    101,
                    "cityCode" to adCode,
                    "cityName" to city,
                    "poiName" to title,
                    "point" to this.latLonPoint
                )
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            } ?: kotlin.run {
                startActivityForResult<SearchAddressActivity>(101)
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            }

        }

        binding.btnEnd.notFastWithAuthClick {
            // A destination needs a start first, so an empty start label only shows a toast.
            if (binding.tvStart.text.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择起点", Toast.LENGTH_SHORT).show()
            } else {
                // tvOperation is made visible by the scope-check failure branch below, so this
                // blocks destination search where that check failed.
                if (binding.tvOperation.visibility == View.VISIBLE) {
                    Toast.makeText(requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                } else {
                    // If startPoi is null at this point, nothing opens even though the start label
                    // was non-empty.
                    mapViewModel.startPoi.value?.run {
                        startActivityForResult<SearchAddressActivity>(
                            102,
                            "cityCode" to cityCode,
                            "cityName" to city
                        )
                        requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
                    }
                }
            }
        }
    }

    override fun needRefreshData() {
        homeBannerAdapter()

    }


    var bannerAdapter: HomeBannerAdapter? = null

    private fun homeBannerAdapter() {
        // Each refresh builds a new adapter and replaces the one kept in bannerAdapter.
        val adapter = HomeBannerAdapter(mutableListOf("1", "2", "3", "4"))
        binding.rvBanner.adapter = adapter
        adapter.setOnItemChildClickListener { _, _, _ ->

        }
        bannerAdapter = adapter
    }

    override fun observerData() {
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        mapViewModel.startPoi.observe(viewLifecycleOwner, {
            binding.tvStart.text = it?.title
            if (isShow && it != null) {
                viewModel.isOperateScope(it.adCode, it.latLonPoint?.toSwapLatLonPoint())
            }
        })
        viewModel.isOperateScopeState.observe(this, {
            // The first callback hides the notice and sends false, the second shows it and sends
            // true.
            parseState(it, {
                binding.tvOperation.visibility = View.GONE
                sendEvent("isOperation", false)
            }, {
                binding.tvOperation.visibility = View.VISIBLE
                sendEvent("isOperation", true)
            })
        })
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isShow = false
        } else {
            // Changes made while hidden skipped the scope check, so it runs again on becoming
            // visible, here from startPoint.
            isShow = true
            val point = mapViewModel.startPoint
            viewModel.isOperateScope(point?.adCode, point?.latLonPoint?.toSwapLatLonPoint())
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without a poiInfo extra are ignored.
        if (resultCode == Activity.RESULT_OK) {
            data?.getParcelableExtra<PoiInfo>("poiInfo")?.run {
                when (requestCode) {
                    // Setting the shared start POI fires the observer above, which refreshes the
                    // label and, when shown, the scope check.
                    101 -> mapViewModel.updateStartPoi(this)
                    102 -> {
                        // The order uses the start POI's adCode as its city, the shared start
                        // point and the picked destination, stamped with the current time.
                        val prices = ExpressFuturePrices()
                        prices.channel = 1
                        prices.cityCode = mapViewModel.startPoi.value?.adCode
                        prices.startPoint = mapViewModel.startPoint
                        prices.endPoint = this
                        prices.realTime = 1
                        prices.timeMillis = System.currentTimeMillis()
                        prices.passengerPhone = null
                        prices.orderType = 6
                        requireActivity().startActivity<ExpressPlaceOrderActivity>("futurePrices" to prices)
                        requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                }
            }
        }
    }

}
