package com.teltedor.common.imageloader

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

/** Loads a URL or a resource id; [placeholder] also stands in on error. */
fun ImageView.load(src: Any?, isCircle: Boolean = false, @DrawableRes placeholder: Int = 0) {
    var request = Glide.with(this).load(src).placeholder(placeholder).error(placeholder)
    if (isCircle) request = request.circleCrop()
    request.into(this)
}
