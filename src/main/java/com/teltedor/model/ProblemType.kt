package com.teltedor.model

/**
 * 投诉问题分类, nextList 为下级分类
 */
data class ProblemType(val id: String?, val typeText: String?, val nextList: List<ProblemType>?)
