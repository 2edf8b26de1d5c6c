/*
 * Draws airport rows in a node tree and collapses the previously expanded airport whenever another
 * one opens. A click expands the tapped node, collapses the one tracked in lastExpandedPosition,
 * then calls clickAction. The expand and collapse calls carry payload 99, which sends the rebind
 * to the payload convert so the arrow turns with animation. A full bind sets the arrow angle at
 * once.
 */
package com.teltedor.ui.adapter.provider

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R

class AirportProvider : BaseNodeProvider() {
    override val itemViewType: Int
        get() {
            return 1
        }
    override val layoutId: Int
        get() {
            return R.layout.item_city_info
        }

    /**
     * -1 means no node is tracked. Positions shift as rows are inserted or removed, so
     * expandAndCollapseOther works this value out again after each change.
     */
    private var lastExpandedPosition = -1

    var clickAction: ((item: AirportNode?, position: Int) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        val entity = item as AirportNode
        helper.setText(R.id.tv_region_name, entity.airportName)
        // The arrow is hidden when the node's children are null or empty.
        helper.setGone(R.id.iv_arrow, item.childNode?.isNullOrEmpty() ?: true)
        setArrowSpin(helper, item, false)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        for (payload in payloads) {
            // Any payload other than the Int 99 is ignored, so other partial updates leave the row
            // untouched.
            if (payload is Int && payload == 99) {
                setArrowSpin(helper, item, true)
            }
        }
    }

    private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
        val entity = data as AirportNode
        val view = helper.getView<ImageView>(R.id.iv_arrow)
        // An expanded node points the arrow at 90 degrees and a collapsed one at 0; an animated
        // turn takes 350 ms and decelerates.
        if (entity.isExpanded) {
            if (isAnimate) {
                ViewCompat.animate(view).setDuration(350).setInterpolator(DecelerateInterpolator())
                    .rotation(90f).start()
            } else {
                view.rotation = 90f
            }
        } else {
            if (isAnimate) {
                ViewCompat.animate(view).setDuration(350).setInterpolator(DecelerateInterpolator())
                    .rotation(0f).start()
            } else {
                view.rotation = 0f
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        expandAndCollapseOther(position, true, true, 99, 99)
        // clickAction gets the position as it was clicked, before any shift caused by collapsing
        // an earlier node.
        clickAction?.invoke(data as AirportNode, position)
    }

    // Expands the clicked node and collapses the previously expanded one, keeping only one open.
    private fun expandAndCollapseOther(
        position: Int,
        animate: Boolean = true,
        notify: Boolean = true,
        expandPayload: Any? = null,
        collapsePayload: Any? = null
    ) {
        val adapter = getAdapter()
        if (adapter == null) {
            return
        }
        val expand = adapter.expand(position, animate, notify, expandPayload)
        // Zero means no rows were inserted, for example when the node was already open. It is then
        // collapsed, and is no longer tracked; a node with no children leaves the open one tracked.
        if (expand == 0) {
            adapter.collapse(position, animate, notify, collapsePayload)
            if (position == lastExpandedPosition) lastExpandedPosition = -1
            return
        }
        val collapsePosition = lastExpandedPosition
        var expandedPosition = position
        if (collapsePosition != -1) {
            // Example: node 2 is open with 3 children and node 7 is tapped. Expanding 7 leaves 2
            // where it is, collapse(2) removes 3 rows, and the tapped node is tracked at 4. If
            // node 1 is tapped instead and gains 4 rows, the open node moves to 6 before it is
            // collapsed.
            if (position < collapsePosition) {
                adapter.collapse(collapsePosition + expand, animate, notify, collapsePayload)
            } else if (position > collapsePosition) {
                val d = adapter.collapse(collapsePosition, animate, notify, collapsePayload)
                expandedPosition = position - d
            } else {
                expandedPosition = -1
            }
        }
        lastExpandedPosition = expandedPosition
    }
}
