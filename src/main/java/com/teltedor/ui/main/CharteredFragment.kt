/*
 * Lists charter products filtered by city, car type and sort order, and opens web pages in
 * CharteredActivity for a product, for the city picker and for an unfinished order. initialize
 * builds the list adapter and requests the car types. It also takes the first location to fill the
 * city label and the code. observerData sends each view model result either to the layout or to a
 * handler. cityCode, carTypeId and sort are read by charterProduct on every reload. cityCode comes
 * from the location or from the city page's result.
 */
package com.teltedor.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentCharteredBinding
import com.teltedor.ui.adapter.CharterProductAdapter
import com.teltedor.ui.chartered.CharteredActivity
import com.teltedor.ui.chartered.CharteredH5
import com.teltedor.ui.login.LoginActivity
import com.teltedor.ui.popup.CharterCarTypePopup
import com.teltedor.ui.popup.CharterSortPopup
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.CharterViewModel
import com.quabenix.map.manager.LocationManager
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * 包车
 */
class CharteredFragment : AppFragment<FragmentCharteredBinding, CharterViewModel>() {
    private var cityCode: String? = null
    var adapter: CharterProductAdapter? = null
    /**
     * sort starts as "0" and carTypeId as empty. Both go unchanged, with cityCode, into every
     * charterProductList request.
     */
    var sort: String = "0"
    var carTypeId: String = ""
    /**
     * Stays empty until the first location fills it, so tapping the city label before then opens
     * CharteredActivity with an empty url.
     */
    private var charteredCityUrl: String = ""

    init {
        // Read once at construction; when no location is known yet, cityCode stays null until
        // the first location arrives through the observer in initialize.
        cityCode = appViewModel.myLocation?.adCode
    }

    override fun initialize(savedInstanceState: Bundle?) {
        viewModel.charterCarTypeList()
        adapter = CharterProductAdapter(mutableListOf()).apply {
            // Without an access token, a tap opens login instead. Otherwise the tapped product's
            // driverId and the token fill the charteredMore template.
            this.setOnItemClickListener { _, _, position ->
                if (Caches.accessToken.isNullOrEmpty()) {
                    requireActivity().startActivity<LoginActivity>()
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left,
                    )
                    return@setOnItemClickListener
                }
                requireActivity().startActivity<CharteredActivity>(
                    "url" to
                        String.format(
                            CharteredH5.charteredMore,
                            data[position].driverId,
                            Caches.accessToken,
                        ),
                )
                requireActivity().overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left,
                )
            }
        }
        binding.rvProduct.adapter = adapter
        adapter?.setEmptyView(R.layout.item_empty_all)

        // The observer removes itself after handling one location, so only the first delivered
        // location is used. A city chosen later is not overwritten by location changes.
        LocationManager.instance.locationData.observe(this) { location ->
            binding.tvCity.text = if (location.city.isNullOrEmpty()) "城市选择" else location.city ?: "城市选择"
            // A null city is formatted as an empty string.
            charteredCityUrl = String.format(CharteredH5.charteredCity, location.city ?: "")
            // A city unknown at construction is taken from this location, and the products reload
            // with it.
            if (cityCode == null) {
                cityCode = location.adCode
                charterProduct()
            }

            LocationManager.instance.locationData.removeObservers(this)
        }

        binding.tvCity.notFastClick {
            // Opens the city page with request code 101. onActivityResult checks only the result
            // code, not this request code.
            startActivityForResult<CharteredActivity>(101, "url" to charteredCityUrl)
            requireActivity().overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_left,
            )
        }
        binding.tvCarType.notFastClick {
            charterCarTypePopup.showAsDropDown(it)
        }
        binding.tvSort.notFastClick {
            charterSortPopup.showAsDropDown(it)
        }
    }

    /**
     * Each refresh reloads the products and the unfinished order together.
     */
    override fun needRefreshData() {
        charterProduct()
        viewModel.charterUnFinishOrder()
    }

    /**
     * cityCode may still be null here if no location or city choice has arrived.
     */
    private fun charterProduct() {
        viewModel.charterProductList(carTypeId, cityCode, sort)
    }

    /**
     * Built lazily on first tap, so requireContext runs only once the fragment is attached.
     */
    val charterCarTypePopup: CharterCarTypePopup by lazy {
        CharterCarTypePopup(requireContext()).apply {
            setOnChildItem(onCarTypeChildItem(this@CharteredFragment))
        }
    }

    private val charterSortPopup: CharterSortPopup by lazy {
        CharterSortPopup(requireContext()).apply {
            setOnChildItem(onSortChildItem(this@CharteredFragment))
        }
    }

    override fun observerData() {
        viewModel.charterUnFinishOrder.observe(this) {
            parseState(it, { info ->
                binding.layoutUnOrder.visibility = if (info != null) View.VISIBLE else View.GONE
                binding.layoutUnOrder.notFastClick {
                    requireActivity().startActivity<CharteredActivity>(
                        "url" to
                            String.format(
                                CharteredH5.charteredUnFinish,
                                info?.productId,
                                info?.driverId,
                                info?.orderId,
                                Caches.accessToken,
                            ),
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left,
                    )
                }
            })
        }
        viewModel.charterCarTypeList.observe(this) {
            parseState(it, carTypeListSuccess(this))
        }
        viewModel.charterCityList.observe(this) {
            parseState(it, citySuccess())
        }
        viewModel.charterProductListInfo.observe(this) {
            parseState(it, productListSuccess(this))
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 105 is handled, for example a city chosen on the city page. Its
        // cityName and cityCode extras replace the label and the code, and the products reload.
        if (resultCode == 105) {
            val cityNameStr = data?.getStringExtra("cityName")
            // If data is null, cityCode becomes null and the label is cleared before the reload.
            cityCode = data?.getStringExtra("cityCode")
            binding.tvCity.text = cityNameStr
            charterProduct()
        }
    }
}
