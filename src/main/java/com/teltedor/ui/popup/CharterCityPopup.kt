/*
 * Follows the same popup pattern as the car type popup, but for city entries. It inflates the same
 * popup_charter_car_type layout and looks up the same rv_charter_car_type list. Rows are filled
 * through setList, and a row tap hands the chosen entry to the optional callback before the popup
 * is dismissed.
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
import com.teltedor.model.CharterCityInfo

class CharterCityPopup(context: Context) : PopupWindow() {

    private val adapter: CharterCityAdapter by lazy {
        CharterCityAdapter()
    }
    /**
     * This is null by default. It is read when a row is clicked, so setting it after the popup is
     * built still takes effect.
     */
    private var onChildItem: ((CharterCityInfo) -> Unit)? = null

    init {
        //加载弹窗布局
        val mRootView = LayoutInflater.from(context)
            .inflate(R.layout.popup_charter_car_type, null)
        loadData(mRootView, context)
        //设置点击item事件监听
        adapter.setOnItemClickListener { _, _, position ->
                onChildItem?.run {
                    val entity: CharterCityInfo = adapter.data[position]
                    this(entity)
                }
                // The popup is dismissed even when no callback is set.
                dismiss()
            }

        //设置点击外部区域隐藏弹窗
        isOutsideTouchable = true
        //设置弹窗内容
        contentView = mRootView

        //设置弹窗的大小
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        // WRAP_CONTENT on both axes sizes the popup to the inflated list rather than to the
        // screen.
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
    fun setList(list: List<CharterCityInfo>) {
        adapter.setList(list)

    }

    /**
     * 设置子项点击事件
     */
    fun setOnChildItem(action: ((CharterCityInfo) -> Unit)? = null) {
        onChildItem = action
    }
}
