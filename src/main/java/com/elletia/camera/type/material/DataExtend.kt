/*
 * Holds the extra display settings for one material: the filter bar flag, filter progress, an
 * optional makeup background URL, and filter and makeup ids for front or back camera and girl or
 * boy. It is Parcelable so it can travel nested inside DataItem. The Parcel constructor must read
 * values in exactly the order writeToParcel writes them.
 */
package com.elletia.camera.type.material

import android.os.Parcel
import android.os.Parcelable

/**
 * All defaults are 0 except filterProgress, which defaults to 100, and makeupBgUrl, which defaults
 * to null.
 */
data class DataExtend(
    /**
     * 是否显示滤镜进度条
     */
    val filterBar: Int = 0,

    /**
     * 滤镜进度百分比
     */
    val filterProgress: Int = 100,

    /**
     * 妆容背景图
     */
    val makeupBgUrl: String? = null,

    /**
     * 前置女生妆容滤镜资源id
     */
    val frontGirlFilter: Int = 0,

    /**
     * 前置女生妆容id
     */
    val frontGirlMakeup: Int = 0,

    /**
     * 后置女生妆容滤镜资源id
     */
    val backGirlFilter: Int = 0,

    /**
     * 后置女生妆容id
     */
    val backGirlMakeup: Int = 0,

    /**
     * 前置男生妆容滤镜资源id
     */
    val frontBoyFilter: Int = 0,

    /**
     * 前置男生妆容id
     */
    val frontBoyMakeup: Int = 0,

    /**
     * 后置男生妆容滤镜资源id
     */
    val backBoyFilter: Int = 0,

    /**
     * 后置男生妆容id
     */
    val backBoyMakeup: Int = 0,

    /**
     * 是否在滤镜栏显示
     */
    val isShow: Int = 0,

) : Parcelable {

    /**
     * Reads by position to match writeToParcel: two ints, the nullable string, then nine ints.
     * Adding, removing or reordering a field must change both methods, or every later value lands
     * in the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readInt(), parcel.readInt(),
        parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(filterBar)
        parcel.writeInt(filterProgress)
        // writeString accepts null, so a missing URL comes back as null from readString.
        parcel.writeString(makeupBgUrl)
        parcel.writeInt(frontGirlFilter)
        parcel.writeInt(frontGirlMakeup)
        parcel.writeInt(backGirlFilter)
        parcel.writeInt(backGirlMakeup)
        parcel.writeInt(frontBoyFilter)
        parcel.writeInt(frontBoyMakeup)
        parcel.writeInt(backBoyFilter)
        parcel.writeInt(backBoyMakeup)
        parcel.writeInt(isShow)

    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable lookup needs a creator named CREATOR. newArray returns null-filled
     * slots for typed arrays.
     */
    companion object CREATOR : Parcelable.Creator<DataExtend> {
        override fun createFromParcel(parcel: Parcel): DataExtend {
            return DataExtend(parcel)
        }

        override fun newArray(size: Int): Array<DataExtend?> {
            return arrayOfNulls(size)
        }
    }
}
