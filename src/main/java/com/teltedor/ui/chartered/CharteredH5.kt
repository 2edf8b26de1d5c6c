package com.teltedor.ui.chartered

import com.teltedor.network.HttpConfig

/**
 * 包车 H5 pages. The %s slots are filled by position, in the query order.
 */
object CharteredH5 {

    ///司机主页（更多商品）
    const val charteredMore = HttpConfig.BASE_H5_URL + "chartered/driver?driverId=%s&accessToken=%s&userType=2&tenantId=3"

    ///城市选择
    const val charteredCity = HttpConfig.BASE_H5_URL + "chartered/city?cityName=%s&userType=2&tenantId=3"

    ///未完成订单
    const val charteredUnFinish = HttpConfig.BASE_H5_URL + "chartered/order?productId=%s&driverId=%s&orderId=%s&accessToken=%s&userType=2&tenantId=3"
}
