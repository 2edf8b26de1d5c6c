/*
 * Lists feedback records, each with its creation time, work content and a status label, and sends
 * taps on the info button to the adapter's child-click listener.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.ext.stampToDate
import com.teltedor.model.FeedbackInfo

class ServiceScheduleAdapter(list: MutableList<FeedbackInfo>) : BaseQuickAdapter<FeedbackInfo, BaseViewHolder>(
    R.layout.item_service_schedule, list){

   init {
       addChildClickViewIds(R.id.btn_info)
   }

    override fun convert(holder: BaseViewHolder, item: FeedbackInfo) {
        // createTime goes through toLong before it is formatted as a date.
        holder.setText(R.id.tv_time,item.createTime.toLong().stampToDate())
        holder.setText(R.id.tv_content,item.workContent)
        // Statuses 2 and 4 share one label, and any status other than 1 to 4 leaves the view
        // empty.
        var status: String = when (item.workStatus) {
            1 -> "待处理"
            2,4 -> "已处理"
            3 -> "已申诉"
            else -> ""
        }
        holder.setText(R.id.tv_appeal_type,status)

    }
}
