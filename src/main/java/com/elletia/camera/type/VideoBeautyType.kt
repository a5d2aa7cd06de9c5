/*
 * Lists the two video beauty categories, face and body, with their indicator drawables and entry
 * lists. getDataArray returns both in declaration order.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R
import java.util.ArrayList

enum class VideoBeautyType(override val typeId: String, override val typeNameId: Int,
                           override val drawableSelectedId: Int, override val modelArray: ArrayList<IBeautyModelData>,
                           override val defaultSelectModeId:String? = null, isSelected: Boolean = true): IBeautyTypeData {
    /**
     * No defaultSelectModeId is passed, so both types leave it null, unlike PhotoBeautyType, which
     * names SKIN and TALL.
     */
    FACE("MB", R.string.photo_beauty_face, R.drawable.bg_common_beauty_face_indicator, VideoBeautyFaceModel.getDataArray()),
    BODY("QS", R.string.photo_beauty_body, R.drawable.bg_common_beauty_body_indicator, VideoBeautyBodyModel.getDataArray());

    companion object {
        fun getDataArray(): ArrayList<IBeautyTypeData> {
            val list = ArrayList<IBeautyTypeData>()
            for (type in VideoBeautyType.values()) {
                list.add(type);
            }
            return list
        }
    }
}
