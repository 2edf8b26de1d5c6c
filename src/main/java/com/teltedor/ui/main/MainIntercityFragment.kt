/*
 * Drives the intercity tab: the user picks an order type, a start point and a shipper contact, and
 * the screen finds which fence the start point lies in and lists hot routes from it. Start points
 * come from the activity-scoped MapViewModel or from LiveEventBus events, and each one triggers
 * intercityPointInFences. On success that call stores startFence and requests intercityHotRoutes,
 * whose result fills the route list. The buttons read the shared fields orderType, startFence,
 * startContacts and startPoiInfo when they launch the next screen, and isShow pauses the fence
 * lookup while the fragment is hidden.
 */
package com.teltedor.ui.main

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentMainIntercityBinding
import com.teltedor.ext.onClickWithAuth
import com.teltedor.ext.sendEvent
import com.teltedor.ext.tint
import com.teltedor.model.FenceInfo
import com.teltedor.model.HotFenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.params.Contacts
import com.teltedor.ui.adapter.IntercityHotRouteAdapter
import com.teltedor.ui.intercity.IntercityCityActivity
import com.teltedor.ui.intercity.IntercityFenceActivity
import com.teltedor.ui.intercity.IntercityHotRouteActivity
import com.teltedor.ui.login.LoginActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.IntercityViewModel
import com.teltedor.viewmodel.MapViewModel
import com.quabenix.map.manager.isOpenedLocationPermissions
import org.jetbrains.anko.startActivity

class MainIntercityFragment : AppFragment<FragmentMainIntercityBinding, IntercityViewModel>() {

    /**
     * Scoped to the host activity, so the start point set elsewhere in that activity reaches this
     * fragment through startPoi and startPoint.
     */
    private val mapViewModel: MapViewModel by activityViewModels()

    /**
     * 起点位置
     */
    private var startPoiInfo: PoiInfo? = null

    /**
     * 起点位置在那个站点定义的范围内
     */
    var startFence: FenceInfo? = null
    /**
     * Filled either by needRefreshData with the cached phone or by the startContacts event. For
     * orderType 2 it must be non-null before btnEnd will continue.
     */
    private var startContacts: Contacts? = null
    /**
     * Stays null until the first hot-route result arrives. While it is null, the btnOtherRoute
     * check `?.data?.isEmpty() == true` is false, so that button opens the route list without
     * showing the toast.
     */
    private var hotRouteAdapter: IntercityHotRouteAdapter? = null
    // 1：tvOn 选中，2：tvOff 选中
    private var orderType = 1
    /**
     * Set by onHiddenChanged and read by the startPoi observer, so fence lookups only run while
     * the fragment is visible.
     */
    private var isShow = true

    override fun initialize(savedInstanceState: Bundle?) {
        // Both toggles act only on a real switch, so tapping the already selected option does not
        // restyle the views.
        binding.tvOn.notFastClick {
            if (orderType == 2) {
                orderType = 1
                updateOrderType()
            }
        }

        binding.tvOff.notFastClick {
            if (orderType == 1) {
                orderType = 2
                updateOrderType()
            }
        }

        // Passes only orderType, unlike btnEnd, which also forwards the start data.
        binding.btnStart.onClickWithAuth(mActivity) {
            requireActivity().startActivity<IntercityCityActivity>(
                "orderType" to orderType
            )
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        // Checks run in order: a fence must be resolved, the start must be operating (a visible
        // tvOperation marks it as not operating), and order type 2 needs a shipper. For example,
        // orderType 2 with a fence but no contacts shows the third toast.
        binding.btnEnd.onClickWithAuth(mActivity) {
            if (startFence == null) {
                Toast.makeText(requireActivity(), "请选择起点位置", Toast.LENGTH_SHORT).show()
                return@onClickWithAuth
            } else {
                if (binding.tvOperation.visibility == View.VISIBLE) {
                    Toast.makeText(requireActivity(), "起点位置暂未运营，请选择运营的起点位置", Toast.LENGTH_SHORT).show()
                    return@onClickWithAuth
                }
            }
            if (orderType == 2 && startContacts == null) {
                Toast.makeText(requireActivity(), "请先选择起点，填写发货人信息", Toast.LENGTH_SHORT).show()
                return@onClickWithAuth
            }
            requireActivity().startActivity<IntercityCityActivity>(
                "orderType" to orderType,
                "startContacts" to startContacts,
                "startFence" to startFence,
                "startPoiInfo" to startPoiInfo
            )
            requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnOtherRoute.onClickWithAuth(mActivity) {
            if (hotRouteAdapter?.data?.isEmpty() == true) {
                Toast.makeText(requireActivity(), "暂无路线", Toast.LENGTH_SHORT).show()
            } else {
                requireActivity().startActivity<IntercityHotRouteActivity>(
                    "startFence" to startFence,
                    "orderType" to orderType
                )
                requireActivity().overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }
        }
    }

    /**
     * Every call replaces startContacts with a "本人" entry built from the cached phone, including a
     * contact chosen earlier through the event bus. When no phone is cached, the field is left
     * unchanged.
     */
    override fun needRefreshData() {
        if (Caches.userPhone.isNotNullAndEmpty()) {
            startContacts = Contacts("本人", Caches.userPhone)
            // The contact line is only shown when the order type is 2.
            binding.tvGoodsContact.isVisible = orderType == 2
            binding.tvGoodsContact.text = "${startContacts?.contactsName}  ${startContacts?.contactsPhone}"
        }
    }

    override fun observerData() {
        // The label updates even while the fragment is hidden, but the fence lookup waits for
        // isShow.
        mapViewModel.startPoi.observe(viewLifecycleOwner) {
            binding.tvStart.text = it.city + "·" + it.title
            if (isShow && it != null) {
                startPoiInfo = it
                // The point is sent as "longitude,latitude", e.g. "116.4,39.9". A null latLonPoint
                // sends the text "null,null".
                viewModel.intercityPointInFences(it.adCode, "${it.latLonPoint?.longitude},${it.latLonPoint?.latitude}")
            }
        }

        viewModel.intercityPointInFencesState.observe(this) {
            // The first callback means the start lies in a served fence. It clears the
            // not-operating banner, broadcasts isOperation false, and loads hot routes for the
            // user's own adCode from appViewModel.myLocation, which can differ from the start
            // point's adCode.
            parseState(it, { data ->
                binding.tvOperation.visibility = View.GONE
                sendEvent("isOperation", false)
                startFence = data
                viewModel.intercityHotRoutes(appViewModel.myLocation?.adCode, startFence?.id)
            }, { _ ->
                // 起点位置未运营
                if (requireContext().isOpenedLocationPermissions()) {
                    binding.tvOperation.visibility = View.VISIBLE
                    sendEvent("isOperation", true)
                } else {
                    startFence = null
                }
            })
        }

        viewModel.intercityHotRoutesInfo.observe(this) { state ->
            parseState(state, { data ->
                hotRouteAdapter(data?.fenceList?.take(3)?.toMutableList())
            })
        }

        // 指定起点位置
        LiveEventBus.get("startPoiInfo", PoiInfo::class.java).observe(this) {
            // A start picked explicitly clears the not-operating banner before the view model is
            // updated.
            binding.tvOperation.visibility = View.GONE
            startPoiInfo = it
            binding.tvStart.text = it.city + "·" + it.title
            mapViewModel.updateStartPoi(it)
        }

        // 指定起点所在范围的站点
        LiveEventBus.get("startFence", FenceInfo::class.java).observe(this) {
            // Uses the fence as given, without a new point-in-fence lookup or a change to
            // tvOperation.
            startFence = it
            viewModel.intercityHotRoutes(appViewModel.myLocation?.adCode, startFence?.id)
        }

        // 指定发货人信息
        LiveEventBus.get("startContacts", Contacts::class.java).observe(this) {
            startContacts = it
            // Shown regardless of orderType, unlike updateOrderType, which hides it for type 1.
            binding.tvGoodsContact.isVisible = true
            binding.tvGoodsContact.text = "${it.contactsName}  ${it.contactsPhone}"
        }
    }

    /**
     * 热门路线
     */
    fun hotRouteAdapter(data: MutableList<HotFenceInfo>?) {
        // The adapter and its click listener are built once; later results only swap the list. The
        // adapter and empty view are reassigned on every call.
        if (hotRouteAdapter == null) {
            hotRouteAdapter = IntercityHotRouteAdapter(data).also {
                it.setOnItemClickListener { _, _, position ->
                    if (Caches.accessToken.isNullOrEmpty()) {
                        mActivity.startActivity<LoginActivity>()
                        mActivity.overridePendingTransition(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                        return@setOnItemClickListener
                    }
                    // Reads the adapter's current list at click time, so the tapped row matches
                    // what is displayed. The row is split into a start fence carrying
                    // startSitePoint and an end fence carrying endSitePoint.
                    val startFenceInfo = it.data[position].let { info ->
                        FenceInfo().also { fence ->
                            fence.fenceName = info.startFenceName
                            fence.shape = info.startShape
                            fence.id = info.startFenceId
                            fence.startSitePoint = info.startSitePoint
                        }
                    }

                    val endFenceInfo = it.data[position].let { info ->
                        FenceInfo().also { fence ->
                            fence.fenceName = info.endFenceName
                            fence.shape = info.endShape
                            fence.id = info.endFenceId
                            fence.endSitePoint = info.endSitePoint
                        }
                    }
                    requireActivity().startActivity<IntercityFenceActivity>(
                        "startFence" to startFenceInfo,
                        "fenceInfo" to endFenceInfo,
                        "isHotRoute" to true,
                        "orderType" to orderType
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                    )
                }
            }
        } else {
            hotRouteAdapter?.setList(data)
        }
        binding.rvHotRoute.adapter = hotRouteAdapter

        hotRouteAdapter?.setEmptyView(R.layout.item_empty_common_route)
    }

    /**
     * Called when the fragment is shown or hidden in place, so this replaces a resume-driven
     * refresh.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isShow = false
        } else {
            isShow = true
            val startPoint = mapViewModel.startPoint
            // Catches up on the start point and the lookup skipped while hidden, using the view
            // model's current start point.
            startPoiInfo = startPoint
            viewModel.intercityPointInFences(startPoint?.adCode, "${startPoint?.latLonPoint?.longitude},${startPoint?.latLonPoint?.latitude}")
        }
    }

    /**
     * Only restyles the two tabs. The contact line appears for type 2 only when a contact exists.
     */
    private fun updateOrderType() {
        when (orderType) {
            1 -> {
                binding.tvOn.background?.tint(Color.parseColor("#0090FF"))
                binding.tvOn.setTextColor(Color.parseColor("#FFFFFF"))
                binding.tvOff.background?.tint(Color.parseColor("#F0F0F0"))
                binding.tvOff.setTextColor(Color.parseColor("#333333"))
                binding.tvGoodsContact.isVisible = false
            }
            2 -> {
                binding.tvOn.background?.tint(Color.parseColor("#F0F0F0"))
                binding.tvOn.setTextColor(Color.parseColor("#333333"))
                binding.tvOff.background?.tint(Color.parseColor("#0090FF"))
                binding.tvOff.setTextColor(Color.parseColor("#FFFFFF"))
                binding.tvGoodsContact.isVisible = startContacts != null
            }
        }
    }
}
