/*
 * Defines the face adjustment entries of the photo beauty panel as constants, each carrying an id,
 * name and drawable resources, and a few numeric settings. Three entries tagged with typeId CHILD
 * are grouped under FEATURE through its childModeData. getDataArray leaves them out, so a caller
 * gets the top-level entries and reaches the children only through FEATURE.
 */
package com.elletia.camera.type

import com.ralvilia.cam.R
import java.util.ArrayList

/**
 * The defaults give an entry typeId MB, displayValueDistance 0, assistValue -1 and no children, so
 * each entry overrides only what differs.
 */
enum class PhotoBeautyFaceModel(override val modelId: String, override val modelNameId: Int,
                                override val drawableNormalId: Int, override val drawableChecked: Int, override val cleanValue: Int,
                                override val displayValueDistance: Int = 0, override val typeId: String = "MB",
                                override val assistValue: Int = -1, override val childModeData: ArrayList<IBeautyModelData>? = null): IBeautyModelData {
    /**
     * The three child entries must come before FEATURE because enum constants are created in
     * declaration order, and FEATURE's list would otherwise hold nulls for constants not yet
     * built.
     */
    FEATURE_CHILD1("GIRL_FACE", R.string.photo_beauty_feature1, R.drawable.girl_face_normal, R.drawable.girl_face_checked, 0, typeId = "CHILD"),
    FEATURE_CHILD2("NATURE_FACE", R.string.photo_beauty_feature2, R.drawable.nature_face_normal, R.drawable.nature_face_checked, 0, typeId = "CHILD"),
    FEATURE_CHILD3("BABY_FACE", R.string.photo_beauty_feature3, R.drawable.baby_face_normal, R.drawable.baby_face_checked, 0, typeId = "CHILD"),
    FEATURE("FEATURE", R.string.photo_beauty_feature, R.drawable.feature_normal, R.drawable.feature_checked, 0,
        childModeData = arrayListOf<IBeautyModelData>(FEATURE_CHILD1, FEATURE_CHILD2, FEATURE_CHILD3)),
    SKIN("MB001", R.string.photo_beauty_skin, R.drawable.ic_photo_beauty_skin_normal, R.drawable.ic_photo_beauty_skin_checked, 0),
    SLIM("MB002", R.string.photo_beauty_slim, R.drawable.ic_photo_beauty_slim_normal, R.drawable.ic_photo_beauty_slim_checked, 0),
    CHEEKBONE("MB004", R.string.photo_beauty_cheekbone, R.drawable.ic_photo_beauty_cheekbone_normal, R.drawable.ic_photo_beauty_cheekbone_checked, 0),
    /**
     * JAW and HAIRLINE are the only entries with a cleanValue and displayValueDistance of 50;
     * every other entry uses 0 for both.
     */
    JAW("MB005", R.string.photo_beauty_jaw, R.drawable.ic_photo_beauty_jaw_normal, R.drawable.ic_photo_beauty_jaw_checked, 50, 50),
    D3_HIGHLIGHT("MB020", R.string.photo_beauty_d3_highlight, R.drawable.d3_hight_light_normal, R.drawable.d3_hight_light_checked, 0),
    D3_SHADOW("MB021", R.string.photo_beauty_d3_shadow, R.drawable.d3_shadow_normal, R.drawable.d3_shadow_checked, 0),
    HAIRLINE("MB003", R.string.photo_beauty_hairline, R.drawable.ic_photo_beauty_hairline_normal, R.drawable.ic_photo_beauty_hairline_checked, 50,
        50),
    ENLARGE_EYES("MB007", R.string.photo_beauty_enlarge_eyes, R.drawable.ic_photo_beauty_enlarge_eyes_normal, R.drawable.ic_photo_beauty_enlarge_eyes_checked, 0),
    TEAR_TANK("MB016", R.string.photo_beauty_tear_tank, R.drawable.ic_photo_beauty_tear_tank_normal, R.drawable.ic_photo_beauty_tear_tank_checked, 0),
    CATCH_LIGHT("CATCH_LIGHT", R.string.photo_beauty_catch_light, R.drawable.catch_light_normal, R.drawable.catch_light_checked, 0),
    NOSE("MB010", R.string.photo_beauty_nose, R.drawable.ic_photo_beauty_nose_normal, R.drawable.ic_photo_beauty_nose_checked, 0),
    COLOUR("MB013", R.string.photo_beauty_colour, R.drawable.ic_photo_beauty_makeup_normal, R.drawable.ic_photo_beauty_makeup_checked, 0),
    /**
     * SUPPLE_HAIR is the only entry that sets assistValue; all others keep the default of -1.
     */
    SUPPLE_HAIR("MB018", R.string.photo_beauty_supple_hair, R.drawable.ic_photo_beauty_supple_hair_normal, R.drawable.ic_photo_beauty_supple_hair_checked, 0,
        assistValue = 40),
    CLEAR("Clear", R.string.photo_beauty_clear, R.drawable.ic_photo_beauty_clear_normal, R.drawable.ic_photo_beauty_clear_checked, 0);


    companion object {
        fun getDataArray(): ArrayList<IBeautyModelData> {
            val list = ArrayList<IBeautyModelData>()
            // values() returns entries in declaration order, so the list starts with FEATURE, ends
            // with CLEAR and holds 15 of the 18 entries; each call builds a new list.
            for (model in PhotoBeautyFaceModel.values()) {
                // Child entries are reached through FEATURE's childModeData
                if (model.typeId != "CHILD") {
                    list.add(model)
                }
            }
            return list
        }
    }
}
