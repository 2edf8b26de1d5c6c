/*
 * Binds each OrderListInfo to one hitch order row showing the route, driver, seats, fee,
 * route-match percentage, discount and time. toMutableList copies the list, so later changes to
 * the caller's list do not reach the adapter. The layout parameter lets a subclass reuse this
 * binding with another layout that carries the same view ids.
 */
package com.teltedor.ui.adapter

import android.graphics.Color
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.ext.convert2PopularDate
import com.teltedor.model.OrderListInfo

import java.util.Date

open class HitchInvitationRecordAdapter(list: List<OrderListInfo>?, layout: Int = R.layout.item_hitch_wait_answer) : BaseQuickAdapter<OrderListInfo, BaseViewHolder>(layout, list?.toMutableList()) {

    init {
        // Taps on ll_item are routed to the adapter's child click listener.
        addChildClickViewIds(R.id.ll_item)
    }

    override fun convert(holder: BaseViewHolder, item: OrderListInfo) {
        holder.setText(R.id.tv_start, "${item.startCityName}·${item.startLocation}")
        holder.setText(R.id.tv_end, "${item.endCityName}·${item.endLocation}")
        holder.getView<ImageView>(R.id.iv_img).load(item.headUrl, true)
        holder.setText(R.id.tv_name, item.driverName)
        holder.setText(R.id.tv_level, item.driverLevel)
        holder.setText(R.id.tv_num, "剩余${item.remainingSeats}座")
        holder.setText(R.id.tv_price, "￥${"%.2f".format(item.orderFee?.toDouble())}")
        holder.setText(R.id.tv_percentage, "顺路${item.percentage}%")
        // Only values strictly above 50 get orange: 51 is orange, 50 is grey.
        if (item.percentage > 50) {
            holder.setTextColor(R.id.tv_percentage, Color.parseColor("#FF9E39"))
        } else {
            holder.setTextColor(R.id.tv_percentage, Color.parseColor("#999999"))
        }
        holder.setText(R.id.tv_car, "${item.vehicleColor}·${item.brand}${item.series}")

        // A null discount hides the label; any non-null value is shown, zero included.
        if (item.discountFee == null) {
            holder.setVisible(R.id.tv_discountFee, false)
        } else {
            holder.setVisible(R.id.tv_discountFee, true)
            holder.setText(R.id.tv_discountFee, "已优惠${"%.2f".format(item.discountFee!!.toDouble())}元")
        }

        val date = Date(item.endPretime?.toLong() ?: 0)
        // The word from convert2PopularDate is followed by %tR, the 24-hour time, e.g. 14:05.
        val str = String.format("${date.convert2PopularDate()}%tR", date)
        holder.setText(R.id.tv_time, str)
    }
}
