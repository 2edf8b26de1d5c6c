/*
 * Builds the two-pane intercity picker when the city list arrives: a new city adapter and a new
 * fence adapter are created on each call and put on the activity's two RecyclerViews. A city tap
 * marks that city as selected and swaps the right pane to its fences. A fence tap passes the fence
 * to FenceSelectedAction.
 */
package com.teltedor.ui.intercity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.model.FenceInfo
import com.teltedor.model.InterCityCityInfo
import com.teltedor.ui.adapter.IntercityCityListAdapter

/**
 * Cities on the left; the picked city's fences on the right, a fence tap goes on with FenceSelectedAction.
 */
internal class ObserveFenceListSuccess(private val activity: IntercityCityActivity) :
    (ArrayList<InterCityCityInfo>?) -> Unit {

    override fun invoke(list: ArrayList<InterCityCityInfo>?) {
        val fenceAdapter = object : BaseQuickAdapter<FenceInfo, BaseViewHolder>(R.layout.item_city) {
            override fun convert(holder: BaseViewHolder, item: FenceInfo) {
                holder.setText(R.id.tv_city, item.fenceName)
            }
        }
        fenceAdapter.setOnItemClickListener { _, _, position ->
            FenceSelectedAction(activity).invoke(fenceAdapter.data[position])
        }
        val cityAdapter = IntercityCityListAdapter(list)
        cityAdapter.setOnItemClickListener { _, _, position ->
            cityAdapter.selectedPosition = position
            cityAdapter.notifyDataSetChanged()
            fenceAdapter.setList(cityAdapter.data[position].fenceList)
        }
        activity.binding.rvCity.adapter = cityAdapter
        activity.binding.rvCityFence.adapter = fenceAdapter
        // The right pane starts with the first city's fences; with a null or empty list,
        // firstOrNull gives null and the pane starts empty.
        fenceAdapter.setList(list?.firstOrNull()?.fenceList)
    }
}
