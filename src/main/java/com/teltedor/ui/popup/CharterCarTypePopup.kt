/*
 * Shows a list of car type entries in a popup. The caller fills it through setList and receives
 * the tapped entry through setOnChildItem. Construction inflates the layout and attaches the
 * adapter to its RecyclerView. It also wires a row click that passes the entry to the callback and
 * then closes the popup.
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
import com.teltedor.model.CharterCarTypeInfo

class CharterCarTypePopup(context: Context) : PopupWindow() {

    private val adapter: CharterCarTypeAdapter by lazy {
        CharterCarTypeAdapter()
    }
    /**
     * This is read at click time, so it may be set or replaced after construction. When it is
     * null, a tap only dismisses the popup.
     */
    private var onChildItem: ((CharterCarTypeInfo) -> Unit)? = null

    init {
        //加载弹窗布局
        val mRootView = LayoutInflater.from(context)
            .inflate(R.layout.popup_charter_car_type, null)
        loadData(mRootView, context)
        //设置点击item事件监听
        adapter.setOnItemClickListener { _, _, position ->
                onChildItem?.run {
                    // The position comes from the click, so it indexes the list most recently
                    // passed to setList.
                    val entity: CharterCarTypeInfo = adapter.data[position]
                    this(entity)
                }
                // This runs whether or not a callback is set, so any row tap closes the popup.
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
        val mRecyclerview: RecyclerView = mRootView.findViewById(R.id.rv_charter_car_type)
        //设置RecyclerView的LayoutManager和adapter
        mRecyclerview.layoutManager = LinearLayoutManager(context)
        mRecyclerview.adapter = adapter
    }

    /**
     * 设置数据列表
     */
    fun setList(list: List<CharterCarTypeInfo>) {
        adapter.setList(list)

    }

    /**
     * 设置子项点击事件
     */
    fun setOnChildItem(action: ((CharterCarTypeInfo) -> Unit)? = null) {
        onChildItem = action
    }
}
