/*
 * Moves a label's name, id and check flag through an Android Parcel; reading must follow the same
 * field order as writing.
 */
package com.teltedor.model

import android.os.Parcel
import android.os.Parcelable

/**
 * @description:租车操作员标签
 */
data class CharteredDriverLabel(
    val name: String?,
    val id: String?,
    var isCheck: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {


        parcel.writeString(name)

        parcel.writeString(id)

        // The flag is written as an int, 1 for checked and 0 otherwise.
        parcel.writeInt(if (isCheck==true) 1 else 0)

    }


    override fun describeContents(): Int {


        return 0

    }

    companion object CREATOR : Parcelable.Creator<CharteredDriverLabel> {


        override fun createFromParcel(parcel: Parcel): CharteredDriverLabel {

            // Any nonzero int reads back as checked.
            return CharteredDriverLabel(parcel.readString(), parcel.readString(), parcel.readInt() != 0)

        }

        override fun newArray(size: Int): Array< CharteredDriverLabel?> {

            return arrayOfNulls(size)

        }

    }
}
