/*
 * Renders hot routes as "start → end" fence names. An appointment button can be shown, and its
 * taps go to the child click listener.
 */
package com.teltedor.ui.adapter

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.HotFenceInfo

import org.jetbrains.anko.dip

/**
 * 热门路线
 */
class IntercityHotRouteAdapter(list: MutableList<HotFenceInfo>?, var isShowAppointment: Boolean = false) :
    BaseQuickAdapter<HotFenceInfo, BaseViewHolder>(R.layout.item_intercity_hot_route, list) {

    init {
        addChildClickViewIds(R.id.btn_appointment)
    }

    override fun convert(holder: BaseViewHolder, item: HotFenceInfo) {
        holder.setText(R.id.tv_route, "${item.startFenceName} → ${item.endFenceName}")

        //是否显示 预约按钮
        holder.setGone(R.id.view_line, !isShowAppointment)
        holder.setGone(R.id.btn_appointment, !isShowAppointment)

        //重新调整高度
        if (isShowAppointment)
            // When the button shows, the row is forced to full width and 60dp tall. dip converts
            // by screen density, e.g. 180px at density 3. Otherwise the layout's own size stays.
            holder.itemView.layoutParams =
                ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, context.dip(60))
    }
}
