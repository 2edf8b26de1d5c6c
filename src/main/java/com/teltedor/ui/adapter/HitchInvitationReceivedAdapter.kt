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

/**
 * 收到的邀请: the rows of HitchInvitationRecordAdapter plus 拒绝/接受, shown while the invitation is pending.
 */
class HitchInvitationReceivedAdapter(list: List<OrderListInfo>?) :
    BaseQuickAdapter<OrderListInfo, BaseViewHolder>(R.layout.item_hitch_invitation_received, list?.toMutableList()) {

    init {
        addChildClickViewIds(R.id.btn_refuse, R.id.btn_accept)
    }

    override fun convert(holder: BaseViewHolder, item: OrderListInfo) {
        holder.setText(R.id.tv_start, "${item.startCityName}·${item.startLocation}")
        holder.setText(R.id.tv_end, "${item.endCityName}·${item.endLocation}")
        holder.getView<ImageView>(R.id.iv_img).load(item.headUrl, true)
        holder.setText(R.id.tv_name, item.driverName)
        holder.setText(R.id.tv_level, item.driverLevel)
        holder.setText(R.id.tv_num, "剩余${item.remainingSeats}座")
        holder.setText(R.id.tv_price, "￥${"%.2f".format(item.orderFee ?: 0.0)}")
        holder.setText(R.id.tv_percentage, "顺路${item.percentage}%")
        holder.setTextColor(R.id.tv_percentage, Color.parseColor(if (item.percentage > 50) "#FF9E39" else "#999999"))
        holder.setText(R.id.tv_car, "${item.vehicleColor}·${item.brand}${item.series}")
        holder.setGone(R.id.tv_discountFee, item.discountFee == null)
        holder.setText(R.id.tv_discountFee, "已优惠${"%.2f".format(item.discountFee ?: 0.0)}元")
        val date = Date(item.endPretime ?: 0)
        holder.setText(R.id.tv_time, String.format("${date.convert2PopularDate()}%tR", date))
        holder.setGone(R.id.btn_refuse, item.inviteStatus != "0")
        holder.setGone(R.id.btn_accept, item.inviteStatus != "0")
    }
}
