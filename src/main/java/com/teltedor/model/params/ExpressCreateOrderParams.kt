package com.teltedor.model.params

/**
 * Every field has a default, so an instance can be built empty and filled in later; only
 * orderSource (1) and proxy (0) start non-null.
 */
data class ExpressCreateOrderParams(

    /**
     * 车型
     */
    var carTypes: List<ExpressCarType>?=null,

    // 起点 区域
    var startCity: String? = null,
    // 起点 位置描述
    var startLocation: String? = null,
    // 起点 经纬度
    var startPoint: String? = null,
    // 终点 区域
    var endCity: String? = null,
    // 终点 位置描述
    var endLocation: String? = null,
    // 终点 经纬度
    var endPoint: String? = null,

    /**
     * 下单渠道: 1.APP 2.微信公众号 3.400热线 4.抖音
     */
    var orderSource: Int = 1,

    /**
     * 下单类型 实时单(0)或预约单(1)
     */
    var orderType: Int? = null,

    /**
     * 1:当天，2:提前一天，3:提前两天
     */
    var pretype: Int? = null,

    /**
     * 出发时间
     */
    var startPretime: Long? = null,

    /**
     * 是否代叫 0表示给自己 1表示代叫
     */
    var proxy: Int = 0,

    /**
     * 联系人
     */
    var orderContacts: OrderContacts? = null

)
