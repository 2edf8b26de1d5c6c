package com.teltedor.network

import com.teltedor.model.AdvertList
import com.teltedor.model.AirPortInfo
import com.teltedor.model.AppMenuInfo
import com.teltedor.model.BargainInfo
import com.teltedor.model.CancelReason
import com.teltedor.model.CarTypeInfo
import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterHomeList
import com.teltedor.model.CharterOrderInfo
import com.teltedor.model.CollectionOrder
import com.teltedor.model.CouponListInfo
import com.teltedor.model.DriverPointInfo
import com.teltedor.model.EstimatedPrice
import com.teltedor.model.ExpressCarInfo
import com.teltedor.model.FaceToFaceInfo
import com.teltedor.model.FeedbackInfo
import com.teltedor.model.FenceInfo
import com.teltedor.model.HeadImgInfo
import com.teltedor.model.InterCityCityInfo
import com.teltedor.model.IntercityConfigInfo
import com.teltedor.model.IntercityHotRouteInfo
import com.teltedor.model.InvitationPageData
import com.teltedor.model.InviteListInfo
import com.teltedor.model.InvoiceHistoryInfo
import com.teltedor.model.InvoiceInfo
import com.teltedor.model.NearDriverInfo
import com.teltedor.model.OrderCancel
import com.teltedor.model.OrderInfo
import com.teltedor.model.OrderInfoWrap
import com.teltedor.model.OrderState
import com.teltedor.model.ProblemType
import com.teltedor.model.PublicSetting
import com.teltedor.model.RewardOrderList
import com.teltedor.model.RewardRecord
import com.teltedor.model.RewardUserListInfo
import com.teltedor.model.SafeCenterInfo
import com.teltedor.model.ShareInfo
import com.teltedor.model.StarInfo
import com.teltedor.model.TbOrderInvite
import com.teltedor.model.UserInfo
import com.teltedor.model.UserRule
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.AddOrderCarTypeParams
import com.teltedor.model.params.AliPayInfo
import com.teltedor.model.params.ExpressCreateOrderParams
import com.teltedor.model.params.FeedbackParams
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.model.params.IntercityGoodsCreateOrderParams
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import com.teltedor.model.params.InvoiceParams
import com.teltedor.model.params.OrderScoreParams
import com.teltedor.model.params.OrderTravelParams
import com.teltedor.model.params.UpdateUserParams

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 业务接口. With AuthService.kt (the login calls, auth base URL) the one list of the app's server
 * paths: the server replacement serves exactly these. Points are "lng,lat"; adCode/cityCode are
 * AMap codes; every call carries the Authorization token.
 */
interface AppService {

    // Token: new access + refresh pair for a refresh token; code 403 when the refresh token is unknown.
    @POST("app/refreshToken")
    fun refreshToken(@Query("refreshToken") refreshToken: String): Call<ApiResponse<Token>>

    // User: profile of the token's user; update sets only the non-null fields.
    @GET("app/user/info")
    suspend fun userInfo(): ApiResponse<UserInfo>

    @POST("app/user/update")
    suspend fun updateUser(@Body body: UpdateUserParams): ApiResponse<Any?>

    @GET("app/user/headImg")
    suspend fun tenantHeadImg(): ApiResponse<MutableList<HeadImgInfo>>

    // eType / realAuthType 1 = emergency contact / real name not yet set.
    @GET("app/user/securityCenter")
    suspend fun securityCenter(): ApiResponse<SafeCenterInfo>

    @POST("app/user/logoff")
    suspend fun userLogoff(): ApiResponse<Any?>

    // Home: business tabs opened in the city (empty = none), adverts, unfinished-order flag.
    @GET("app/menu")
    suspend fun appMenu(@Query("adCode") adCode: String?): ApiResponse<List<AppMenuInfo>>

    @GET("app/advert/list")
    suspend fun getAdvertList(@Query("adCode") adCode: String?): ApiResponse<List<AdvertList>>

    @GET("app/order/userUnfinish")
    suspend fun userUnfinishOrder(): ApiResponse<Boolean?>

    @GET("app/pay/channel")
    suspend fun payChannel(): ApiResponse<List<String>>

    // Coupons: type "0" = new coupons not yet shown in the popup, none = all; showType marks them shown.
    @GET("app/coupon/list")
    suspend fun getUserCoupons(@Query("type") type: String? = null): ApiResponse<List<CouponListInfo>>

    @POST("app/coupon/showType")
    suspend fun updateShowType(): ApiResponse<Any?>

    // Orders of every business: history (newest first, pages of size), unfinished ones, driver track.
    @GET("app/order/list")
    suspend fun orderList(@Query("page") page: Int, @Query("size") size: Int = 10): ApiResponse<List<OrderInfo>>

    @GET("app/order/unFinishList")
    suspend fun unFinishOrderList(): ApiResponse<List<OrderInfo>>

    @GET("app/order/driverPoint")
    suspend fun driverPoint(@Query("orderId") id: String?): ApiResponse<List<DriverPointInfo>>

    // Number to dial for the order's driver (empty: the caller dials driverPhone).
    @GET("app/order/call")
    suspend fun orderCall(@Query("orderId") orderId: String?, @Query("toNumber") toNumber: String?): ApiResponse<String>

    @GET("app/order/cancelReasons")
    suspend fun cancelReasons(@Query("businessId") businessId: String?): ApiResponse<List<CancelReason>>

    @POST("app/order/cancel")
    suspend fun cancelOrder(@Query("businessId") businessId: String?, @Body body: OrderTravelParams): ApiResponse<Any?>

    // Rates the driver of a finished order of any business (sets orderScore, scoreFlag).
    @POST("app/order/score")
    suspend fun orderScore(@Body body: OrderScoreParams): ApiResponse<Any?>

    // Customer-service phone (of the route when given).
    @GET("app/serviceTelPhone")
    suspend fun serviceTelPhone(@Query("routeId") routeId: String? = null): ApiResponse<String>

    // 110 alarm record at the current place.
    @POST("app/alarm")
    suspend fun insertAlarmRecord(
        @Query("orderId") orderId: String?,
        @Query("address") address: String?,
        @Query("point") point: String?
    ): ApiResponse<Any?>

    // Online cars near the point.
    @GET("app/driver/nearby")
    suspend fun nearbyDrivers(@Query("adCode") adCode: String?, @Query("point") point: String): ApiResponse<List<NearDriverInfo>>

    // Express: failure when the point is outside the operating area.
    @GET("app/express/isOperateScope")
    suspend fun isOperateScope(@Query("adCode") adCode: String?, @Query("point") point: String?): ApiResponse<Any?>

    @GET("app/express/airportList")
    suspend fun airPortList(): ApiResponse<List<AirPortInfo>>

    // Price per car type with the driving route (orderPoint), distance (km) and duration (min).
    @GET("app/express/futurePrices")
    suspend fun futurePrices(
        @Query("channel") channel: Int?,
        @Query("cityCode") cityCode: String?,
        @Query("startPoint") startPoint: String?,
        @Query("endPoint") endPoint: String?,
        @Query("realTime") realTime: Int?,
        @Query("timeMillis") timeMillis: Long?
    ): ApiResponse<List<ExpressCarInfo>>

    // Creates the order; data = orderId.
    @POST("app/express/createOrder")
    suspend fun expressCreateOrder(@Body body: ExpressCreateOrderParams): ApiResponse<String>

    @GET("app/express/orderDetail")
    suspend fun expressOrderDetail(@Query("orderId") orderId: String?): ApiResponse<OrderInfoWrap>

    @POST("app/express/addOrderCarType")
    suspend fun expressAddOrderCarType(@Body body: List<AddOrderCarTypeParams>): ApiResponse<Any?>

    // Hitch: failure when hitch is not opened in the city.
    @GET("app/hitch/isOperate")
    suspend fun hitchIsOperate(@Query("adCode") adCode: String): ApiResponse<Any?>

    @GET("app/hitch/price")
    suspend fun selectHitchedPrice(
        @Query("endCity") endCity: String?,
        @Query("endPoint") endPoint: String?,
        @Query("passengerNum") passengerNum: Int,
        @Query("startCity") startCity: String?,
        @Query("startPoint") startPoint: String?,
        @Query("type") type: String?
    ): ApiResponse<EstimatedPrice>

    @GET("app/hitch/remarks")
    suspend fun hitchOrderRemark(): ApiResponse<List<Remarks>>

    // Publishes the trip; data = orderId.
    @POST("app/hitch/createOrder")
    suspend fun hitchCreateOrder(@Body body: HitchCreateOrderParams): ApiResponse<String>

    @GET("app/hitch/orderDetail")
    suspend fun hitchOrderDetail(@Query("orderId") orderId: String?): ApiResponse<OrderInfoWrap>

    @GET("app/hitch/unFinishOrder")
    suspend fun hitchUnfinishOrder(): ApiResponse<OrderInfo?>

    @POST("app/hitch/cancelOrder")
    suspend fun hitchCancelOrder(@Body body: OrderCancel): ApiResponse<Any?>

    // Passenger confirms boarding / arrival at the given place.
    @POST("app/hitch/upCar")
    suspend fun hitchUpCar(@Body body: OrderState): ApiResponse<Any?>

    @POST("app/hitch/endTravel")
    suspend fun hitchEndTravel(@Body body: OrderState): ApiResponse<Any?>

    @POST("app/hitch/thankFee")
    suspend fun hitchAddOrderThankFee(@Query("orderId") orderId: String?, @Query("thankFee") thankFee: String): ApiResponse<Any?>

    // Published driver trips matching the order (percentage = share of route in common).
    @GET("app/hitch/driverOrderList")
    suspend fun hitchDriverOrderList(@Query("orderId") orderId: String?): ApiResponse<List<OrderInfo>>

    // The driver trip seen against my order (userStartPoint/userEndPoint = my points).
    @GET("app/hitch/inviteDriverDetail")
    suspend fun hitchInviteDriverDetail(@Query("orderId") orderId: String?, @Query("driverOrderId") driverOrderId: String?): ApiResponse<OrderInfo>

    // Invitations: inviteList = sent by me, beInviteList = received from drivers.
    @GET("app/hitch/inviteList")
    suspend fun hitchSelectInviteList(@Query("orderId") orderId: String?): ApiResponse<InviteListInfo>

    @POST("app/hitch/invite")
    suspend fun hitchInviteDriver(@Body body: TbOrderInvite): ApiResponse<Any?>

    @POST("app/hitch/acceptInvite")
    suspend fun hitchAcceptInvite(@Body body: TbOrderInvite): ApiResponse<Any?>

    @POST("app/hitch/rejectInvite")
    suspend fun hitchRejectInvite(@Body body: TbOrderInvite): ApiResponse<Any?>

    @GET("app/hitch/starList")
    suspend fun hitchStarList(): ApiResponse<List<StarInfo>>

    @GET("app/hitch/labelList")
    suspend fun hitchLabelList(): ApiResponse<List<String>>

    // Saved routes; collectionStatus 1 saves the order's route, 2 removes it.
    @GET("app/hitch/collectionList")
    suspend fun hitchCollectionOrderList(): ApiResponse<List<OrderInfo>>

    @POST("app/hitch/collection")
    suspend fun hitchCollectionOrder(@Body body: CollectionOrder): ApiResponse<Any?>

    // Bargain (friends cut the fare): state for the waiting screen, detail with history.
    @GET("app/hitch/ifBargain")
    suspend fun getIfBargain(@Query("orderId") orderId: String?): ApiResponse<BargainInfo>

    @GET("app/hitch/bargainDetails")
    suspend fun bargainDetails(@Query("orderId") orderId: String?): ApiResponse<BargainInfo>

    @POST("app/hitch/updateOrderTime")
    suspend fun updateOrderTime(@Query("orderId") orderId: String?): ApiResponse<Any?>

    // WeChat share contents.
    @GET("app/hitch/shareOrder")
    suspend fun hitchShareOrder(@Query("orderId") orderId: String): ApiResponse<ShareInfo>

    @GET("app/hitch/secureShareOrder")
    suspend fun hitchSecureShareOrder(@Query("orderId") orderId: String): ApiResponse<ShareInfo>

    @GET("app/hitch/shareSeekDriver")
    suspend fun shareOrderSeekDriver(@Query("orderId") orderId: String?): ApiResponse<ShareInfo>

    @GET("app/user/sharing")
    suspend fun getUserSharing(): ApiResponse<ShareInfo>

    @GET("app/user/invitation")
    suspend fun getUserInvitation(@Query("adCode") adCode: String): ApiResponse<List<RewardRecord>>

    // Intercity: route config between two fences (id = routeId), prices per car type.
    @GET("app/intercity/routeConfig")
    suspend fun intercityPersonRouteConfig(@Query("startFenceId") startFenceId: String?, @Query("endFenceId") endFenceId: String?): ApiResponse<IntercityConfigInfo>

    @GET("app/intercity/futurePrices")
    suspend fun intercityFuturePrices(
        @Query("startPoint") startPoint: String?,
        @Query("endPoint") endPoint: String?,
        @Query("routeId") routeId: Int?,
        @Query("seatNum") seatNum: Int?
    ): ApiResponse<List<CarTypeInfo>>

    @GET("app/intercity/goodsFuturePrices")
    suspend fun intercityGoodsFuturePrices(
        @Query("startPoint") startPoint: String?,
        @Query("endPoint") endPoint: String?,
        @Query("routeId") routeId: Int?
    ): ApiResponse<List<CarTypeInfo>>

    @GET("app/intercity/personRemarks")
    suspend fun intercityPersonRemarks(): ApiResponse<List<Remarks>>

    @GET("app/intercity/goodsType")
    suspend fun intercityGoodsType(): ApiResponse<ArrayList<Remarks>>

    @GET("app/intercity/goodsRemarks")
    suspend fun intercityGoodsRemarks(): ApiResponse<List<Remarks>>

    // Create; data = orderId.
    @POST("app/intercity/personOrder")
    suspend fun intercityPersonCreateOrder(@Body body: IntercityPersonCreateOrderParams): ApiResponse<String>

    @POST("app/intercity/goodsOrder")
    suspend fun intercityGoodsCreateOrder(@Body body: IntercityGoodsCreateOrderParams): ApiResponse<String>

    @GET("app/intercity/orderDetail")
    suspend fun intercityOrderDetail(@Query("orderId") orderId: String?): ApiResponse<OrderInfoWrap>

    @GET("app/intercity/unFinishOrder")
    suspend fun intercityUnOrder(): ApiResponse<OrderInfo>

    // Fence of the city containing the point; failure = not operating there.
    @GET("app/intercity/pointInFences")
    suspend fun intercityPointInFences(@Query("startCityCode") startCityCode: String?, @Query("point") point: String?): ApiResponse<FenceInfo>

    @GET("app/intercity/hotRoutes")
    suspend fun intercityHotRoutes(@Query("startCityCode") startCityCode: String?, @Query("startFenceId") startFenceId: String?): ApiResponse<IntercityHotRouteInfo>

    // Without startCity: all start fences by city; with it: the end fences reachable from fenceId.
    @GET("app/intercity/fenceList")
    suspend fun intercityFenceList(
        @Query("startCity") startCity: String? = null,
        @Query("fenceId") fenceId: String? = null
    ): ApiResponse<ArrayList<InterCityCityInfo>>

    // Charter.
    @GET("app/charter/carTypeList")
    suspend fun charterCarTypeList(): ApiResponse<List<CharterCarTypeInfo>>

    @GET("app/charter/productList")
    suspend fun charterProductList(
        @Query("carTypeId") carTypeId: String,
        @Query("cityCode") cityCode: String?,
        @Query("sort") sort: String
    ): ApiResponse<List<CharterHomeList>>

    @GET("app/charter/unFinishOrder")
    suspend fun charterUnFinishOrder(): ApiResponse<CharterOrderInfo?>

    // Help: complaint categories (type "1" trip, "2" general), submit, my complaints, one complaint.
    @GET("app/workOrder/typeList")
    suspend fun workOrderTypeList(@Query("type") type: String): ApiResponse<List<ProblemType>>

    @POST("app/workOrder/add")
    suspend fun feedback(@Body body: FeedbackParams): ApiResponse<Any?>

    @GET("app/workOrder/list")
    suspend fun feedbackProgress(): ApiResponse<List<FeedbackInfo>>

    @GET("app/workOrder/info")
    suspend fun feedbackInfo(@Query("id") id: String?): ApiResponse<FeedbackInfo>

    // Invoice: paid orders not yet invoiced, last invoice header, apply, history, orders of an invoice.
    @GET("app/invoice/orderList")
    suspend fun invoiceOrderList(): ApiResponse<List<InvoiceInfo>>

    @GET("app/invoice/userInvoice")
    suspend fun getUserInvoice(): ApiResponse<InvoiceInfo?>

    @POST("app/invoice/apply")
    suspend fun invoice(@Body body: InvoiceParams): ApiResponse<Any?>

    @GET("app/invoice/history")
    suspend fun invoiceHistory(): ApiResponse<List<InvoiceHistoryInfo>>

    @GET("app/invoice/orders")
    suspend fun invoiceOrderByIdList(@Query("id") id: Int?): ApiResponse<List<InvoiceInfo>>

    // Welfare: invited friends, reward records, balances, withdraw limits, withdrawal to Alipay.
    @GET("app/invitation/myFriend")
    suspend fun invitationMyFriend(): ApiResponse<List<RewardUserListInfo>>

    @GET("app/invitation/record")
    suspend fun invitationSelectRecord(): ApiResponse<List<RewardRecord>>

    @GET("app/invitation/pageData")
    suspend fun invitationPageData(): ApiResponse<InvitationPageData>

    @GET("app/publicSetting")
    suspend fun getPublicSetting(): ApiResponse<PublicSetting>

    @POST("app/invitation/withdraw")
    suspend fun withdrawToAlipay(@Body body: AliPayInfo): ApiResponse<Any?>

    @GET("app/invitation/faceToFace")
    suspend fun faceToFace(): ApiResponse<FaceToFaceInfo>

    @GET("app/invitation/weChatShare")
    suspend fun invitationWeChatShare(): ApiResponse<ShareInfo>

    // Invite rule text.
    @GET("app/invitation/userRule")
    suspend fun getUserRule(): ApiResponse<String>

    @GET("app/invitation/ruleDescribe")
    suspend fun getRuleDescribe(): ApiResponse<List<UserRule>>

    // Order sharing (全民分享): cities, shareable passenger/driver orders, rewarded records.
    @GET("app/share/cityList")
    suspend fun activeShareCityList(): ApiResponse<List<AirPortInfo>>

    @GET("app/share/userOrderList")
    suspend fun shareUserOrderList(@Query("cityId") cityId: String?): ApiResponse<MutableList<RewardOrderList>>

    @GET("app/share/driverOrderList")
    suspend fun shareDriverOrderList(@Query("cityId") cityId: String?): ApiResponse<MutableList<RewardOrderList>>

    @GET("app/share/userOrder")
    suspend fun shareUserOrder(@Query("orderId") orderId: String?): ApiResponse<ShareInfo>

    @GET("app/share/driverOrder")
    suspend fun shareDriverOrder(@Query("orderId") orderId: String?): ApiResponse<ShareInfo>

    @GET("app/share/record")
    suspend fun shareRecord(): ApiResponse<MutableList<RewardOrderList?>>
}
