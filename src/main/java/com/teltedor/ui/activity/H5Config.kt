/*
 * Collects the H5 page URLs the app opens in a browser view. The templates containing %s are
 * filled positionally, for example with String.format, so their arguments must come in the order
 * the placeholders appear. Values are inserted as they are, so callers must pass them already
 * URL-safe.
 */
package com.teltedor.ui.activity

/**
 * Most entries are compile-time constants; for example, PRICE_DETAIL_H5 takes orderId, businessId
 * and accessToken in that order, while EXPRESS_FUTURE_PRICES_H5 takes fourteen values.
 */
object H5Config {

    /**
     * Unlike the constants below, this is a var that can be reassigned at runtime; it starts with
     * the same address as AGREEMENT2_H5.
     */
    var USER_H5 = "https://h5.ridehail.example/#/pages/agreement/index?userType=2&agreementType=1&tenantId=3"

    ///个人用户协议（带接单勾选）
    const val AGREEMENT_H5 =
        "https://h5.ridehail.example/#/pages/agreement/index?userType=2&agreementType=2&tenantId=3"

    ///隐私政策
    const val AGREEMENT2_H5 =
        "https://h5.ridehail.example/#/pages/agreement/index?userType=2&agreementType=1&tenantId=3"

    ///个人合同列表
    const val AGREEMENT_LIST_H5 = "https://h5.ridehail.example/#/pages/agreement/agreelist?userType=2&tenantId=3"

    ///个人 实时算价
    const val PRICE_DETAIL_H5 = "https://h5.ridehail.example/#/pages/expensedetails/expense?orderId=%s&userType=2&businessId=%s&accessToken=%s"

    //未来算价
    const val FUTURE_PRICES_H5 = "https://h5.ridehail.example/#/pages/expensedetails/estimate?fee=%s&route=%s&tenantId=3&businessId=%s&deductFee=%s&oldPrice=%s"

    ///加急算价
    const val EXPRESS_FUTURE_PRICES_H5 = "https://h5.ridehail.example/#/pages/expensedetails/estimate?fee=%s&route=%s&tenantId=3&businessId=%s&couponFee=%s&carTypeName=%s&deductFee=%s&preferentialAmount=%s&oldPrice=%s&cityCode=%s&channelType=%s&realTimeType=%s&carTypeId=%s&useCarTime=%s&accessToken=%s"

    //顺风车算价
    const val HITCH_PRICE_DETAIL_H5 =  "https://h5.ridehail.example/#/pages/expensedetails/estimate?fee=%s&businessId=%s&userType=2&orderAreaType=%s&deductFee=%s&tenantId=3&oldPrice=%s"

    //帮助说明
    const val HELP_EXPLAIN_H5 =
        "https://h5.ridehail.example/#/pages/question/index?id=%s&userType=2&tenantId=3&accessToken=%s"
}
