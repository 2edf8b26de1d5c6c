/*
 * A map screen for choosing a pickup or drop-off point, or a sender or receiver address, inside an
 * operating fence. The fence polygon comes from the intent extras and is drawn on the map, and the
 * camera starts at the fence's site point. Each point the user reaches becomes the current
 * selection: by dragging, by tapping a POI marker, from their own location or from an address
 * search. Every selection goes through moveToSpecificPoint, which stores movePoiInfo and enables
 * confirm only when the point lies inside the polygon. Confirm then either returns a result, opens
 * this screen again for the second leg, posts events back to MainActivity, or opens an order
 * screen.
 */
package com.teltedor.ui.intercity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import com.amap.api.maps.model.AMapPara
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.services.core.PoiItem
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.base.finishToActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.ext.delay
import com.teltedor.common.ext.getScreenWidth
import com.teltedor.common.ext.intentOf
import com.teltedor.common.ext.mmkvDecodeString
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.SoftKeyBoardListener
import com.teltedor.databinding.ActivityIntercityFenceBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.isMobile
import com.teltedor.ext.sendEvent
import com.teltedor.ext.swapToLatLng
import com.teltedor.model.FenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.params.Contacts
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.MapViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.RankerOverlay
import com.quabenix.map.toPoint
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsyncResult
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * Whether startPoiInfo is present splits the two legs: without it the user picks the start point,
 * with it the end point. The title, pin icon and confirm routing all follow from that.
 */
class IntercityFenceActivity : AppActivity<ActivityIntercityFenceBinding, BaseViewModel>() {

    // 订单类型
    private val orderType by lazy { intent?.getIntExtra("orderType", 0) }

    // 限制地址
    private val fenceInfo by lazy { intent?.getParcelableExtra<FenceInfo>("fenceInfo") }

    // 上车限制地址
    private val startFence by lazy { intent?.getParcelableExtra<FenceInfo>("startFence") }

    // 上车地址
    private val startPoiInfo by lazy { intent?.getParcelableExtra<PoiInfo>("startPoiInfo") }

    // 上车人信息
    private val startContacts by lazy { intent?.getParcelableExtra<Contacts>("startContacts") }

    // 是否热门线路
    private val isHotRoute by lazy { intent?.getBooleanExtra("isHotRoute", false) ?: false }

    // 是否创建桩点
    private val isCreate by lazy { intent?.getBooleanExtra("isCreate", false) ?: false }

    // 新创建桩点
    private val createPoiInfo by lazy { intent?.getParcelableExtra<PoiInfo>("createPoiInfo") }

    /**
     * Filled only when orderType is 2; in every other case an empty Contacts is passed on.
     */
    private val currentContacts by lazy { Contacts() }

    private lateinit var mapManager: MapManager

    /**
     * Set once in observerData. While it is null, moveToSpecificPoint treats every point as
     * outside the operating area.
     */
    private var polygon: Polygon? = null

    // 移动地址信息
    private var movePoiInfo: PoiInfo? = null

    // 我的位置
    private var myLocationPoiInfo: PoiInfo? = null

    private val mapViewModel by viewModels<MapViewModel>()

    /**
     * The first leg pre-fills the contact fields with the cached phone and "本人" (self) and uses
     * the start-point title. The second leg uses the end-point title and icon.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        initMap(savedInstanceState)
        val title = when {
            startPoiInfo == null -> {
                binding.etPhone.setText(Caches.userPhone)
                binding.etContacts.setText("本人")
                if (orderType == 1) "选择上车点" else "选择发货地址"
            }
            else -> {
                if (orderType == 1) "选择下车点" else "选择收货地址"
            }
        }
        binding.layoutToolbar.toolbar.initToolbar(this@IntercityFenceActivity, title)
        binding.ivPoint.setImageResource(if (startPoiInfo == null) R.drawable.ic_start_point else R.drawable.ic_end_point)
        binding.layoutGoods.visibility = if (orderType == 2) View.VISIBLE else View.GONE
        binding.btnLocation.notFastClick {
            // The first tap reverse-geocodes the cached "lastLocation" string and keeps the
            // result; later taps reuse the cached PoiInfo without another lookup.
            if (myLocationPoiInfo == null) {
                val location = "lastLocation".mmkvDecodeString()
                mapViewModel.queryLocationInfo(location.toPoint()).observe(this@IntercityFenceActivity) { poiInfo ->
                    myLocationPoiInfo = poiInfo
                    moveToSpecificPoint(poiInfo)
                }
            } else {
                myLocationPoiInfo?.let { moveToSpecificPoint(it) }
            }
        }
        binding.tvAddress.notFastClick {
            // The search is scoped to the selected point's city, falling back to the user's own
            // city; the code may still be null if neither is known.
            val cityCode = if (movePoiInfo != null) movePoiInfo?.cityCode else myLocationPoiInfo?.cityCode
            startActivityForResult<SearchAddressActivity>(203, "cityCode" to cityCode, "cityName" to "")
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnConfirm.notFastClick {
            // Nothing is submitted until some point has been selected, whether by the initial
            // site-point lookup or by the user.
            if (movePoiInfo == null) {
                toast("正在获取地图数据")
                return@notFastClick
            }

            if (orderType == 2) {
                val contacts = binding.etContacts.text.toString()
                val mobile = binding.etPhone.text.toString()
                if (contacts.isEmpty()) {
                    toast("请输入联系人")
                    return@notFastClick
                }
                if (mobile.isEmpty()) {
                    toast("请输入手机号")
                    return@notFastClick
                }
                if (!mobile.isMobile()) {
                    toast("请输入合法手机号")
                    return@notFastClick
                }
                currentContacts.apply {
                    contactsName = contacts
                    contactsPhone = mobile
                }
            }
            // 创建桩点
            if (isCreate) {
                setResult(RESULT_OK, intentOf("poiInfo" to movePoiInfo, "contacts" to currentContacts))
                onBackPressed()
                return@notFastClick
            }

            // 热门线路
            if (isHotRoute) {
                // isHotRoute is not forwarded, so the new instance treats it as false. It draws
                // fenceInfo, opens with movePoiInfo as its startPoiInfo, and its confirm goes on
                // to the order screens.
                startActivity<IntercityFenceActivity>(
                    "orderType" to orderType,
                    "startFence" to startFence,
                    "startContacts" to currentContacts,
                    "fenceInfo" to fenceInfo,
                    "startPoiInfo" to movePoiInfo
                )
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                return@notFastClick
            }

            // A first leg that is neither create nor hot route hands its choices to MainActivity
            // through events instead of a result, then unwinds the stack back to it.
            if (startPoiInfo == null) {
                sendEvent("startPoiInfo", movePoiInfo)
                sendEvent("startFence", fenceInfo)
                if (orderType == 2) sendEvent("startContacts", currentContacts)
                finishToActivity(MainActivity::class.java)
            } else {
                when (orderType) {
                    1 -> startActivity<PersonOrderActivity>(
                        "startFence" to startFence,
                        "endFence" to fenceInfo,
                        "startPoiInfo" to startPoiInfo,
                        "endPoiInfo" to movePoiInfo
                    )
                    else -> startActivity<GoodsOrderActivity>(
                        "startContacts" to startContacts,
                        "endContacts" to currentContacts,
                        "startFence" to startFence,
                        "endFence" to fenceInfo,
                        "startPoiInfo" to startPoiInfo,
                        "endPoiInfo" to movePoiInfo
                    )
                }
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }

    /**
     * The shape string holds "lng,lat" pairs separated by ";". For example, "116.4,39.9" becomes
     * LatLng(39.9, 116.4), so index 1 is latitude. If the shape is null, the polygon is drawn with
     * no points.
     */
    override fun observerData() {
        val polygonPoints = mutableListOf<LatLng>()
        val shownFence = if (isHotRoute) {
            startFence
        } else {
            fenceInfo
        }
        shownFence?.run {
            this.shape?.split(";")?.forEach {
                val p = it.split(",").toMutableList()
                polygonPoints.add(LatLng(p[1].toDouble(), p[0].toDouble()))
            }
        }
        polygon = drawPolygon(polygonPoints)
        // After 500 ms the camera moves to the fence's site point. A hot route uses
        // startFence.startSitePoint; otherwise sitePoint is used, falling back to endSitePoint.
        delay(500) {
            val sitePoint = if (isHotRoute) {
                startFence?.startSitePoint
            } else {
                if (fenceInfo?.sitePoint != null) fenceInfo?.sitePoint else fenceInfo?.endSitePoint
            }
            sitePoint?.swapToLatLng()?.toPoint()?.run {
                mapViewModel.queryLocationInfo(this).observe(this@IntercityFenceActivity) { poiInfo ->
                    moveToSpecificPoint(poiInfo)
                }
            }
        }

        // 创建桩点新加载桩点位置
        if (isCreate) {
            createPoiInfo?.run {
                moveToSpecificPoint(this)
            }
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)
        // Runs on every layout pass once the address panel has a height. It places the map's
        // logical centre under the pin, in the middle of the area above the panel. For example, a
        // 1600 px map, a 400 px panel and a 60 px pin give y = (1600 - 400) / 2 + 30 = 630.
        binding.mapView.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.layoutAddress.height > 0) {
                mapManager.map.setPointToCenter(
                    getScreenWidth() / 2,
                    (binding.mapView.height - binding.layoutAddress.height) / 2 + binding.ivPoint.height / 2
                )
            }
        }

        // Lifts the confirm button above the soft keyboard by setting its bottom margin to the
        // keyboard height, then back to 0 when the keyboard hides. The same params object is
        // reused each time.
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            private val params = binding.btnConfirm.layoutParams as ViewGroup.MarginLayoutParams
            override fun keyBoardShow(height: Int) {
                params.bottomMargin = height
                binding.btnConfirm.layoutParams = params
            }

            override fun keyBoardHide(height: Int) {
                params.bottomMargin = 0
                binding.btnConfirm.layoutParams = params
            }
        })

        mapManager.initMap(
            MapManager.Options().apply {
                onMyLocationChange { }
                // The overlay is updated after every camera change. Only gesture moves trigger a
                // reverse-geocode, and only while isCameraMoveEnable is true.
                onCameraChangeFinish { cameraPosition, isByGesture ->
                    rankerOverlay.onCameraChangeFinish(cameraPosition)
                    if (isByGesture) {
                        if (!isCameraMoveEnable) return@onCameraChangeFinish
                        cameraPosition.target?.run {
                            mapViewModel.queryLocationInfo(toPoint()).observe(this@IntercityFenceActivity) { poiInfo ->
                                moveToSpecificPoint(poiInfo)
                            }
                        }
                    }
                }
                // Tapping a PoiItem marker selects it directly and turns off gesture lookups until
                // moveToSpecificPoint turns them back on after 500 ms. Returning true consumes the
                // click; other markers return false.
                onMarkerClick {
                    val poiItem = it.`object`
                    if (poiItem is PoiItem) {
                        isCameraMoveEnable = false
                        moveToSpecificPoint(
                            PoiInfo(
                                poiItem.provinceName,
                                poiItem.cityName,
                                "",
                                poiItem.title,
                                poiItem.adName,
                                poiItem.latLonPoint,
                                poiItem.cityCode,
                                poiItem.adCode
                            )
                        )
                        return@onMarkerClick true
                    }
                    false
                }
            }
        )
    }

    private var isCameraMoveEnable = true
    /**
     * Every selection path ends here. A missing latLonPoint falls back to 0.0 for both
     * coordinates, so the camera goes to (0, 0) and the point tests as outside any polygon that
     * doesn't cover it.
     */
    fun moveToSpecificPoint(poiInfo: PoiInfo) {
        movePoiInfo = poiInfo
        val latlng = LatLng(poiInfo.latLonPoint?.latitude ?: 0.0, poiInfo.latLonPoint?.longitude ?: 0.0)
        mapManager.moveToPoint(latlng, false)
        binding.tvAddress.text = poiInfo.title
        delay(500) {
            isCameraMoveEnable = true
        }
        // The polygon containment test runs off the main thread, and the views are updated back on
        // it. A missing polygon and a point outside it both give the same disabled "不在运营范围" (out
        // of service area) state.
        doAsyncResult {
            polygon?.run {
                if (contains(latlng)) {
                    runOnUiThread {
                        binding.tvMarkerHint.text = if (startPoiInfo == null) "在这里上车" else "在这里下车"
                        binding.btnConfirm.text = "确定"
                        binding.btnConfirm.isEnabled = true
                    }
                } else {
                    runOnUiThread {
                        binding.tvMarkerHint.text = "请在区域内选择地点"
                        binding.btnConfirm.text = "不在运营范围"
                        binding.btnConfirm.isEnabled = false
                    }
                }
            } ?: runOnUiThread {
                binding.tvMarkerHint.text = "请在区域内选择地点"
                binding.btnConfirm.text = "不在运营范围"
                binding.btnConfirm.isEnabled = false
            }
        }
    }

    /**
     * Draws a rounded-join polygon with a translucent blue fill (alpha 80) and a darker stroke
     * (alpha 200), 2 dp wide and converted to pixels.
     */
    private fun drawPolygon(polygons: MutableList<LatLng>): Polygon {
        val polygonOption = PolygonOptions().apply {
            usePolylineStroke(true)
            lineJoinType(AMapPara.LineJoinType.LineJoinRound)
            fillColor(Color.argb(80, 2, 119, 241))
            strokeWidth(dip(2).toFloat())
            strokeColor(Color.argb(200, 2, 119, 241))
            addAll(polygons)
        }
        return mapManager.map.addPolygon(polygonOption)
    }

    /**
     * Only request 203 from SearchAddressActivity is handled, and its returned poiInfo becomes the
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            203 -> {
                data?.getParcelableExtra<PoiInfo>("poiInfo")?.run {
                    // 搜索地址信息
                    moveToSpecificPoint(this)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        rankerOverlay.onDestroy()
    }

    /**
     * Built lazily from the application context and the map view's map; its first use is the first
     * camera-change callback.
     */
    private val rankerOverlay: RankerOverlay by lazy {
        RankerOverlay(this.applicationContext, binding.mapView.map)
    }
}
