/*
 * Shows a grouped airport list of letter headers and airport rows, each drawn by its own node
 * provider.
 */
package com.teltedor.ui.adapter

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.teltedor.model.AirPortInfo
import com.teltedor.ui.adapter.provider.AirportProvider
import com.teltedor.ui.adapter.provider.AirportTitleNode
import com.teltedor.ui.adapter.provider.AirportTitleProvider

/**
 * 机场列表: letter headers (type 0) and airport rows (type 1).
 */
class AirportAdapter(list: List<BaseNode>) : BaseNodeAdapter(list.toMutableList()) {

    private var onAirportClick: ((Int, AirPortInfo?) -> Unit)? = null

    init {
        addNodeProvider(AirportTitleProvider())
        addNodeProvider(AirportProvider().apply {
            // Forwards the provider's row click with the position and the airport taken from
            // node.city, but only once a listener is set.
            clickAction = { node, position -> onAirportClick?.invoke(position, node?.city) }
        })
    }

    /**
     * Title nodes give 0 and all other nodes give 1, which picks the provider for each row.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is AirportTitleNode) 0 else 1

    fun setOnAirportClickListener(listener: (Int, AirPortInfo?) -> Unit) {
        onAirportClick = listener
    }
}
