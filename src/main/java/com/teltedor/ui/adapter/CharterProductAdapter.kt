/*
 * Shows charter products as driver cards: photo, driver, score, car, plate, seats, labels, and the
 * first product's title and price.
 */
package com.teltedor.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.teltedor.R
import com.teltedor.common.imageloader.load
import com.teltedor.model.CharterHomeList

class CharterProductAdapter(list: MutableList<CharterHomeList>) :
    BaseQuickAdapter<CharterHomeList, BaseViewHolder>(R.layout.item_charter_product, list) {

    override fun convert(holder: BaseViewHolder, item: CharterHomeList) {
        holder.getView<ImageView>(R.id.iv_photo).load(item.productPhoto, true, R.mipmap.ic_avatar_male)
        holder.setText(R.id.tv_name, item.driverName)
        // A missing score or seat count shows as -分 or -座.
        holder.setText(R.id.tv_score, "${item.scoreNum ?: "-"}分")
        holder.setText(R.id.tv_car, "${item.brand ?: ""}·${item.series ?: ""}")
        holder.setText(R.id.tv_plate, item.plateNo)
        holder.setText(R.id.tv_seat, "${item.seatNum ?: "-"}座")
        // Driver labels come first, then service labels with nulls removed, so [a, b] and [c] give
        // a | b | c.
        holder.setText(R.id.tv_labels, (item.driverLables.orEmpty() + item.serviceLables.orEmpty().filterNotNull()).joinToString(" | "))
        // Only the first product is shown; with no products, title and price are set to null.
        val product = item.products?.firstOrNull()
        holder.setText(R.id.tv_product, product?.productTitle)
        // price comes as "100/yuan/hour": the amount, then the unit after the last slash.
        holder.setText(R.id.tv_price, product?.price?.let {
            // For 200/yuan/day the unit is day and the amount 200, so the text is ￥200/天; units
            // other than hour and day appear as sent.
            val unit = it.substringAfterLast('/')
            "￥${it.substringBefore('/')}/${if (unit == "hour") "小时" else if (unit == "day") "天" else unit}"
        })
    }
}
