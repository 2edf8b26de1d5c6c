/*
 * Hitch-ride requests covering the whole order life: publishing with estimated price and remarks,
 * detail, cancel, boarding and arrival, rating, inviting or being invited by drivers, bargaining,
 * thank fees, saved routes, sharing, and invitation rewards. Every method hands one APP_SERVICE
 * call to request together with the LiveData field declared after it; screens observe that field
 * and get a ResultState. Fields are created lazily on first access, so observing or calling in
 * either order refers to the same instance, and a late observer gets the last stored state.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.BargainInfo
import com.teltedor.model.CollectionOrder
import com.teltedor.model.EstimatedPrice
import com.teltedor.model.InviteListInfo
import com.teltedor.model.OrderCancel
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.OrderState
import com.teltedor.model.RewardRecord
import com.teltedor.model.ShareInfo
import com.teltedor.model.StarInfo
import com.teltedor.model.TbOrderInvite
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.model.params.OrderScoreParams
import com.teltedor.network.APP_SERVICE

class HitchViewModel : BaseViewModel() {

    /**
     * 顺风车订单详情
     */
    fun hitchOrderDetail(orderId: String?) {
        // The order id may be null and is passed through; the detail comes wrapped in
        // OrderInfoWrap.
        request({ APP_SERVICE.hitchOrderDetail(orderId) }, hitchOrderDetailInfo)
    }

    val hitchOrderDetailInfo by lazy { MutableLiveData<ResultState<OrderInfoWrap>>() }

    /**
     * 发布行程
     */
    fun hitchCreateOrder(body: HitchCreateOrderParams) {
        // The result is the String the server returns for the new order.
        request({ APP_SERVICE.hitchCreateOrder(body) }, hitchCreateOrderInfo)
    }

    val hitchCreateOrderInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 预估价
     */
    fun selectHitchedPrice(
        endCity: String?,
        endPoint: String?,
        passengerNum: Int,
        startCity: String?,
        startPoint: String?,
        type: String?
    ) {
        // Arguments keep the API's order, end city and point before start; passengerNum is the
        // only non-null value.
        request({ APP_SERVICE.selectHitchedPrice(endCity, endPoint, passengerNum, startCity, startPoint, type) }, selectHitchedPriceInfo)
    }

    val selectHitchedPriceInfo by lazy { MutableLiveData<ResultState<EstimatedPrice>>() }

    /**
     * 备注标签
     */
    fun hitchOrderRemark() {
        // Remark tags arrive as a list of Remarks.
        request({ APP_SERVICE.hitchOrderRemark() }, hitchOrderRemarkInfo)
    }

    val hitchOrderRemarkInfo by lazy { MutableLiveData<ResultState<List<Remarks>>>() }

    /**
     * 取消订单
     */
    fun hitchCancelOrder(body: OrderCancel) {
        // Cancellation, boarding and arrival each take a request body and report only success or
        // failure through Any?.
        request({ APP_SERVICE.hitchCancelOrder(body) }, hitchCancelOrderInfo)
    }

    val hitchCancelOrderInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 确认上车
     */
    fun hitchUpCar(body: OrderState) {
        request({ APP_SERVICE.hitchUpCar(body) }, hitchUpCarInfo)
    }

    val hitchUpCarInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 确认到达
     */
    fun hitchEndTravel(body: OrderState) {
        request({ APP_SERVICE.hitchEndTravel(body) }, hitchEndTravelInfo)
    }

    val hitchEndTravelInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 邀请好友
     */
    fun hitchShareOrder(orderId: String) {
        // hitchShareOrder, hitchSecureShareOrder and shareOrderSeekDriver all return ShareInfo but
        // fill separate fields, so each share screen observes its own.
        request({ APP_SERVICE.hitchShareOrder(orderId) }, hitchShareOrderInfo)
    }

    val hitchShareOrderInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    /**
     * 分享行程
     */
    fun hitchSecureShareOrder(orderId: String) {
        request({ APP_SERVICE.hitchSecureShareOrder(orderId) }, hitchSecureShareOrderInfo)
    }

    val hitchSecureShareOrderInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    /**
     * 订单呼叫
     */
    fun orderCall(orderId: String?, toNumber: String?) {
        // Same orderCall endpoint as ExpressViewModel; toNumber may be null.
        request({ APP_SERVICE.orderCall(orderId, toNumber) }, orderCallInfo)
    }

    val orderCallInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 星级说明
     */
    fun hitchStarList() {
        // Star descriptions and rating labels are fetched separately; labels are plain strings.
        request({ APP_SERVICE.hitchStarList() }, hitchStarListInfo)
    }

    val hitchStarListInfo by lazy { MutableLiveData<ResultState<List<StarInfo>>>() }

    /**
     * 评价标签
     */
    fun hitchLabelList() {
        request({ APP_SERVICE.hitchLabelList() }, hitchLabelListInfo)
    }

    val hitchLabelListInfo by lazy { MutableLiveData<ResultState<List<String>>>() }

    /**
     * 评价车主
     */
    fun hitchOrderScore(body: OrderScoreParams) {
        // Posts to the shared orderScore endpoint; the result goes to hitchOrderScoreInfo.
        request({ APP_SERVICE.orderScore(body) }, hitchOrderScoreInfo)
    }

    val hitchOrderScoreInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 顺路车主
     */
    fun hitchDriverOrderList(orderId: String?) {
        request({ APP_SERVICE.hitchDriverOrderList(orderId) }, hitchDriverOrderListInfo)
    }

    val hitchDriverOrderListInfo by lazy { MutableLiveData<ResultState<List<OrderInfo>>>() }

    /**
     * 分享找车主
     */
    fun shareOrderSeekDriver(orderId: String?) {
        // Takes a nullable id, unlike the two share methods above that require one.
        request({ APP_SERVICE.shareOrderSeekDriver(orderId) }, shareOrderSeekDriverInfo)
    }

    val shareOrderSeekDriverInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    /**
     * 添加感谢费
     */
    fun hitchAddOrderThankFee(orderId: String?, thankFee: String) {
        // The thank fee travels as a string, unparsed here.
        request({ APP_SERVICE.hitchAddOrderThankFee(orderId, thankFee) }, hitchAddOrderThankFeeInfo)
    }

    val hitchAddOrderThankFeeInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 砍价状态
     */
    fun getIfBargain(orderId: String?) {
        // getIfBargain and bargainDetails both yield BargainInfo into separate fields, so a status
        // check and a details view do not overwrite each other.
        request({ APP_SERVICE.getIfBargain(orderId) }, getIfBargainInfo)
    }

    val getIfBargainInfo by lazy { MutableLiveData<ResultState<BargainInfo>>() }

    /**
     * 砍价详情
     */
    fun bargainDetails(orderId: String?) {
        request({ APP_SERVICE.bargainDetails(orderId) }, bargainDetailsInfo)
    }

    val bargainDetailsInfo by lazy { MutableLiveData<ResultState<BargainInfo>>() }

    /**
     * 砍价倒计时结束
     */
    fun updateOrderTime(orderId: String?) {
        // The reply is typed Any?, so callers only check success.
        request({ APP_SERVICE.updateOrderTime(orderId) }, updateOrderTimeInfo)
    }

    val updateOrderTimeInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 收藏的路线
     */
    fun hitchCollectionOrderList() {
        // Saved routes come back as plain OrderInfo items.
        request({ APP_SERVICE.hitchCollectionOrderList() }, hitchCollectionOrderListInfo)
    }

    val hitchCollectionOrderListInfo by lazy { MutableLiveData<ResultState<List<OrderInfo>>>() }

    /**
     * 收藏(1) / 取消收藏(2)
     */
    fun hitchCollectionOrder(body: CollectionOrder) {
        // Results go to hitchedCollectionOrderInfo, whose name differs from the method's.
        request({ APP_SERVICE.hitchCollectionOrder(body) }, hitchedCollectionOrderInfo)
    }

    val hitchedCollectionOrderInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 城市是否开通顺风车
     */
    fun hitchIsOperate(adCode: String) {
        // adCode is not nullable here, unlike most other arguments in this class.
        request({ APP_SERVICE.hitchIsOperate(adCode) }, hitchIsOperateInfo)
    }

    val hitchIsOperateInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 未完成的顺风车订单
     */
    fun hitchUnfinishOrder() {
        request({ APP_SERVICE.hitchUnfinishOrder() }, hitchUnfinishOrderInfo)
    }

    /**
     * Nullable, since there may be no unfinished hitch order.
     */
    val hitchUnfinishOrderInfo by lazy { MutableLiveData<ResultState<OrderInfo?>>() }

    /**
     * 邀请记录
     */
    fun hitchSelectInviteList(orderId: String?) {
        // Invite records for one order arrive as a single InviteListInfo.
        request({ APP_SERVICE.hitchSelectInviteList(orderId) }, hitchSelectInviteListInfo)
    }

    val hitchSelectInviteListInfo by lazy { MutableLiveData<ResultState<InviteListInfo>>() }

    /**
     * Reject, accept and invite each send a TbOrderInvite and fill their own Any? field, so a
     * screen can tell which action finished.
     */
    fun hitchRejectInvite(body: TbOrderInvite) {
        request({ APP_SERVICE.hitchRejectInvite(body) }, hitchRejectInviteInfo)
    }

    val hitchRejectInviteInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    fun hitchAcceptInvite(body: TbOrderInvite) {
        request({ APP_SERVICE.hitchAcceptInvite(body) }, hitchAcceptInviteInfo)
    }

    val hitchAcceptInviteInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 邀请车主
     */
    fun hitchInviteDriver(body: TbOrderInvite) {
        request({ APP_SERVICE.hitchInviteDriver(body) }, hitchInviteDriverInfo)
    }

    val hitchInviteDriverInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 车主行程详情
     */
    fun hitchInviteDriverDetail(orderId: String?, driverOrderId: String?) {
        // Needs both the passenger order id and the driver's order id.
        request({ APP_SERVICE.hitchInviteDriverDetail(orderId, driverOrderId) }, hitchInviteDriverDetailInfo)
    }

    val hitchInviteDriverDetailInfo by lazy { MutableLiveData<ResultState<OrderInfo>>() }

    /**
     * 邀请好友分享
     */
    fun getUserSharing() {
        // Invitation sharing and rewards live here too; the rewards arrive as the RewardRecord
        // list type that RewardRecordSuccess shows.
        request({ APP_SERVICE.getUserSharing() }, getUserSharingInfo)
    }

    val getUserSharingInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    /**
     * 邀请奖励
     */
    fun getUserInvitation(adCode: String) {
        request({ APP_SERVICE.getUserInvitation(adCode) }, getUserInvitationInfo)
    }

    val getUserInvitationInfo by lazy { MutableLiveData<ResultState<List<RewardRecord>>>() }
}
