/*
 * Caches the guest face-beauty parameters: a lazily built default set, and a current set restored
 * from a JSON preference that falls back to the default face type. Lookups by beauty id read these
 * cached objects and return 0 when none exists. saveCurrentBeautyData copies selector values into
 * the face set or into BeautyBodyManager's body set, then persists them.
 */
package com.elletia.camera.util.beautyprof

import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.widget.CameraBeautySelector

object BeautyProfileManager {
    /**
     * Read as it is (null until getGuestDefaultParams loads it) or through getGuestDefaultParams.
     */
    @get:JvmName("guestDefaultParams")
    var guestDefaultParams: BeautyProfileParams? = null
        private set
    private var guestCurrentParams: BeautyProfileParams? = null

    fun initAllBeautyProfileData() {
        getGuestDefaultParams()
        getGuestCurrentParamsFromLocal()
    }

    fun getGuestCurrentParamsFromLocal(): BeautyProfileParams? {
        // Loaded once; later edits change the cached object in place and reach storage only
        // through saveGuestCurrentParams.
        if (guestCurrentParams == null) {
            val savedJson = CameraPreferences.guestCurrentBeautyFaceParam.get()
            var result: BeautyProfileParams? =
                BeautyProfileParams.parseJson(savedJson)
            // When parsing yields null, the default face type's params become the current set.
            if (result == null) result = ParamsDataSource.getParamByType(ParamsDataSource.DEFAULT_FACE_TYPE)
            guestCurrentParams = result
        }
        return guestCurrentParams
    }

    fun getGuestDefaultParams(): BeautyProfileParams? {
        if (guestDefaultParams == null) {
            guestDefaultParams =
                ParamsDataSource.getParamByType(ParamsDataSource.DEFAULT_FACE_TYPE)
        }
        return guestDefaultParams
    }

    fun getParamsByFaceType(faceType: String?): BeautyProfileParams? {
        // A null face type selects the guest's own current set instead of a preset lookup.
        if (faceType == null) {
            return getGuestCurrentParamsFromLocal()
        }
        return ParamsDataSource.getParamByType(faceType)
    }

    fun saveGuestCurrentParams() {
        CameraPreferences.guestCurrentBeautyFaceParam
            .set(BeautyProfileParams.toJson(guestCurrentParams))
    }

    fun getDefaultValueByModeId(beautyModeId: String): Int {
        val defaultParams = getGuestDefaultParams()
        if (defaultParams != null) {
            return defaultParams.getByBeautyId(beautyModeId)
        }
        return 0
    }

    fun getCurrentValueByModeId(beautyModeId: String): Int {
        val currentParams = getGuestCurrentParamsFromLocal()
        if (currentParams != null) {
            return currentParams.getByBeautyId(beautyModeId)
        }
        return 0
    }

    fun saveCurrentBeautyData(
        beautyTypeId: String,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        if (beautyTypeId == PhotoBeautyType.FACE.typeId) {
            var beautyMode: CameraBeautySelector.BeautyMode
            // Values are copied in list order up to the first mode whose id is "Clear", so [A,
            // Clear, B] updates only A; the save below runs even for an empty list.
            for (i in currentModeList.indices) {
                beautyMode = currentModeList[i]
                if (beautyMode.modelId == "Clear") {
                    break
                }
                val currentParams = getGuestCurrentParamsFromLocal()
                if (currentParams != null) {
                    currentParams.setValueById(beautyMode.modelId, beautyMode.currentValue)
                }
            }
            saveGuestCurrentParams()
        } else if (beautyTypeId == PhotoBeautyType.BODY.typeId) {
            var beautyMode: CameraBeautySelector.BeautyMode
            for (i in currentModeList.indices) {
                beautyMode = currentModeList[i]
                if (beautyMode.modelId == "Clear") {
                    break
                }
                val currentParams = BeautyBodyManager.getCurrentBodyParam()
                if (currentParams != null) {
                    currentParams.setValueById(beautyMode.modelId, beautyMode.currentValue)
                }
            }
            BeautyBodyManager.saveCurrentParams()
        }
    }
}
