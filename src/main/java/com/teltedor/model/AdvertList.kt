/*
 * Holds one advert entry as five nullable strings and makes it Parcelable by hand, so it can be
 * passed through Intents and Bundles.
 */
package com.teltedor.model

import android.os.Parcel
import android.os.Parcelable

data class AdvertList(
    var advertType: String? ,// 广告类型
    var id: String? ,// 广告id
    var linkAddress: String? ,//广告跳转地址
    var pictureAddress: String? ,//广告图片地址
    var showNum: String? //广告轮播图顺序
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order. Changing one side without the other mixes up the fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(advertType)
        out.writeString(id)
        out.writeString(linkAddress)
        out.writeString(pictureAddress)
        out.writeString(showNum)
    }

    class Creator : Parcelable.Creator<AdvertList> {
        override fun createFromParcel(parcel: Parcel): AdvertList {
            return AdvertList(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<AdvertList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdvertList> = Creator()
    }
}
