package com.teltedor.model

/**
 * 城市已开通的业务 (businessId 与 Business 常量比较)
 */
data class AppMenuInfo(val businessId: String?, val businessName: String?)
