package com.teltedor.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * 城市列表的字母标题，子节点 (CityNode) 总是展开
 */
class TitleNode(override val childNode: MutableList<BaseNode>?, val title: String) : BaseNode()
