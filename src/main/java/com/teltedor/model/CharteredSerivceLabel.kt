/*
 * Holds a service label's name, id and checked flag, and makes it Parcelable so Android can pass
 * it between components. The parcel constructor must read the fields in the order writeToParcel
 * writes them: name, id, then the flag.
 */
package com.teltedor.model

import android.os.Parcel
import android.os.Parcelable

data class CharteredSerivceLabel(
    val name: String?,
    val id: String?,
    var isCheck: Boolean = false,
):Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        // The Boolean goes in as an int, 1 for true and 0 for false; the reader treats any nonzero
        // value as true.
        parcel.writeInt(if (isCheck) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CharteredSerivceLabel> {
        override fun createFromParcel(parcel: Parcel): CharteredSerivceLabel {
            return CharteredSerivceLabel(parcel)
        }

        override fun newArray(size: Int): Array<CharteredSerivceLabel?> {
            return arrayOfNulls(size)
        }
    }

}
