/*
 * Lists the photo body-shaping items as `IBeautyModelData` entries: five with QS-prefixed ids
 * matching `BeautyBodyParams`, plus a Clear entry. Every entry has clean value 0, display distance
 * 0, type id "QS", assist value -1 and no children.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R

enum class PhotoBeautyBodyModel(
    override val modelId: String,
    override val modelNameId: Int,
    override val drawableNormalId: Int,
    override val drawableChecked: Int,
    override val cleanValue: Int,
    override val displayValueDistance: Int = 0,
    override val typeId: String = "QS",
    override val assistValue: Int = -1,
    override val childModeData: ArrayList<IBeautyModelData>? = null
) : IBeautyModelData {

    TALL("QS001", R.string.photo_beauty_body_tall,
        R.drawable.ic_photo_body_leg_normal, R.drawable.ic_photo_body_leg_checked, 0),

    THIN("QS002", R.string.photo_beauty_body_thin,
        R.drawable.ic_photo_body_thin_normal, R.drawable.ic_photo_body_thin_checked, 0),

    HEAD("QS003", R.string.photo_beauty_body_head,
        R.drawable.ic_photo_body_head_normal, R.drawable.ic_photo_body_head_checked, 0),

    ARM("QS004", R.string.photo_beauty_body_arm,
        R.drawable.ic_photo_body_arm_normal, R.drawable.ic_photo_body_arm_checked, 0),

    WAIST("QS005", R.string.photo_beauty_body_loin,
        R.drawable.ic_photo_body_waist_normal, R.drawable.ic_photo_body_waist_checked, 0),

    /**
     * "Clear" is not one of the QS00x ids, so passing it to `BeautyBodyParams.setValueById` or
     * `getByBeautyId` throws.
     */
    CLEAR("Clear", R.string.photo_beauty_clear,
        R.drawable.ic_photo_beauty_clear_normal, R.drawable.ic_photo_beauty_clear_checked, 0);


    companion object {
        /**
         * Each call builds a new list in declaration order, from TALL through CLEAR, so adding or
         * removing entries in it never affects other callers.
         */
        fun getDataArray(): ArrayList<IBeautyModelData> {
            val resultList = ArrayList<IBeautyModelData>()
            for (item: PhotoBeautyBodyModel in values()) {
                resultList.add(item)
            }
            return resultList
        }

    }

}
