/*
 * Loads the material list for one Model from a bundled JSON asset and parses it with Gson into
 * FilterData. It then sets each item's thumbnail path, plus a background path for MAKEUP, all
 * relative to the assets folder. getLocalFilterData is the entry point; the path helpers only
 * build strings.
 */
package com.elletia.camera.type.material

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object MaterialDataManager {
    /**
     * Each constant links a JSON asset, an icon subfolder and a base id. MOVIE and VIDEO share
     * base 300, and algorithmBaseId is not read in this file.
     */
    enum class Model(val filePath: String, val iconPath: String, val algorithmBaseId: Int) {
        MOVIE(
            "filter/movie.json",
            "movie",
            300
        ),

        VIDEO(
            "filter/video.json",
            "video",
            300
        ),

        MAKEUP("filter/makeup.json", "makeup", 400),

        SHADOW(
            "filter/shadow.json",
            "shadow",
            1200
        ),
    }

    /**
     * version and appVersion are filled by Gson but are private and not read here.
     */
    data class FilterData(
        private val version: String? = null,
        private val appVersion: String? = null,
        val item: ArrayList<DataItem>? = null
    ) {

        companion object {

            /**
             * Gson returns null for empty input and throws on malformed JSON.
             */
            fun toBean(json: String): FilterData? {
                return Gson().fromJson(
                    json,
                    object : TypeToken<FilterData>() {}.type
                )
            }

            /**
             * For MAKEUP and id "a1" this gives "filter/icon/makeup/a1.png". A null id becomes the
             * text "null".
             */
            fun getThumbnailPath(mode: Model, id: String?): String {
                return "filter/icon/" + mode.iconPath + "/" + id + ".png"
            }

            /**
             * For MAKEUP and id "a1" this gives "filter/icon/makeup/a1_bg.png".
             */
            fun getMakeupBgPath(mode: Model, id: String?): String {
                return "filter/icon/" + mode.iconPath + "/" + id + "_bg.png"
            }
        }
    }

    /**
     * Changes the parsed items in place and returns that same list. It returns null if parsing
     * yields null or no item array. Errors from a missing asset propagate.
     */
    fun getLocalFilterData(context: Context, model: Model): List<DataItem>? {
        val filterData = FilterData.toBean(getJsonFromAssets(context, model))
        filterData?.item?.forEach { data ->
            data.iconPath = FilterData.getThumbnailPath(model, data.id)
            // Other models keep whatever bgPath the JSON supplied, or null.
            if (model == Model.MAKEUP) {
                data.bgPath = FilterData.getMakeupBgPath(model, data.id)
            }
        }
        return filterData?.item
    }

    private fun getJsonFromAssets(context: Context, model: Model): String {
        // The use block closes the reader, and the file is decoded as UTF-8.
        return context.assets.open(model.filePath).buffered().reader().use { it.readText() }
    }

    /**
     * Same folder prefix as the thumbnail paths, ending with a slash.
     */
    fun getModelIconPath(model: Model): String {
        return "filter/icon/" + model.iconPath + "/"
    }

}
