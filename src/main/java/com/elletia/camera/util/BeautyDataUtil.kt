/*
 * Builds the beauty selector's data from a list of IBeautyTypeData, resolving names and drawables
 * through Resources. initBeautyData creates one BeautyType per entry, and fills the face and body
 * mode lists through setBeautyModeData. Those lists are also reachable from beautyDataMap. The
 * companion holds the selected face and body mode ids and the current type id, which all instances
 * share; recoverBeautyDataIndicate resets them. setCurrentFaceType later copies the saved face
 * feature preference onto a mode map.
 */
package com.elletia.camera.util

import android.content.res.Resources

import com.ralvilia.cam.R
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.IBeautyTypeData
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.library.util.Logger

/**
 * beauty data
 */
class BeautyDataUtil {

    /**
     * typeId -> beauty modes
     */
    val beautyDataMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>> = HashMap()

    /**
     * beauty type list
     */
    val beautyTypeList = ArrayList<CameraBeautySelector.BeautyType>()

    /**
     * face
     */
    private val beautyFaceList = ArrayList<CameraBeautySelector.BeautyMode>()

    /**
     * body
     */
    private val beautyBodyList = ArrayList<CameraBeautySelector.BeautyMode>()

    /**
     * initBeautyData
     */
    fun initBeautyData(resources: Resources, beautyTypeDataList: ArrayList<IBeautyTypeData>) {
        // Both lists go into the map before they are filled. The map holds these same list
        // objects, so the modes added later show up under the FACE and BODY typeIds.
        beautyDataMap[PhotoBeautyType.FACE.typeId] = beautyFaceList
        beautyDataMap[PhotoBeautyType.BODY.typeId] = beautyBodyList
        for (beautyType in beautyTypeDataList) {
            val beautyTypeSelector = CameraBeautySelector.BeautyType(beautyType.typeId,
                    resources.getString(beautyType.typeNameId),
                    resources.getDrawable(beautyType.drawableSelectedId, null),
                    beautyType.defaultSelectModeId
            )
            beautyTypeList.add(beautyTypeSelector)
            if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
                setBeautyModeData(beautyType, beautyFaceList, resources)
                // An id stored earlier in the companion wins over the type's default, so a
                // selection survives a rebuild. On the first call the id is null, so the default
                // is written back for later calls.
                val selectModeChildId = faceSelectModeId ?: beautyType.defaultSelectModeId
                faceSelectModeId = selectModeChildId
                beautyTypeSelector.selectChildModeId = selectModeChildId
            } else if (beautyType.typeId == PhotoBeautyType.BODY.typeId) {
                // This mirrors the face branch using bodySelectModeId. A type that is neither face
                // nor body still goes into beautyTypeList, but it gets no modes and no map entry.
                setBeautyModeData(beautyType, beautyBodyList, resources)
                val selectModeChildId = bodySelectModeId ?: beautyType.defaultSelectModeId
                bodySelectModeId = selectModeChildId
                beautyTypeSelector.selectChildModeId = selectModeChildId
            }
        }
    }

    /**
     * setBeautyModeData
     */
    private fun setBeautyModeData(beautyTypeData: IBeautyTypeData, beautyList: MutableList<CameraBeautySelector.BeautyMode>, resources: Resources) {
        val modelDataArray = beautyTypeData.modelArray
        for (modelData in modelDataArray) {
            // This is a var because a model with child data replaces it with a BeautyParentMode
            // wrapper.
            var beautyMode = CameraBeautySelector.BeautyMode(modelData.modelId, modelData.typeId,
                    resources.getString(modelData.modelNameId),
                    resources.getDrawable(modelData.drawableNormalId, null),
                    resources.getDrawable(modelData.drawableChecked, null),
                    modelData.cleanValue, modelData.displayValueDistance, false,
                    false, modelData.assistValue)
            if (modelData.childModeData != null) {
                val beautyDataChildArray = ArrayList<CameraBeautySelector.BeautyChildMode>()
                // beautyMode is reassigned to the parent wrapper before the child loop runs. Each
                // child built below is therefore given the parent as its owner, not the plain
                // mode.
                beautyMode = if (modelData.modelId == PhotoBeautyFaceModel.FEATURE.modelId) {
                    // 面部特征
                    CameraBeautySelector.BeautyParentMode(beautyMode, beautyDataChildArray, PhotoChildPreferences.beautyFaceFeatureTypeId.get(), false, false)
                } else {
                    CameraBeautySelector.BeautyParentMode(beautyMode, beautyDataChildArray)
                }
                // The children are added to the array that the parent already holds, so the parent
                // sees them without being rebuilt.
                for (beautyChildData in modelData.childModeData!!) {
                    val beautyModeChild = CameraBeautySelector.BeautyChildMode(
                            beautyChildData.modelId, beautyChildData.typeId,
                            resources.getString(beautyChildData.modelNameId),
                            resources.getDrawable(beautyChildData.drawableNormalId, null),
                            resources.getDrawable(beautyChildData.drawableChecked, null),
                            beautyChildData.cleanValue, beautyChildData.displayValueDistance, beautyMode)
                    beautyDataChildArray.add(beautyModeChild)
                }
            }
            beautyList.add(beautyMode)
            // Each mode with children is followed by a blank separator entry, which has empty ids
            // and a true flag. For models [A, B with children, C] the list becomes [A, B parent,
            // separator, C].
            if (modelData.childModeData != null) {
                beautyList.add(CameraBeautySelector.BeautyMode("", "", "",
                        resources.getDrawable(R.drawable.ic_photo_beauty_space_line, null),
                        resources.getDrawable(R.drawable.ic_photo_beauty_space_line, null),
                        0, 0, true))
            }
        }
    }

    companion object {
        /**
         * These fields live in the companion object, so every BeautyDataUtil instance reads and
         * writes the same values.
         */
        var currentBeautyTypeId: String = PhotoBeautyType.FACE.typeId
        var faceSelectModeId: String? = null
        var bodySelectModeId: String? = null

        /**
         * recoverBeautyDataIndicate
         */
        fun recoverBeautyDataIndicate() {
            // This restores the state the first initBeautyData call expects: the face type is
            // current, and no mode ids are stored, so the defaults apply again.
            currentBeautyTypeId = PhotoBeautyType.FACE.typeId
            faceSelectModeId = null
            bodySelectModeId = null
        }
    }

    /**
     * Applies the saved face feature child mode to the face feature parent mode
     */
    fun setCurrentFaceType(beautyMap: HashMap<String, ArrayList<CameraBeautySelector.BeautyMode>>?) {
        // A null map, or a map without a face entry, leaves everything unchanged.
        if (beautyMap == null) return
        beautyMap[PhotoBeautyType.FACE.typeId]?.forEach {
            // Only the FEATURE mode that was wrapped as a BeautyParentMode gets the saved child
            // id; other face modes are skipped.
            if (it.modelId == PhotoBeautyFaceModel.FEATURE.modelId && it is CameraBeautySelector.BeautyParentMode) {
                val beautyParentMode = it
                beautyParentMode.selectChildModeId = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
                Logger.d("AbsResourceBeauty", "selectChildModeId:${beautyParentMode.selectChildModeId}")
            }
        }
    }

}
