package com.teltedor.model

/**
 * 城际车型价格: 拼车 carpoolFee / 包车 allFee / 物品 smallGoodsFee、bigGoodsFee, deduct* 为抵扣后价格
 */
data class CarTypeInfo(
    val carTypeId: Int?,
    val carTypeName: String?,
    val carImg: String?,
    val allFee: String?,
    val carpoolFee: String?,
    val deductAllFee: Double?,
    val deductCarpoolFee: Double?,
    val smallGoodsFee: String?,
    val bigGoodsFee: String?,
    val deductSmallGoodsFee: Double?,
    val deductBigGoodsFee: Double?,
    var isChecked: Boolean = false
)
