/*
 * Serves the invitation and reward pages: Alipay binding, friends, reward records, balance,
 * withdrawal limits and withdrawal, the invitation QR code and share data, rules, and order
 * sharing by city. Each public method passes one APP_SERVICE call and its lazy LiveData to
 * request, and screens observe the ResultState there. Nothing is cached or combined here. The
 * sharing calls take a city id or order id from the caller and keep no state between calls.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.AirPortInfo
import com.teltedor.model.FaceToFaceInfo
import com.teltedor.model.InvitationPageData
import com.teltedor.model.PublicSetting
import com.teltedor.model.RewardOrderList
import com.teltedor.model.RewardRecord
import com.teltedor.model.RewardUserListInfo
import com.teltedor.model.ShareInfo
import com.teltedor.model.UserRule
import com.teltedor.model.params.AliPayInfo
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.network.APP_SERVICE

class RewardViewModel : BaseViewModel() {

    /**
     * 绑定支付宝
     */
    fun updateUser(body: UpdateUserParams) {
        // Same endpoint as MainViewModel.updateUser, but here the cached profile in Caches is left
        // untouched; only the state is reported.
        request({ APP_SERVICE.updateUser(body) }, updateUserState)
    }

    val updateUserState by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 我的好友
     */
    fun invitationMyFriend() {
        request({ APP_SERVICE.invitationMyFriend() }, invitationMyFriendInfo)
    }

    /**
     * One holder per endpoint: each list below lives in its own LiveData, so loading one page
     * never replaces another page's data.
     */
    val invitationMyFriendInfo by lazy { MutableLiveData<ResultState<List<RewardUserListInfo>>>() }

    /**
     * 奖励记录
     */
    fun invitationSelectRecord() {
        request({ APP_SERVICE.invitationSelectRecord() }, invitationSelectRecordInfo)
    }

    val invitationSelectRecordInfo by lazy { MutableLiveData<ResultState<List<RewardRecord>>>() }

    /**
     * 福利页: 余额与支付宝账号
     */
    fun invitationPageData() {
        request({ APP_SERVICE.invitationPageData() }, invitationPageDataInfo)
    }

    val invitationPageDataInfo by lazy { MutableLiveData<ResultState<InvitationPageData>>() }

    /**
     * 提现限额
     */
    fun getPublicSetting() {
        request({ APP_SERVICE.getPublicSetting() }, getPublicSettingInfo)
    }

    val getPublicSettingInfo by lazy { MutableLiveData<ResultState<PublicSetting>>() }

    /**
     * 提现到支付宝
     */
    fun withdrawToAlipay(body: AliPayInfo) {
        // Nothing here blocks a second call while the first is pending. Each call starts a new
        // request into the same withdrawToAlipayState.
        request({ APP_SERVICE.withdrawToAlipay(body) }, withdrawToAlipayState)
    }

    val withdrawToAlipayState by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 面对面邀请二维码
     */
    fun faceToFace() {
        request({ APP_SERVICE.faceToFace() }, faceToFaceInfo)
    }

    val faceToFaceInfo by lazy { MutableLiveData<ResultState<FaceToFaceInfo>>() }

    /**
     * 邀请分享
     */
    fun invitationWeChatShare() {
        request({ APP_SERVICE.invitationWeChatShare() }, invitationWeChatShareInfo)
    }

    val invitationWeChatShareInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    /**
     * 邀请说明
     */
    fun getUserRule() {
        request({ APP_SERVICE.getUserRule() }, getUserRuleInfo)
    }

    /**
     * The rule text arrives as a single String, while getRuleDescribeInfo below holds a list of
     * UserRule entries.
     */
    val getUserRuleInfo by lazy { MutableLiveData<ResultState<String>>() }

    /**
     * 规则说明
     */
    fun getRuleDescribe() {
        request({ APP_SERVICE.getRuleDescribe() }, getRuleDescribeInfo)
    }

    val getRuleDescribeInfo by lazy { MutableLiveData<ResultState<List<UserRule>>>() }

    /**
     * 奖励订单记录
     */
    fun shareRecord() {
        request({ APP_SERVICE.shareRecord() }, shareRecordInfo)
    }

    /**
     * Unlike the other order lists, the items here are nullable, so observers must skip null
     * entries.
     */
    val shareRecordInfo by lazy { MutableLiveData<ResultState<MutableList<RewardOrderList?>>>() }

    /**
     * 开通分享的城市
     */
    fun activeShareCityList() {
        request({ APP_SERVICE.activeShareCityList() }, activeShareCityListInfo)
    }

    /**
     * The city list reuses the AirPortInfo model.
     */
    val activeShareCityListInfo by lazy { MutableLiveData<ResultState<List<AirPortInfo>>>() }

    /**
     * 可分享的乘客订单
     */
    fun shareUserOrderList(cityId: String?) {
        // cityId may be null and is forwarded as is; the driver variant below does the same.
        request({ APP_SERVICE.shareUserOrderList(cityId) }, shareUserOrderListInfo)
    }

    val shareUserOrderListInfo by lazy { MutableLiveData<ResultState<MutableList<RewardOrderList>>>() }

    /**
     * 可分享的司机订单
     */
    fun shareDriverOrderList(cityId: String?) {
        request({ APP_SERVICE.shareDriverOrderList(cityId) }, shareDriverOrderListInfo)
    }

    val shareDriverOrderListInfo by lazy { MutableLiveData<ResultState<MutableList<RewardOrderList>>>() }

    /**
     * Passenger and driver orders use separate endpoints and separate holders, so both share
     * answers can be held at once.
     */
    fun shareUserOrder(orderId: String?) {
        request({ APP_SERVICE.shareUserOrder(orderId) }, shareUserOrderInfo)
    }

    val shareUserOrderInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }

    fun shareDriverOrder(orderId: String?) {
        request({ APP_SERVICE.shareDriverOrder(orderId) }, shareDriverOrderInfo)
    }

    val shareDriverOrderInfo by lazy { MutableLiveData<ResultState<ShareInfo>>() }
}
