/*
 * A material entry with an id, names in several languages, an algorithm id, an optional nested
 * DataExtend, and asset paths. It is passed between components through Parcel. iconPath and bgPath
 * are mutable so MaterialDataManager can fill them after JSON parsing.
 */
package com.elletia.camera.type.material

import android.os.Parcel
import android.os.Parcelable

data class DataItem(
    val id: String? = null,
    val cn: String? = null,
    val en: String? = null,
    val hk: String? = null,
    val tw: String? = null,
    val bo: String? = null,
    val ug: String? = null,
    val algorithmId: Int = 0,
    val extend: DataExtend? = null,
    var iconPath: String? = null,
    var bgPath: String? = null,
) : Parcelable {
    /**
     * Reads values in declaration order, matching writeToParcel. readParcelable uses DataExtend's
     * class loader to find its CREATOR and returns null when extend was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable(DataExtend::class.java.classLoader),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(cn)
        parcel.writeString(en)
        parcel.writeString(hk)
        parcel.writeString(tw)
        parcel.writeString(bo)
        parcel.writeString(ug)
        parcel.writeInt(algorithmId)
        // The nested object is written with its class name so the reader can rebuild a DataExtend,
        // or null.
        parcel.writeParcelable(extend, flags)
        parcel.writeString(iconPath)
        parcel.writeString(bgPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataItem> {
        override fun createFromParcel(parcel: Parcel): DataItem {
            return DataItem(parcel)
        }

        override fun newArray(size: Int): Array<DataItem?> {
            return arrayOfNulls(size)
        }
    }
}
