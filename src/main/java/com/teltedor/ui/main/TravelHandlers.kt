package com.teltedor.ui.main

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.amap.api.maps.model.CameraPosition
import com.quabenix.map.toLatLng
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.viewmodel.MapViewModel

/**
 * 城市已开通的业务 → the business tabs. An empty menu keeps the tabs (MainActivity shows rlEmpty).
 */
class AppMenuStateHandler(private val fragment: TravelFragment) : (List<AppMenuInfo>) -> Unit {
    override fun invoke(list: List<AppMenuInfo>) {
        if (list.isNotEmpty()) fragment.initTabs(list)
    }
}

/**
 * Nothing is done while the camera moves; the centre is looked up when it stops.
 */
object CameraChangeStartListener : (CameraPosition, Boolean) -> Unit {
    override fun invoke(position: CameraPosition, byGesture: Boolean) {}
}

/**
 * The centre found after a drag becomes the start point, unless the camera has left it meanwhile (a
 * snapped place moved it): that answer is stale and would move the camera back.
 */
class CameraPoiHandler(private val fragment: TravelFragment) : Observer<PoiInfo> {
    override fun onChanged(value: PoiInfo) {
        if (value.latLonPoint?.toLatLng() != fragment.mapView.map.cameraPosition.target) return
        ViewModelProvider(fragment.requireActivity())[MapViewModel::class.java].updateStartPoi(value)
    }
}

/**
 * 滚动公告: the safety tips.
 */
fun loadHints(): List<String> = listOf(
    "上车前请核对车牌号与司机信息",
    "乘车请系好安全带，后排乘客也要系",
    "行程中可一键分享行程给紧急联系人",
    "遇到紧急情况请使用一键报警",
)
