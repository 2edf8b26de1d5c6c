/*
 * Loads the user's coupon list for the wallet into getUserCoupons, a LiveData that shares its name
 * with the function; callers tell them apart by the call parentheses.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.CouponListInfo
import com.teltedor.network.APP_SERVICE

class WalletViewModel : BaseViewModel() {

    /**
     * 我的优惠券
     */
    fun getUserCoupons() {
        request({ APP_SERVICE.getUserCoupons() }, getUserCoupons)
    }

    val getUserCoupons by lazy { MutableLiveData<ResultState<List<CouponListInfo>>>() }
}
