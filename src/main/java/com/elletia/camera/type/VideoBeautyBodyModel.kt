/*
 * Defines the body adjustments offered for video. Each entry carries an id, a name string, normal
 * and checked drawables and a clean value of 0, with typeId QS by default. getDataArray hands out
 * all four entries as the interface type.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R
import java.util.ArrayList

enum class VideoBeautyBodyModel(override val modelId: String, override val modelNameId: Int,
                                override val drawableNormalId: Int, override val drawableChecked: Int, override val cleanValue: Int,
                                override val displayValueDistance: Int = 0, override val typeId: String = "QS",
                                override val assistValue: Int = -1, override val childModeData: ArrayList<IBeautyModelData>? = null): IBeautyModelData {
    TALL("QS001", R.string.photo_beauty_body_tall, R.drawable.ic_photo_body_leg_normal, R.drawable.ic_photo_body_leg_checked, 0),
    THIN("QS002", R.string.photo_beauty_body_thin, R.drawable.ic_photo_body_thin_normal, R.drawable.ic_photo_body_thin_checked, 0),
    HEAD("QS003", R.string.photo_beauty_body_head, R.drawable.ic_photo_body_head_normal, R.drawable.ic_photo_body_head_checked, 0),
    CLEAR("Clear", R.string.photo_beauty_clear, R.drawable.ic_photo_beauty_clear_normal, R.drawable.ic_photo_beauty_clear_checked, 0);

    companion object {
        fun getDataArray(): ArrayList<IBeautyModelData> {
            val list = ArrayList<IBeautyModelData>()
            // No entry has children or a different typeId, so nothing is filtered out and each
            // call returns a new list of all entries in declaration order, ending with CLEAR.
            for (model in VideoBeautyBodyModel.values()) {
                list.add(model)
            }
            return list
        }
    }
}
