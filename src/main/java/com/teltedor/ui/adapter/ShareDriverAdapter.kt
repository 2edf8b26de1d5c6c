package com.teltedor.ui.adapter

import com.teltedor.model.RewardOrderList

/**
 * 可分享的司机订单：行与乘客订单相同
 */
class ShareDriverAdapter(list: MutableList<RewardOrderList>) : ShareUserAdapter(list)
