/*
 * Shows a sharing screen with two tabs, a passenger order list and a driver order list, both
 * filtered by a city id. On start it requests the list of cities open for sharing; when that
 * arrives, the entry whose name matches the current location's city sets cityId and loads
 * whichever tab is showing. The visibility of lineFor marks the passenger tab as active and is
 * read by the tab clicks, needRefreshData and the city observer. Order lists come back through
 * parseState callbacks, while setUserOrders and setDriverOrders build each adapter once and
 * afterwards only replace its data. Choosing a city through WelfareAddressActivity under request
 * 201 overwrites cityId and the location label.
 */
package com.teltedor.ui.welfare

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityAllPeopleShareBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.RewardOrderList
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.adapter.ShareDriverAdapter
import com.teltedor.ui.adapter.ShareUserAdapter
import com.teltedor.viewmodel.RewardViewModel
import com.quabenix.map.manager.LocationManager

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColorResource

/**
 *  @description : 全民分享
 **/
class AllPeopleShareActivity : AppActivity<ActivityAllPeopleShareBinding, RewardViewModel>() {
    /**
     * Both adapters stay null until their first list is built, then are kept so switching tabs can
     * reattach them without rebuilding.
     */
    private var userAdapter: ShareUserAdapter? = null
    private var driverAdapter: ShareDriverAdapter? = null
    /**
     * Filled from the tapped row just before a share request; same-city rows keep only the
     * locations.
     */
    var startCity = ""
    var endCity = ""
    /**
     * Null until a city list entry matches the location or an address is picked; needRefreshData
     * does nothing while it is null, but the tab clicks still send it as null.
     */
    var cityId : String? = null
    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(
            this,
            "全民分享",
            android.R.color.transparent,
            R.mipmap.ic_back,
            Color.parseColor("#FFFFFFFF")
        )
        //获取开通分享城市列表
        viewModel.activeShareCityList()
        // If either the current location or its city is null, the failure hint is shown instead of
        // a city name.
        binding.tvAddress.text =
                if (LocationManager.instance.currLocation?.city != null)
                    "定位城市：${LocationManager.instance.currLocation?.city}"
                else
                    "定位城市：定位失败，请开启手机定位"
        binding.tvAddress.notFastClick {
            // Request code 201 is the only one onActivityResult acts on.
            startActivityForResult<WelfareAddressActivity>(201)
            this@AllPeopleShareActivity.overridePendingTransition(
                R.anim.slide_in_left, R.anim.slide_out_left
            )
        }

        binding.btnShareRecord.notFastClick {
            startActivity<WelfareShareRecordActivity>()
            this@AllPeopleShareActivity.overridePendingTransition(
                R.anim.slide_in_left, R.anim.slide_out_left
            )
        }
        binding.tvFor.notFastClick {
            binding.tvFor.textColorResource = R.color.themeColor
            binding.tvForMe.textColorResource = R.color.textBlack
            binding.lineFor.visibility = View.VISIBLE
            binding.lineForMe.visibility = View.GONE
            viewModel.shareUserOrderList(cityId)
            // Until the first user list arrives, userAdapter is null and the list is cleared.
            // setUserOrders attaches the adapter when it builds it.
            binding.rvReceived.adapter = userAdapter
        }
        binding.tvForMe.notFastClick {
            binding.tvForMe.textColorResource = R.color.themeColor
            binding.tvFor.textColorResource = R.color.textBlack
            binding.lineForMe.visibility = View.VISIBLE
            binding.lineFor.visibility = View.GONE
            viewModel.shareDriverOrderList(cityId)
            binding.rvReceived.adapter = driverAdapter
        }
    }

    override fun needRefreshData() {
        cityId?.let {
            // A visible lineFor means the passenger tab is active, so that list is the one
            // reloaded.
            if (binding.lineFor.visibility == View.VISIBLE) {
                viewModel.shareUserOrderList(it)
            }else{
                viewModel.shareDriverOrderList(it)
            }
        }
    }

    override fun observerData() {

        viewModel.activeShareCityListInfo.observe(this) {
            parseState(it, {
                // The loop never breaks, so if two entries share the located city name, each one
                // fires a request and the last cityId wins.
                if (it != null && it.isNotEmpty()){
                    it.forEach {
                        if (it.cityName != null && it.cityName == LocationManager.instance.currLocation?.city) {
                            cityId = it.cityId
                            if (binding.lineFor.visibility == View.VISIBLE) {
                                viewModel.shareUserOrderList(cityId)
                            }else{
                                viewModel.shareDriverOrderList(cityId)
                            }
                        }
                    }
                }
            }, onShareCityListError(this))
        }

        viewModel.shareUserOrderListInfo.observe(this) {
            parseState(it, onUserOrderListSuccess(this), onUserOrderListError(this))
        }
        viewModel.shareDriverOrderListInfo.observe(this) {
            parseState(it, onDriverOrderListSuccess(this), onDriverOrderListError(this))
        }
        viewModel.shareUserOrderInfo.observe(this) {
            parseState(it, onUserOrderSuccess(this), onUserOrderError(this))
        }
        viewModel.shareDriverOrderInfo.observe(this) {
            parseState(it, onDriverOrderSuccess(this), onDriverOrderError(this))
        }
    }

    /**
     * 设置乘客订单列表
     */
    internal fun setUserOrders(userList: MutableList<RewardOrderList>) {
        if (userAdapter == null) {
            userAdapter = ShareUserAdapter(userList).apply {
                setOnItemChildClickListener { _, view, position ->
                    if (view.id == R.id.tv_price) {
                        // Case-sensitive comparison: start "A" and end "A" give just the two
                        // locations, while start "A" and end "B" give "A·X" and "B·Y".
                        if (data[position].startCityName.equals(data[position].endCityName, ignoreCase = false)){
                            startCity = "${data[position].startLocation}"
                            endCity = "${data[position].endLocation}"
                        } else{
                            startCity = "${data[position].startCityName}·${data[position].startLocation}"
                            endCity = "${data[position].endCityName}·${data[position].endLocation}"
                        }

                        // Shares the tapped row's order; the outcome is delivered through
                        // shareUserOrderInfo to the observer.
                        viewModel.shareUserOrder(data[position].orderId)
                    }
                }
            }
            binding.rvReceived.adapter = userAdapter
            // Set after attaching, so an empty first list shows the item_empty_all layout instead
            // of a blank area.
            userAdapter?.setEmptyView(R.layout.item_empty_all)
        } else {
            // Replaces the data in place; the click listener reads the adapter's current data, so
            // later taps index into the new list.
            userAdapter?.setList(userList)
        }
    }

    internal fun setDriverOrders(driverList: MutableList<RewardOrderList>) {
        if (driverAdapter == null) {
            driverAdapter = ShareDriverAdapter(driverList).apply {
                setOnItemChildClickListener { _, view, position ->
                    if (view.id == R.id.tv_price) {
                        if (data[position].startCityName.equals(data[position].endCityName, ignoreCase = false)){
                            startCity = "${data[position].startLocation}"
                            endCity = "${data[position].endLocation}"
                        } else{
                            startCity = "${data[position].startCityName}·${data[position].startLocation}"
                            endCity = "${data[position].endCityName}·${data[position].endLocation}"
                        }
                        // The driver counterpart of the user share; its result is delivered
                        // through shareDriverOrderInfo.
                        viewModel.shareDriverOrder(data[position].orderId)
                    }
                }
            }
            binding.rvReceived.adapter = driverAdapter
            driverAdapter?.setEmptyView(R.layout.item_empty_all)
        } else {
            driverAdapter?.setList(driverList)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick leaves both the label and cityId unchanged.
        if (resultCode != RESULT_OK) return
        val poiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
        if (poiInfo != null) {
            if (requestCode == 201) {
                binding.tvAddress.text = "定位城市：${poiInfo.city}"
                // Only the label and cityId change here; this method does not reload either list.
                cityId = poiInfo.id.toString()
            }
        }
    }
}
