package com.teltedor.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 字母标题: a plain BaseNode, so its airports are always listed under it.
 */
class AirportTitleNode(override val childNode: MutableList<BaseNode>?, val title: String) : BaseNode()
