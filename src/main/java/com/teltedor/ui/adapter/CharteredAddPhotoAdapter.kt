/*
 * Shows selected local photo paths as thumbnails; the remove button reports through the
 * child-click listener, so the caller does the deletion.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load

/**
 * 已选图片（本地路径），右上角删除
 */
class CharteredAddPhotoAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_chartered_add_photo) {

    init {
        addChildClickViewIds(R.id.btn_remove)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.getView<ImageView>(R.id.iv_photo).load(item, placeholder = R.drawable.ph_image)
    }
}
