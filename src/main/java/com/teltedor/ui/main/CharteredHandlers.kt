package com.teltedor.ui.main

import com.teltedor.model.CharterCarTypeInfo
import com.teltedor.model.CharterCityInfo
import com.teltedor.model.CharterHomeList

/**
 * 车型 picked: the products are reloaded for it.
 */
fun onCarTypeChildItem(fragment: CharteredFragment): (CharterCarTypeInfo) -> Unit = {
    fragment.carTypeId = it.carTypeId ?: ""
    fragment.binding.tvCarType.text = it.carTypeName
    fragment.needRefreshData()
}

/**
 * 排序 picked: "默认排序"/"低价优先"/"好评优先" are sort "0"/"1"/"2".
 */
fun onSortChildItem(fragment: CharteredFragment): (String) -> Unit = {
    fragment.sort = listOf("默认排序", "低价优先", "好评优先").indexOf(it).toString()
    fragment.binding.tvSort.text = it
    fragment.needRefreshData()
}

fun carTypeListSuccess(fragment: CharteredFragment): (List<CharterCarTypeInfo>) -> Unit = {
    fragment.charterCarTypePopup.setList(it)
}

/**
 * The city is picked on the H5 city page (result 105), so the city list has no view to fill.
 */
fun citySuccess(): (List<CharterCityInfo>) -> Unit = {}

fun productListSuccess(fragment: CharteredFragment): (List<CharterHomeList>) -> Unit = {
    fragment.adapter?.setList(it)
}
