/*
 * Offers a fixed choice of three sort orders in a popup that reuses the car type popup layout. The
 * labels are loaded into the adapter during construction, so callers never supply a list. A row
 * tap passes the chosen label string to the callback and then dismisses the popup.
 */
package com.teltedor.ui.popup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.R

class CharterSortPopup(context: Context) : PopupWindow() {

    private val adapter: CharterSortAdapter by lazy {
        CharterSortAdapter()
    }
    /**
     * The callback receives the label text itself rather than an index.
     */
    private var onChildItem: ((String) -> Unit)? = null

    init {
        //加载弹窗布局
        val mRootView = LayoutInflater.from(context)
            .inflate(R.layout.popup_charter_car_type, null)
        loadData(mRootView, context)
        //设置点击item事件监听
        adapter.setOnItemClickListener { _, _, position ->
                onChildItem?.run {
                    val entity: String = adapter.data[position]
                    this(entity)
                }
                dismiss()
            }

        //设置点击外部区域隐藏弹窗
        isOutsideTouchable = true
        //设置弹窗内容
        contentView = mRootView

        //设置弹窗的大小
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT

    }

    private fun loadData(mRootView: View, context: Context) {
        // The order of the adds is the row order: default sort, lowest price first, then best
        // rated first. Position 0 is the default sort.
        val list = mutableListOf<String>()
        list.add("默认排序")
        list.add("低价优先")
        list.add("好评优先")
        val mRecyclerview: RecyclerView = mRootView.findViewById(R.id.rv_charter_car_type)
        //设置RecyclerView的LayoutManager和adapter
        adapter.setList(list)
        mRecyclerview.layoutManager = LinearLayoutManager(context)
        mRecyclerview.adapter = adapter
    }


    /**
     * 设置子项点击事件
     */
    fun setOnChildItem(action: ((String) -> Unit)? = null) {
        onChildItem = action
    }
}
