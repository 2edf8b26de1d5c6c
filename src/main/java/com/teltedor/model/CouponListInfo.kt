/*
 * Carries a coupon's title, content, start and end times, type, discount, amounts and business id,
 * and makes it Parcelable so Android can pass it between components. writeToParcel and the parcel
 * constructor must stay in step, with the same fields in the same order. Strings are written
 * directly, so nulls survive the round trip, and each nullable Long or Double goes in as a
 * presence flag followed by the value.
 */
package com.teltedor.model

import android.os.Parcel
import android.os.Parcelable

data class CouponListInfo(
    var ticketTitle: String?,
    var overTime: Long?,
    var subtractMoney: Double?,
    var ticketContent: String?,
    var start_time: String?,
    var end_time: String?,
    var type: String?,
    var discount: String?,
    var conditionMoney: Double?,
    var businessId: String?,
    var highestMoney: String?,
) : Parcelable {
    // Nullable numbers are preceded by a presence flag (0 = null, 1 = value follows)
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ticketTitle)
        // Copying the property into a local lets the null check smart-cast it, because a mutable
        // var property cannot be smart-cast.
        val overTime = overTime
        if (overTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(overTime)
        }
        val subtractMoney = subtractMoney
        if (subtractMoney == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(subtractMoney)
        }
        parcel.writeString(ticketContent)
        parcel.writeString(start_time)
        parcel.writeString(end_time)
        parcel.writeString(type)
        parcel.writeString(discount)
        // For example, a null conditionMoney writes only 0, while 50.0 writes 1 and then 50.0, so
        // the reader knows whether a Double follows.
        val conditionMoney = conditionMoney
        if (conditionMoney == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(conditionMoney)
        }
        parcel.writeString(businessId)
        parcel.writeString(highestMoney)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CouponListInfo> {
        override fun createFromParcel(parcel: Parcel): CouponListInfo {
            return CouponListInfo(parcel)
        }

        override fun newArray(size: Int): Array<CouponListInfo?> {
            return arrayOfNulls(size)
        }
    }
}
