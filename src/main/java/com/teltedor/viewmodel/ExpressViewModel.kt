/*
 * Express ride requests: each method passes an APP_SERVICE call and the LiveData that receives its
 * ResultState to request. Fields are created on first access and keep their last value, so an
 * observer attached later still receives the latest result, and a repeated call delivers a new
 * state to the same field.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.AirPortInfo
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.params.AddOrderCarTypeParams
import com.teltedor.model.params.ExpressCreateOrderParams
import com.teltedor.network.APP_SERVICE

class ExpressViewModel : BaseViewModel() {

    /**
     * 是否在运营范围内
     */
    fun isOperateScope(adCode: String?, point: String?) {
        // adCode and point may be null and are forwarded as given; only success or failure
        // matters, since the body is typed Any?.
        request({ APP_SERVICE.isOperateScope(adCode, point) }, isOperateScopeState)
    }

    val isOperateScopeState by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 机场列表
     */
    fun airPortList() {
        request({ APP_SERVICE.airPortList() }, airPortListInfo)
    }

    val airPortListInfo by lazy { MutableLiveData<ResultState<List<AirPortInfo>>>() }

    /**
     * 各车型预估价及路线
     */
    fun futurePrices(
        channel: Int?,
        cityCode: String?,
        startPoint: String?,
        endPoint: String?,
        realTime: Int?,
        timeMillis: Long?
    ) {
        // All six arguments are nullable and passed through unchanged; the result lists one
        // estimate per car type.
        request({ APP_SERVICE.futurePrices(channel, cityCode, startPoint, endPoint, realTime, timeMillis) }, expressFuturePricesInfo)
    }

    val expressFuturePricesInfo by lazy { MutableLiveData<ResultState<List<ExpressCarInfo>>>() }

    /**
     * 快车下单
     */
    fun expressCreateOrder(body: ExpressCreateOrderParams) {
        request({ APP_SERVICE.expressCreateOrder(body) }, expressCreateOrderInfo)
    }

    val expressCreateOrderInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 快车订单详情
     */
    fun expressOrderDetail(orderId: String?) {
        request({ APP_SERVICE.expressOrderDetail(orderId) }, expressOrderInfo)
    }

    val expressOrderInfo by lazy { MutableLiveData<ResultState<OrderInfoWrap>>() }

    /**
     * 订单呼叫
     */
    fun orderCall(orderId: String?, toNumber: String?) {
        // Hits the same orderCall endpoint as HitchViewModel, but results land in this class's own
        // field.
        request({ APP_SERVICE.orderCall(orderId, toNumber) }, orderCallInfo)
    }

    val orderCallInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 追加车型
     */
    fun expressAddOrderCarType(list: List<AddOrderCarTypeParams>) {
        // Takes the whole list of added car types in one request.
        request({ APP_SERVICE.expressAddOrderCarType(list) }, addOrderCarTypeState)
    }

    val addOrderCarTypeState by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 未完成订单
     */
    fun expressUnFinishOrder() {
        // Fills expressUnFinishOrder from unFinishOrderList, so the result is a list of orders
        // rather than one.
        request({ APP_SERVICE.unFinishOrderList() }, expressUnFinishOrder)
    }

    val expressUnFinishOrder by lazy { MutableLiveData<ResultState<List<OrderInfo>>>() }
}
