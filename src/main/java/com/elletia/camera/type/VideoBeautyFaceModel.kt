/*
 * Defines the face adjustments offered for video: just a skin entry and a clear entry, both with
 * typeId MB and a clean value of 0.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R
import java.util.ArrayList

enum class VideoBeautyFaceModel(override val modelId: String, override val modelNameId: Int,
                                override val drawableNormalId: Int, override val drawableChecked: Int, override val cleanValue: Int,
                                override val displayValueDistance: Int = 0, override val typeId: String = "MB",
                                override val assistValue: Int = -1, override val childModeData: ArrayList<IBeautyModelData>? = null): IBeautyModelData {
    /**
     * SKIN reuses the modelId MB001 and the resources of PhotoBeautyFaceModel.SKIN, so both enums
     * map to the same id.
     */
    SKIN("MB001", R.string.photo_beauty_skin, R.drawable.ic_photo_beauty_skin_normal, R.drawable.ic_photo_beauty_skin_checked, 0),
    CLEAR("Clear", R.string.photo_beauty_clear, R.drawable.ic_photo_beauty_clear_normal, R.drawable.ic_photo_beauty_clear_checked, 0);

    companion object {
        fun getDataArray(): ArrayList<IBeautyModelData> {
            val list = ArrayList<IBeautyModelData>()
            // Every entry is copied, in declaration order, into a new list.
            for (model in VideoBeautyFaceModel.values()) {
                list.add(model)
            }
            return list
        }
    }
}
