/*
 * Renders travel orders of several business types as rows with a time span, start and end places,
 * a status label and a type label. businessId and orderStatus pick which labels appear.
 * Implementing LoadMoreModule gives the adapter BRVAH's load-more support for paged lists. Each
 * label is worked out again in convert, so a row changes only when its OrderInfo is bound again.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.ext.stampToMonthDays
import com.teltedor.model.OrderInfo

class TravelOrderAdapter(list: MutableList<OrderInfo>?) :
    BaseQuickAdapter<OrderInfo, BaseViewHolder>(
        R.layout.item_travel_order, list
    ), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: OrderInfo) {
        // HITCH and INTERCITY show a span from the start month-day to the end hour, and a null
        // endPretime is formatted as stamp 0L. EXPRESS and TAXI show only the start, CHARTERED
        // shows the start with a departure suffix, and other types show nothing.
        val time = when (item.businessId) {
            Business.HITCH -> {
                "${item.startPretime.stampToMonthDay()} - ${(item.endPretime ?: 0L).stampToHour()}"
            }
            Business.INTERCITY -> {
                "${item.startPretime.stampToMonthDay()} - ${(item.endPretime ?: 0L).stampToHour()}"
            }
            Business.EXPRESS -> {
                item.startPretime.stampToMonthDay()
            }
            Business.TAXI -> {
                item.startPretime.stampToMonthDay()
            }
            Business.CHARTERED -> {
                item.startPretime.stampToMonthDays()+" 出发"
            }
            else -> {
                ""
            }
        }

        holder.setText(R.id.tv_time, time)
        holder.setText(R.id.tv_start,item.startLocation)
        // A null or empty end location shows a not-filled placeholder.
        holder.setText(R.id.tv_end,if (item.endLocation?.isNotEmpty() == true) item.endLocation else "未填写")
        // Codes 100 and 150 share the published label, and 300 and 301 both read as in-progress;
        // unknown codes give an empty label.
        val status: String = when (item.orderStatus) {
            100, 150 -> {
                "已发布"
            }

            200 -> {
                "司机前往起点"
            }
            210 -> {
                "司机已接单"
            }
            // At 220, only HITCH orders check tradeStatus: 0 reads as awaiting payment, and any
            // other value reads as in-progress.
            220 -> {
                if (item.businessId== Business.HITCH){
                    if (item.tradeStatus!=0){
                        "行程中"
                    }else{
                        "待支付"
                    }
                }else{
                    "行程中"
                }
            }
            300, 301 -> {
                "行程中"
            }
            // At 310 the same check runs only for INTERCITY, and every other business reads as
            // awaiting payment whatever its tradeStatus.
            310->{
                if (item.businessId == Business.INTERCITY){
                    if (item.tradeStatus!=0){
                        "行程中"
                    }else{
                        "待支付"
                    }
                }else{
                    "待支付"
                }
            }
            400 -> {
                "已完成"
            }
            500 -> {
                "已取消"
            }
            else -> {
                ""
            }
        }
        holder.setText(R.id.tv_status,status)
        val type = when (item.businessId) {
            Business.HITCH -> {
                "顺风车"
            }
            Business.INTERCITY -> {
                "城际"
            }
            // EXPRESS takes its label from the order's sysName, not from a fixed string.
            Business.EXPRESS -> {
                item.sysName
            }
            Business.TAXI -> {
                "出租车"
            }
            Business.CHARTERED -> {
                "包车"
            }
            else -> {
                ""
            }
        }
        holder.setText(R.id.tv_type,type)
    }
}
