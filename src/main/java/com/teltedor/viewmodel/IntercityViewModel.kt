/*
 * Wraps the intercity carpool and goods-delivery endpoints of APP_SERVICE for the UI, exposing
 * each result as LiveData that the screen observes. Most calls hand a ResultState LiveData to
 * request, while config, remark and goods-type calls post only the success value through a
 * callback. The fetched route config is the shared state behind the operation-hour, interval, seat
 * and route-id getters, so intercityPersonRouteConfig must finish before they return anything but
 * their defaults. Person and goods calls share the car-list and create-order LiveData, so one
 * observer sees whichever request was made last.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.ext.resultData
import com.teltedor.model.CarTypeInfo
import com.teltedor.model.DriverPointInfo
import com.teltedor.model.FenceInfo
import com.teltedor.model.InterCityCityInfo
import com.teltedor.model.IntercityConfigInfo
import com.teltedor.model.IntercityHotRouteInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.IntercityGoodsCreateOrderParams
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import com.teltedor.network.APP_SERVICE

class IntercityViewModel : BaseViewModel() {

    /**
     * Filled only by intercityPersonRouteConfig; the getters below read its current value on each
     * access rather than caching it.
     */
    val intercityRouteConfigInfo by lazy { MutableLiveData<IntercityConfigInfo>() }

    val countDown by lazy { MutableLiveData<Int>() }

    /**
     * 订单呼叫
     */
    fun orderCall(orderId: String?, toNumber: String?) {
        // The result is delivered through orderCallInfo, declared below.
        request({ APP_SERVICE.orderCall(orderId, toNumber) }, orderCallInfo)
    }

    val orderCallInfo by lazy { MutableLiveData<ResultState<String>>() }


    val startOperationTime: Int get() {
        // Takes the hour from the first two characters of the start time, so "07:30" gives 7; with
        // no config or no start time it falls back to 9.
        return intercityRouteConfigInfo.value?.carpoolOperationStartTime?.substring(0, 2)
            ?.toInt() ?: 9
    }

    val endOperationTime: Int get() {
        // Same hour parsing as the start time, e.g. "21:00" gives 21, defaulting to 20.
        return intercityRouteConfigInfo.value?.carpoolOperationEndTime?.substring(0, 2)?.toInt()
            ?: 20
    }

    val interval: Int get() {
        // Only values that divide 30 evenly are kept: 10 gives 10, while 20 (30 % 20 = 10) or 60
        // (30 % 60 = 30) leave the 30-minute default.
        val interval = intercityRouteConfigInfo.value?.sendAfterMin ?: 30
        var time = 30//默认30间隔
        if (30 % interval == 0) {
            time = interval
        }
        return if (time > 30) 30 else time
    }

    val maxSeatNum: Int get() {
        // Falls back to 10 seats when no config has arrived yet.
        return intercityRouteConfigInfo.value?.maxSeatNum ?: 10
    }

    val routeId: Int get() {
        // 0 means no route config has been loaded.
        return intercityRouteConfigInfo.value?.id ?: 0
    }


    /**
     * 拼车配置
     */
    fun intercityPersonRouteConfig(startFenceId: String?, endFenceId: String?) {
        // Only the success value is posted; the empty error callback leaves the previous config
        // and the getters' values untouched on failure.
        request({ APP_SERVICE.intercityPersonRouteConfig(startFenceId, endFenceId) }, {
            intercityRouteConfigInfo.postValue(it)
        }, {})
    }

    /**
     * 车型列表
     */
    fun intercityFuturePrices(
        startPoint: String?,
        endPoint: String?,
        routeId: Int?,
        seatNum: Int?
    ) {
        // Shares intercityCarListInfo with the goods price request, so observers cannot tell which
        // of the two produced a given result.
        request({ APP_SERVICE.intercityFuturePrices(startPoint, endPoint, routeId, seatNum) }, intercityCarListInfo)
    }

    val intercityCarListInfo by lazy { MutableLiveData<ResultState<List<CarTypeInfo>>>() }


    /**
     * 车型列表
     */
    fun intercityGoodsFuturePrices(
        startPoint: String?,
        endPoint: String?,
        routeId: Int?
    ) {
        request({ APP_SERVICE.intercityGoodsFuturePrices(startPoint, endPoint, routeId) }, intercityCarListInfo)
    }

    /**
     * 拼车备注
     */
    fun intercityPersonRemarks() {
        // Like the other remark and type lookups, only the success value is posted, so a failure
        // sends nothing to observers.
        request({ APP_SERVICE.intercityPersonRemarks() }, { personRemarkInfo.postValue(it) })
    }

    val personRemarkInfo by lazy { MutableLiveData<List<Remarks>>() }

    /**
     * 拼车物品种类
     */
    fun intercityGoodsType() {
        request({ APP_SERVICE.intercityGoodsType() }, { goodsTypesInfo.postValue(it) })
    }

    val goodsTypesInfo by lazy { MutableLiveData<ArrayList<Remarks>>() }

    /**
     * 物品备注
     */
    fun intercityGoodsRemarks() {
        request({ APP_SERVICE.intercityGoodsRemarks() }, { goodsRemarkInfo.postValue(it) })
    }

    val goodsRemarkInfo by lazy { MutableLiveData<List<Remarks>>() }

    /**
     * 创建拼车订单
     */
    fun intercityPersonCreateOrder(body: IntercityPersonCreateOrderParams) {
        // Person and goods orders both report into intercityCreateOrderInfo.
        request({ APP_SERVICE.intercityPersonCreateOrder(body) }, intercityCreateOrderInfo)
    }

    /**
     * 创建物品订单
     */
    fun intercityGoodsCreateOrder(body: IntercityGoodsCreateOrderParams) {
        request({ APP_SERVICE.intercityGoodsCreateOrder(body) }, intercityCreateOrderInfo)
    }

    val intercityCreateOrderInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 拼车订单详情
     */
    fun intercityOrderDetail(orderId: String?) {
        request({ APP_SERVICE.intercityOrderDetail(orderId) }, intercityOrderDetailInfo)
    }

    val intercityOrderDetailInfo by lazy { MutableLiveData<ResultState<OrderInfoWrap>>() }

    /**
     * 司机实时位置 带行驶轨迹
     */
    fun driverPoint(id: String?) {
        request({ APP_SERVICE.driverPoint(id) }, intercityDriverTravelRouteInfo)
    }

    val intercityDriverTravelRouteInfo by lazy { MutableLiveData<ResultState<List<DriverPointInfo>>>() }

    /**
     * 当前上车点所在列表
     */
    fun intercityPointInFences(startCityCode: String?, point: String?) {
        request({ APP_SERVICE.intercityPointInFences(startCityCode, point) }, intercityPointInFencesState)
    }

    /**
     * Created eagerly through resultData, unlike the lazily built LiveData fields.
     */
    val intercityPointInFencesState: MutableLiveData<ResultState<FenceInfo>> =
        resultData<FenceInfo>()


    fun intercityHotRoutes(startCityCode: String?, startFenceId: String?) {
        request({ APP_SERVICE.intercityHotRoutes(startCityCode, startFenceId) }, intercityHotRoutesInfo)
    }

    val intercityHotRoutesInfo: MutableLiveData<ResultState<IntercityHotRouteInfo>> =
        resultData<IntercityHotRouteInfo>()


    /**
     * 拼车点
     */
    fun intercityFenceList(startCity: String? = null, fenceId: String? = null) {
        // A null or empty city selects the nationwide list, and fenceId is then ignored; otherwise
        // both values go to the filtered pickup-point query.
        if (startCity.isNullOrEmpty()) {
            //全国所有拼车点
            request({ APP_SERVICE.intercityFenceList() }, intercityFenceListInfo)
        } else {
            //上车点列表
            request({ APP_SERVICE.intercityFenceList(startCity, fenceId) }, intercityFenceListInfo)
        }
    }

    val intercityFenceListInfo: MutableLiveData<ResultState<ArrayList<InterCityCityInfo>>> =
        resultData<ArrayList<InterCityCityInfo>>()

    /**
     * 跨城订单-未完成订单
     */
    fun intercityUnOrder() {
        // Takes no parameters; the call itself decides which unfinished order is returned.
        request({ APP_SERVICE.intercityUnOrder() }, intercityUnFinishOrder)
    }

    val intercityUnFinishOrder by lazy { MutableLiveData<ResultState<OrderInfo>>() }
}
