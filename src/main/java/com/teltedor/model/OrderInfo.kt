package com.teltedor.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 订单 (快车/顺风车/城际/包车共用)
 * orderStatus: 100/150 待应答 200 已派单 210 待接驾 220 司机已到达 300/301 行程中 310 待支付 400 已完成 500 已取消
 * tradeStatus 0 未支付 1 已支付; payType 1 乘客支付 2 司机代付; 坐标均为 "lng,lat"
 */
@Parcelize
data class OrderInfo(
    val id: String,
    val businessId: String? = null,
    val orderStatus: Int? = null,
    val tradeStatus: Int? = null,
    val orderType: Int? = null,
    val pretype: Int? = null,
    val payType: Int? = null,
    val scoreFlag: Boolean? = null,
    val routeId: String? = null,
    val sysName: String? = null,
    val startPretime: Long = 0,
    val endPretime: Long? = null,
    val createTime: Long? = null,
    val startCity: String? = null,
    val endCity: String? = null,
    val startArea: String? = null,
    val endArea: String? = null,
    val startCityName: String? = null,
    val endCityName: String? = null,
    val startLocation: String? = null,
    val endLocation: String? = null,
    val startPoint: String? = null,
    val endPoint: String? = null,
    val driverId: String? = null,
    val driverName: String? = null,
    val driverPhone: String? = null,
    val headUrl: String? = null,
    val driverLevel: String? = null,
    val vehicleColor: String? = null,
    val brand: String? = null,
    val series: String? = null,
    val totalFee: String? = null,
    val thankFee: String? = null,
    val deductFee: Double? = null,
    val discountFee: Double? = null,
    val orderFee: Double? = null,
    val passengerNum: Int? = null,
    val remark: String? = null,
    val collectionStatus: Int? = null,
    val percentage: Int? = null,
    val startLocationMileage: Double? = null,
    val endLocationMileage: Double? = null,
    val driverOrderId: String? = null,
    val inviteStatus: String? = null,
    val userStartPoint: String? = null,
    val userEndPoint: String? = null,
    val orderRemark: String? = null,
    val rejectReason: String? = null,
    val carTypes: List<ExpressCarInfo>? = null
) : Parcelable
