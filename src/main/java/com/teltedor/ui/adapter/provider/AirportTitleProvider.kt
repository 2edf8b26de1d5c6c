/*
 * Draws letter header rows, view type 0, in the airport node tree, showing each AirportTitleNode's
 * title. Taps go to clickAction without expanding or collapsing anything, and when clickAction is
 * unset a tap does nothing.
 */
package com.teltedor.ui.adapter.provider

import android.view.View
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R

class AirportTitleProvider : BaseNodeProvider() {
    override val itemViewType: Int
        get() {
            return 0
        }
    override val layoutId: Int
        get() {
            return R.layout.item_letter_head
        }

    var clickAction: ((item: AirportTitleNode?, position: Int) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        // Nodes bound here must be AirportTitleNode, or the cast throws ClassCastException.
        val entity = item as AirportTitleNode
        helper.setText(R.id.tv_letter, entity.title)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        clickAction?.invoke(data as AirportTitleNode, position)
    }

}
