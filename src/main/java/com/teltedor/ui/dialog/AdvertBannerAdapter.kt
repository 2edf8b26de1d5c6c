package com.teltedor.ui.dialog

import com.teltedor.common.imageloader.load
import com.teltedor.model.AdvertList
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

class AdvertBannerAdapter(list: ArrayList<AdvertList>?) : BannerImageAdapter<AdvertList>(list) {

    override fun onBindView(holder: BannerImageHolder, data: AdvertList, position: Int, size: Int) {
        holder.imageView.load(data.pictureAddress)
    }
}
