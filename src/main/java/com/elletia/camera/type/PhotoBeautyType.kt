/*
 * Lists the two photo beauty categories, face and body, each tied to its entry list and to the id
 * of the entry selected by default. getDataArray returns both in declaration order.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R
import java.util.ArrayList

enum class PhotoBeautyType(override val typeId: String, override val typeNameId: Int,
                           override val drawableSelectedId: Int, override val modelArray: ArrayList<IBeautyModelData>,
                           override val defaultSelectModeId:String? = null, isSelected: Boolean = true): IBeautyTypeData {
    /**
     * Each model list is built once, when this enum initializes, and the same instance is shared
     * by every reader of modelArray.
     */
    FACE("MB", R.string.photo_beauty_face, R.drawable.bg_common_beauty_face_indicator,
        PhotoBeautyFaceModel.getDataArray(), PhotoBeautyFaceModel.SKIN.modelId),
    BODY("QS", R.string.photo_beauty_body, R.drawable.bg_common_beauty_body_indicator,
        PhotoBeautyBodyModel.getDataArray(), PhotoBeautyBodyModel.TALL.modelId);

    companion object {
        fun getDataArray(): ArrayList<IBeautyTypeData> {
            val list = ArrayList<IBeautyTypeData>()
            for (type in PhotoBeautyType.values()) {
                list.add(type)
            }
            return list
        }
    }
}
