/*
 * Binds each OrderInfo to an item_hitch_wait_answer row showing the pickup distance, route,
 * driver, seats, fee, route-match percentage, discount and time. Unlike the invitation record
 * adapter, most nullable fields get fallbacks here, and the discount label depends on the amount,
 * not just on whether one is present.
 */
package com.teltedor.ui.adapter

import android.graphics.Color
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.ext.convert2PopularDate
import com.teltedor.model.OrderInfo
import com.quabenix.map.convertHitchToKilometre

import java.util.Date

class HitchWaitDriverAdapter(list: MutableList<OrderInfo>?) : BaseQuickAdapter<OrderInfo, BaseViewHolder>(R.layout.item_hitch_wait_answer, list) {

    override fun convert(holder: BaseViewHolder, item: OrderInfo) {
        // The mileage goes through toFloat and convertHitchToKilometre; a null mileage passes null
        // on to setText.
        holder.setText(R.id.tv_distance, item.startLocationMileage?.toFloat()?.convertHitchToKilometre())
        holder.setText(R.id.tv_start, "${item.startCityName}·${item.startLocation}")
        holder.setText(R.id.tv_end, "${item.endCityName}·${item.endLocation}")
        holder.getView<ImageView>(R.id.iv_img).load(item.headUrl, true)
        holder.setText(R.id.tv_name, item.driverName)
        holder.setText(R.id.tv_level, item.driverLevel.toString())
        // The seat figure here comes from passengerNum.
        holder.setText(R.id.tv_num, "剩余${item.passengerNum}座")
        holder.setText(R.id.tv_price, "￥${"%.2f".format(item.orderFee?.toDouble())}")
        holder.setText(R.id.tv_percentage, "顺路${item.percentage}%")
        // A null percentage counts as 0 and so takes the grey color; only values above 50 are
        // orange.
        if ((item.percentage ?: 0) > 50) {
            holder.setTextColor(R.id.tv_percentage, Color.parseColor("#FF9E39"))
        } else {
            holder.setTextColor(R.id.tv_percentage, Color.parseColor("#999999"))
        }
        holder.setText(R.id.tv_car, "${item.vehicleColor}·${item.brand}${item.series}")

        // The label shows only for a positive amount, so null, 0 or a negative value hides it;
        // e.g. 3.5 shows 已优惠3.50元.
        if ((item.discountFee?.toDouble() ?: 0.0) > 0) {
            holder.setVisible(R.id.tv_discountFee, true)
            holder.setText(R.id.tv_discountFee, "已优惠${"%.2f".format(item.discountFee?.toDouble())}元")
        } else {
            holder.setVisible(R.id.tv_discountFee, false)
        }

        val date = Date(item.endPretime ?: 0)
        val str = String.format("${date.convert2PopularDate()}%tR", date)
        holder.setText(R.id.tv_time, str)
    }
}
