/*
 * Turns DataItem lists into FilterMode lists grouped by typeId. The entry whose English name is
 * "Original" is kept apart in filterOriginalDataMap.
 */
package com.elletia.camera.util

import android.content.Context

import com.elletia.camera.type.material.DataItem
import com.elletia.camera.widget.selector.CameraFilterSelector

/**
 * 保存filter mode数据
 */
class FilterDataUtil {

    /**
     * typeId -> ArrayList<FilterMode>
     */
    val filterDataMap: HashMap<String, ArrayList<CameraFilterSelector.FilterMode>> = HashMap()

    /**
     * 原始滤镜对象
     */
    val filterOriginalDataMap = HashMap<String, CameraFilterSelector.FilterMode>()

    /**
     * addFilterData to filterDataMap
     */
    fun addFilterData(context: Context , typeId: String , filterDataArray: List<DataItem>?) {
        // For null or empty input, the method returns early and leaves both maps as they were.
        if (filterDataArray == null || filterDataArray.isEmpty()) return
        val filterArrayMode = ArrayList<CameraFilterSelector.FilterMode>()
        val size = filterDataArray.size
        for (index in 0 until size) {
            val datum = filterDataArray[index]
            // id and each language name are force-unwrapped, so a null in any of them throws. The
            // filter-bar flag is true only when extend exists and its filterBar equals 1.
            val filterMode = CameraFilterSelector.FilterMode(
                    typeId, datum.id!!, datum.cn!! , datum.en!! , datum.hk!! , datum.tw!! , datum.bo!! , datum.ug!!,
                    datum.iconPath, datum.algorithmId,
                    datum.extend != null && datum.extend!!.filterBar == 1,
                    datum.bgPath, datum.extend)
            // The "Original" item is left out of the list. If several items match, the last one is
            // kept for that typeId.
            if ("Original" == datum.en) {
                filterOriginalDataMap[typeId] = filterMode
            } else {
                filterArrayMode.add(filterMode)
            }
        }
        // Calling this again with the same typeId replaces the earlier list rather than adding to
        // it.
        filterDataMap[typeId] = filterArrayMode
    }

}
