/*
 * Holds the shared start point and airport for the home screen and runs AMap lookups: reverse
 * geocoding, nearest POI and keyword search in a city. The two start values are MutableLiveData
 * written with value, so updateStartPoi and updateStartAirPoi belong on the main thread.
 * queryLocationInfo and queryPoiSearch each return a new liveData that runs on the IO dispatcher
 * once observed. queryCityPoiInfo instead posts into the shared cityPoiData. The two private
 * converters turn AMap results into PoiInfo.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.teltedor.app.PassengerApp
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.model.domain.PoiInfo
import com.teltedor.viewmodel.repository.MapRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 地图: 起点 (首页共享) 与 AMap 搜索, 逆地理编码
 */
class MapViewModel : BaseViewModel() {

    private val repository = MapRepository()

    val startPoi by lazy { MutableLiveData<PoiInfo>() }

    /**
     * Null until updateStartPoi has run once.
     */
    val startPoint: PoiInfo? get() = startPoi.value

    fun updateStartPoi(poiInfo: PoiInfo) {
        startPoi.value = poiInfo
    }

    /**
     * 接送机的机场
     */
    val startAirPoi by lazy { MutableLiveData<PoiInfo>() }

    val startAirPoint: PoiInfo? get() = startAirPoi.value

    fun updateStartAirPoi(poiInfo: PoiInfo) {
        startAirPoi.value = poiInfo
    }

    /**
     * 坐标转地址, titled by the nearest POI
     */
    fun queryLocationInfo(point: LatLonPoint): LiveData<PoiInfo> = liveData(Dispatchers.IO) {
        try {
            emit(repository.queryLocationInfo(PassengerApp.instance, point).toPoiInfo(point))
        } catch (e: AMapException) {
            // On a lookup failure nothing is emitted, so observers of this LiveData get no value
            // at all.
            e.printStackTrace()
        }
    }

    /**
     * 坐标附近的第一个POI
     */
    fun queryPoiSearch(point: LatLonPoint): LiveData<PoiInfo?> = liveData(Dispatchers.IO) {
        try {
            // Emits null when the search finds no POI.
            emit(repository.queryPoiSearch(PassengerApp.instance, point).pois.firstOrNull()?.toPoiInfo())
        } catch (e: AMapException) {
            e.printStackTrace()
        }
    }

    val cityPoiData by lazy { MutableLiveData<PoiResult>() }

    /**
     * 城市内关键字/类型搜索, 给出 point 时只搜其周边
     */
    fun queryCityPoiInfo(cityCode: String, keyword: String, types: String, cityLimit: Boolean, point: LatLonPoint?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val query = PoiSearch.Query(keyword, types, cityCode)
                query.cityLimit = cityLimit
                val search = PoiSearch(PassengerApp.instance, query)
                // Without a point the search covers the city, or a wider area when cityLimit is
                // false. With a point it covers a 2000 m circle around that point.
                if (point != null) search.bound = PoiSearch.SearchBound(point, 2000)
                // postValue because this runs on an IO thread; a failure posts nothing.
                cityPoiData.postValue(search.searchPOI())
            } catch (e: AMapException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An empty city falls back to the province: city "" with province "P" gives PoiInfo city "P".
     * The title is the first POI's title, or the formatted address when there are no POIs.
     */
    private fun RegeocodeAddress.toPoiInfo(point: LatLonPoint) = PoiInfo(
        province, if (city.isNullOrEmpty()) province else city, district, pois.firstOrNull()?.title ?: formatAddress,
        formatAddress, point, cityCode, adCode, district
    )

    private fun PoiItem.toPoiInfo() =
        PoiInfo(provinceName, cityName, adName, title, snippet, latLonPoint, cityCode, adCode, adName)
}
