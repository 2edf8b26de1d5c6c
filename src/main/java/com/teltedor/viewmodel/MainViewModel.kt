/*
 * Backs the home screen: city menu, coupons, adverts, hitch order detail, pay channels, unfinished
 * orders, trip history, preset avatars and profile edits, each a service call passed to request.
 * Most results arrive as ResultState in lazy LiveData holders. payChannel and updateShowType use
 * request's success and error callbacks instead. updateUser also rewrites the cached profile in
 * Caches before it reports success.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.AdvertList
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.CouponListInfo
import com.teltedor.model.HeadImgInfo
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.utils.Caches

class MainViewModel : BaseViewModel() {

    /**
     * 城市开通的业务
     */
    fun appMenu(adCode: String? = null) {
        request({ APP_SERVICE.appMenu(adCode) }, appMenuInfo)
    }

    val appMenuInfo by lazy { MutableLiveData<ResultState<List<AppMenuInfo>>>() }

    /**
     * 优惠券: "0" 未弹出过的新券
     */
    fun getUserCoupons(type: String) {
        request({ APP_SERVICE.getUserCoupons(type) }, getUserCouponsInfo)
    }

    val getUserCouponsInfo by lazy { MutableLiveData<ResultState<List<CouponListInfo>>>() }

    /**
     * 新券已弹出
     */
    fun updateShowType() {
        // Both callbacks are empty: the call only informs the server, and neither success nor
        // failure reaches the screen.
        request({ APP_SERVICE.updateShowType() }, {}, {})
    }

    /**
     * 广告
     */
    fun getAdvertList(adCode: String?) {
        request({ APP_SERVICE.getAdvertList(adCode) }, getAdvertListInfo)
    }

    val getAdvertListInfo by lazy { MutableLiveData<ResultState<List<AdvertList>>>() }

    fun hitchOrderDetail(orderId: String?) {
        request({ APP_SERVICE.hitchOrderDetail(orderId) }, hitchOrderDetailInfo)
    }

    val hitchOrderDetailInfo by lazy { MutableLiveData<ResultState<OrderInfoWrap>>() }

    /**
     * 支付渠道, kept for the payment dialog
     */
    fun payChannel() {
        // Only the plain list is kept, without ResultState. On error nothing is posted, so the
        // LiveData keeps its last list or stays without a value.
        request({ APP_SERVICE.payChannel() }, { payChannelInfo.postValue(it) }, {})
    }

    val payChannelInfo by lazy { MutableLiveData<List<String>>() }

    /**
     * 是否有未完成订单
     */
    fun userUnfinishOrder() {
        request({ APP_SERVICE.userUnfinishOrder() }, userUnfinishOrderInfo)
    }

    val userUnfinishOrderInfo by lazy { MutableLiveData<ResultState<Boolean?>>() }

    /**
     * 行程记录; each page also reloads the unfinished orders
     */
    fun orderList(page: Int) {
        // The two requests run independently, so their answers may land in either order, and one
        // can fail while the other succeeds.
        request({ APP_SERVICE.orderList(page) }, orderListInfo)
        request({ APP_SERVICE.unFinishOrderList() }, expressUnFinishOrder)
    }

    val orderListInfo by lazy { MutableLiveData<ResultState<List<OrderInfo>>>() }

    val expressUnFinishOrder by lazy { MutableLiveData<ResultState<List<OrderInfo>>>() }

    /**
     * 预设头像
     */
    fun tenantHeadImg() {
        request({ APP_SERVICE.tenantHeadImg() }, tenantHeadImgInfo)
    }

    val tenantHeadImgInfo by lazy { MutableLiveData<ResultState<MutableList<HeadImgInfo>>>() }

    /**
     * 修改头像/性别/生日; once saved, the cached profile (which the screens read) takes the values
     */
    fun updateUser(body: UpdateUserParams) {
        request({ APP_SERVICE.updateUser(body) }, {
            // Fields left null in body keep their cached values. With body headUrl = "a.png" and
            // sex = null, the cache gets the new head image and keeps its old sex. If nothing is
            // cached yet, Caches.userInfo stays null.
            Caches.userInfo = Caches.userInfo?.run { copy(headUrl = body.headUrl ?: headUrl, sex = body.sex ?: sex, birthday = body.birthday ?: birthday) }
            // Set after the cache write, so an observer reacting to success already reads the new
            // values from Caches.
            updateUserState.value = ResultState.Success(it)
        }, { updateUserState.value = ResultState.Error(it) })
    }

    val updateUserState by lazy { MutableLiveData<ResultState<Any?>>() }
}
