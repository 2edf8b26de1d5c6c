/*
 * Runs the intercity booking entry screen: the user picks a person or goods order, sees a start
 * point taken from the current location, and opens the city, hot-route, fence or travel screens.
 * Each location fix is turned into a place label through mapViewModel and into a fence lookup
 * through viewModel. A successful fence lookup stores startFence and requests hot routes, and at
 * most three of those fill the list adapter. LiveEventBus events from other screens replace the
 * start place, fence or contact. needRefreshData fills in a default contact and asks for any
 * unfinished order.
 */
package com.teltedor.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.amap.api.services.core.LatLonPoint
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentIntercityBinding
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.onClickWithAuth
import com.teltedor.ext.serviceTelPhone
import com.teltedor.model.FenceInfo
import com.teltedor.model.HotFenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.params.Contacts
import com.teltedor.ui.adapter.IntercityHotRouteAdapter
import com.teltedor.ui.intercity.IntercityCityActivity
import com.teltedor.ui.intercity.IntercityFenceActivity
import com.teltedor.ui.intercity.IntercityHotRouteActivity
import com.teltedor.ui.intercity.IntercityTravelActivity
import com.teltedor.ui.login.LoginActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.IntercityViewModel
import com.teltedor.viewmodel.MapViewModel
import com.quabenix.map.manager.LocationManager
import com.quabenix.map.manager.isOpenedLocationPermissions
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

class IntercityFragment : AppFragment<FragmentIntercityBinding, IntercityViewModel>() {
    /**
     * Used here only to turn a coordinate into a PoiInfo for the start label.
     */
    private val mapViewModel by viewModels<MapViewModel>()
    /**
     * Created on the first hot-route result by hotRouteAdapter(); later results reuse it through
     * setList.
     */
    private var hotRouteAdapter: IntercityHotRouteAdapter? = null

    /**
     * Changed only by the person/goods buttons and passed as the "orderType" extra to every screen
     * this fragment opens.
     */
    private var orderType = 1//1=人，2=物

    var startPoiInfo: PoiInfo? = null
    /**
     * Set by a successful fence lookup or a "startFence" event; its id keys the hot-route request,
     * and btnEnd refuses to continue while it is null.
     */
    var startFence: FenceInfo? = null
    /**
     * Shipper contact, needed before btnEnd when orderType is 2; defaults to the cached user phone
     * in needRefreshData and is replaced by "startContacts" events.
     */
    private var startContacts: Contacts? = null

    override fun initialize(savedInstanceState: Bundle?) {
        // Each non-null fix starts a reverse geocode, a fence lookup and the service-phone setup.
        LocationManager.instance.locationData.observe(this) {
            if (it != null) {
                val locationInfoData =
                    mapViewModel.queryLocationInfo(LatLonPoint(it.latitude, it.longitude))
                locationInfoData.observe(this) { poiInfo ->
                    startPoiInfo = poiInfo
                    // Label format is "city·title", for example "Hangzhou·West Lake".
                    binding.tvStart.text = poiInfo?.city + "·" + poiInfo?.title
                }
                // The point is sent as "longitude,latitude", longitude first; a fix at lat 30.2,
                // lon 120.1 gives "120.1,30.2".
                viewModel.intercityPointInFences(
                    it.adCode,
                    "${it.longitude}," + "${it.latitude}"
                )
                // The callback decides whether the service block shows; ACTION_DIAL only opens the
                // dialer with the number filled in, so no call permission is needed.
                serviceTelPhone { visible, phone ->
                    binding.layoutService.isVisible = visible
                    binding.tvServicePhone.text = phone
                    binding.tvServicePhone.notFastClick {
                        if (!phone.isNullOrEmpty()) {
                            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                        }
                    }
                }
                val isOpenedLocationPermissions =
                    requireContext().isOpenedLocationPermissions()
                // Once location permission is granted, listening stops after this first usable
                // fix, so later fixes don't repeat the queries; without permission the observer
                // stays and each new fix runs them again.
                if (isOpenedLocationPermissions) {
                    LocationManager.instance.locationData.removeObservers(this)
                }
            }
        }
        // The start picker gets only the order type, not the current start values.
        binding.btnStart.onClickWithAuth(activity = mActivity) {
            requireActivity().startActivity<IntercityCityActivity>("orderType" to orderType)
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnEnd.onClickWithAuth(activity = mActivity) {
            // Guards are checked in order, and the first one that matches shows a toast and stops
            // the navigation: no fence, a start point outside service, then goods without a
            // shipper contact.
            when {
                startFence == null -> {
                    Toast.makeText(requireActivity(), "请选择起点位置", Toast.LENGTH_SHORT).show()
                    return@onClickWithAuth
                }
                // The visibility of tvOperation acts as the "not operating" flag; it is set by a
                // failed fence lookup and cleared when a new start place arrives.
                binding.tvOperation.isVisible -> {
                    Toast.makeText(
                        requireActivity(),
                        "起点位置暂未运营，请选择运营的起点位置",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@onClickWithAuth
                }
                orderType == 2 && startContacts == null -> {
                    Toast.makeText(
                        requireActivity(),
                        "请先选择起点，填写发货人信息",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@onClickWithAuth
                }
            }
            requireActivity().startActivity<IntercityCityActivity>(
                "orderType" to orderType,
                "startContacts" to startContacts,
                "startFence" to startFence,
                "startPoiInfo" to startPoiInfo
            )
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnOtherRoute.onClickWithAuth(activity = mActivity) {
            when {
                // Blocks only when the adapter exists with an empty list; before the first
                // hot-route result the adapter is null, the test is false and the screen opens.
                hotRouteAdapter?.data?.isEmpty() == true -> {
                    Toast.makeText(requireActivity(), "暂无路线", Toast.LENGTH_SHORT).show()
                    return@onClickWithAuth
                }
            }
            requireActivity().startActivity<IntercityHotRouteActivity>(
                "startFence" to startFence,
                "orderType" to orderType
            )
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        // Each tap sets the type first so that updateOrderType restyles for the new value.
        binding.btnPerson.notFastClick { orderType = 1;updateOrderType() }
        binding.btnGoods.notFastClick { orderType = 2;updateOrderType() }
    }

    override fun needRefreshData() {
        // When a phone is cached, each refresh resets the contact to the user's own number,
        // replacing one chosen earlier; the contact line shows only in goods mode.
        if (Caches.userPhone.isNotNullAndEmpty()) {
            startContacts = Contacts("本人", Caches.userPhone)
            binding.tvGoodsContact.isVisible = orderType == 2
            binding.tvGoodsContact.text = (startContacts?.contactsName) + "  " + (startContacts?.contactsPhone)
        }
        viewModel.intercityUnOrder()
    }

    override fun observerData() {
        viewModel.intercityUnFinishOrder.observe(this) { resultState ->
            parseState(resultState, {
                // The banner shows only for a non-null order; the click listener is bound again on
                // every result with that result's id.
                binding.layoutUnOrder.isVisible = it != null
                binding.layoutUnOrder.notFastWithAuthClick {
                    requireActivity().startActivity<IntercityTravelActivity>(
                        "orderId" to it?.id
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                }
            })
        }
        viewModel.intercityPointInFencesState.observe(this) { resultState ->
            parseState(resultState, {
                // On success the hot routes are requested with the app-wide myLocation adCode and
                // the new fence id, which may be null.
                startFence = it
                viewModel.intercityHotRoutes(
                    appViewModel.myLocation?.adCode,
                    it?.id
                )
            }, {
                // On failure the not-operating notice appears only when location permission is
                // granted, so a user without permission isn't told the area is unserved.
                val isOpenedLocationPermissions =
                    requireContext().isOpenedLocationPermissions()
                if (isOpenedLocationPermissions) {
                    binding.tvOperation.isVisible = true
                }
            })
        }
        viewModel.intercityHotRoutesInfo.observe(this) { resultState ->
            parseState(resultState, {
                // At most three routes are listed; five returned routes give the first three, and
                // a null fenceList passes null to the adapter.
                hotRouteAdapter(it?.fenceList?.take(3)?.toMutableList())
            })
        }
        LiveEventBus.get("startPoiInfo", PoiInfo::class.java)
            .observe(this, object : androidx.lifecycle.Observer<PoiInfo?> {
                override fun onChanged(poiInfo: PoiInfo?) {
                    // A newly chosen start place clears the not-operating notice.
                    binding.tvOperation.isVisible = false
                    startPoiInfo = poiInfo
                    binding.tvStart.text = poiInfo!!.city + "·" + poiInfo.title
                }
            })
        LiveEventBus.get("startFence", FenceInfo::class.java)
            .observe(this, object : androidx.lifecycle.Observer<FenceInfo?> {
                override fun onChanged(fenceInfo: FenceInfo?) {
                    startFence = fenceInfo
                    // A new start fence reloads the hot routes for it.
                    viewModel.intercityHotRoutes(appViewModel.myLocation?.adCode, startFence?.id)
                }
            })
        LiveEventBus.get("startContacts", Contacts::class.java)
            .observe(this, object : androidx.lifecycle.Observer<Contacts?> {
                override fun onChanged(contacts: Contacts?) {
                    startContacts = contacts
                    // Shown whatever the current orderType; switching to person mode through
                    // updateOrderType hides it again.
                    binding.tvGoodsContact.isVisible = true
                    binding.tvGoodsContact.text = (contacts!!.contactsName) + "  " + (contacts.contactsPhone)
                }
            })
    }

    /**
     * The first call builds the adapter and its click handling; later calls only swap the list.
     * Both paths reattach the adapter and the empty view.
     */
    fun hotRouteAdapter(list: MutableList<HotFenceInfo>?) {
        when (hotRouteAdapter) {
            null -> hotRouteAdapter = IntercityHotRouteAdapter(list).apply {
                setOnItemClickListener { _, _, position ->
                    if (Caches.accessToken.isNullOrEmpty()) {
                        mActivity.startActivity<LoginActivity>()
                        mActivity.overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                        return@setOnItemClickListener
                    }
                    // Rebuilds start and end FenceInfo objects from the flat route fields; the
                    // start gets only startSitePoint and the end only endSitePoint.
                    val item = this.data[position]
                    val startFence = FenceInfo().apply {
                        fenceName = item.startFenceName
                        shape = item.startShape
                        id = item.startFenceId
                        startSitePoint = item.startSitePoint
                    }
                    val endFence = FenceInfo().apply {
                        fenceName = item.endFenceName
                        shape = item.endShape
                        id = item.endFenceId
                        endSitePoint = item.endSitePoint
                    }
                    // The end fence travels under the "fenceInfo" key, and "isHotRoute" marks the
                    // trip as started from a hot route.
                    requireActivity().startActivity<IntercityFenceActivity>(
                        "startFence" to startFence,
                        "fenceInfo" to endFence,
                        "isHotRoute" to true,
                        "orderType" to orderType
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                }
            }
            else -> hotRouteAdapter?.setList(list)
        }
        binding.rvHotRoute.adapter = hotRouteAdapter
        // This layout is shown when the list is empty.
        hotRouteAdapter?.setEmptyView(R.layout.item_empty_common_route)
    }


    /**
     * Highlights the selected tab and shows its indicator, 1 for person and 2 for goods; any other
     * value leaves the views unchanged. In goods mode the contact line shows only once a contact
     * exists.
     */
    private fun updateOrderType() {
        when (orderType) {
            1 -> {
                binding.btnPerson.backgroundResource = R.mipmap.ic_card_check_left
                binding.btnGoods.backgroundResource = R.mipmap.ic_card_normal_right
                binding.viewPerson.isVisible = true
                binding.viewGoods.isVisible = false
                binding.tvPerson.textColorResource = R.color.themeColor
                binding.tvGoods.textColorResource = R.color.textBlack
                binding.tvGoodsContact.isVisible = false
            }
            2 -> {
                binding.btnPerson.backgroundResource = R.mipmap.ic_card_normal_left
                binding.btnGoods.backgroundResource = R.mipmap.ic_card_check_right
                binding.viewPerson.isVisible = false
                binding.viewGoods.isVisible = true
                binding.tvPerson.textColorResource = R.color.textBlack
                binding.tvGoods.textColorResource = R.color.themeColor
                binding.tvGoodsContact.isVisible = startContacts != null
            }
        }
    }
}
