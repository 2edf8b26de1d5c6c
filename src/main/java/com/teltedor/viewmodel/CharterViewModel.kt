/*
 * Charter data requests: each method hands an APP_SERVICE call and its target LiveData to request,
 * and screens observe the lazily created field.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterCityInfo
import com.teltedor.model.CharterHomeList
import com.teltedor.model.CharterOrderInfo
import com.teltedor.network.APP_SERVICE

/**
 * One LiveData per endpoint, so results of different requests never overwrite each other.
 */
class CharterViewModel : BaseViewModel() {

    /**
     * 包车车型
     */
    fun charterCarTypeList() {
        request({ APP_SERVICE.charterCarTypeList() }, charterCarTypeList)
    }

    val charterCarTypeList by lazy { MutableLiveData<ResultState<List<CharterCarTypeInfo>>>() }

    val charterCityList by lazy { MutableLiveData<ResultState<List<CharterCityInfo>>>() }

    /**
     * 包车司机列表
     */
    fun charterProductList(carTypeId: String, cityCode: String?, sort: String) {
        // sort is "0", "1" or "2" as set by the sort picker; cityCode may be null.
        request({ APP_SERVICE.charterProductList(carTypeId, cityCode, sort) }, charterProductListInfo)
    }

    val charterProductListInfo by lazy { MutableLiveData<ResultState<List<CharterHomeList>>>() }

    /**
     * 未完成的包车订单
     */
    fun charterUnFinishOrder() {
        request({ APP_SERVICE.charterUnFinishOrder() }, charterUnFinishOrder)
    }

    /**
     * The value type is nullable, since there may be no unfinished charter order.
     */
    val charterUnFinishOrder by lazy { MutableLiveData<ResultState<CharterOrderInfo?>>() }
}
