package com.elletia.camera.mode.photo.classic

import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    private var classicCamera: ClassicCamera? = null
    var isComparing = false
    var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    var realTimeFaceARRender: RealTimeFaceARRender? = null
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    private var segmentDetector: SegmentDetector? = null
    /**
     * One byte per face slot, 27 in all. Most MB ids write the slot matching their number, but
     * MB020 and MB021 write 22 and 23, the catch-light tag goes to 24 and its strength to 25.
     * Values pass through toByte(), so anything above 127 wraps (200 becomes -56).
     */
    private val faceBeautyParams = ByteArray(27)
    /**
     * Body slots 1 to 5 are used. QS001 writes slot 2 and QS002 writes slot 1, so slot order does
     * not follow id order.
     */
    private val bodyBeautyParams = ByteArray(6)
    var isBodyBeautyPrompting = false
    private var curCameraId = 0
    private lateinit var isAiBeautyEnabled: ObservableProvider<Boolean>

    // ---- Beauty selection ----------------------------------------------------

    fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        // A null or unmatched type changes neither body beauty nor segmentation, but the preview
        // fps range below is still reset.
        when {
            type?.typeId == "MB" -> {
                updateBodyBeautyEnabled(false)
                // For MB, segmentation follows the face render's segment state. QS always turns it
                // off.
                segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
            }
            type?.typeId == "QS" -> {
                updateBodyBeautyEnabled(true)
                segmentDetector?.isEnabled = false
            }
        }
        //预览帧率调整
        if (curCameraId == 0 && type?.typeId == "QS") {
            // Camera id 0 with body beauty selected is capped at 24 fps. Every other case gets 30,
            // and the lower bound is 7 in both.
            classicCamera?.setPreviewFpsRange(7, 24)
        } else {
            classicCamera?.setPreviewFpsRange(7, 30)
        }
    }

    fun onBeautyEyeChange(catchLightEnum: CatchLightEnum, mode: CameraBeautySelector.BeautyMode?) {
        // Catch light applies only when no filter mode is set or its algorithmId is 400.
        if (getView_2().currentFilterMode != null && getView_2().currentFilterMode?.algorithmId != 400) {
            return
        }
        // isAiBeautyEnabled is lateinit, so calling this before it is assigned throws.
        if (isAiBeautyEnabled.get()) {
            return
        }
        // When no mode is given, the stored CATCH_LIGHT value is used instead.
        val value = mode?.currentValue ?: BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
        realTimeFaceARRender?.setParams(catchLightEnum.modeId, value)
        faceBeautyParams[24] = catchLightEnum.tag
        Logger.d("ClassicMode", "BeautyEyeChange:$catchLightEnum value:$value")
    }

    fun onBeautyModeSeekBarChanged(mode: CameraBeautySelector.BeautyMode?) {
        Logger.d("ClassicMode", "onBeautyModeSeekBarChanged: typeId:${mode?.typeId} ${mode?.modelId}  value:${mode?.currentValue?.toByte()}")
        when {
            mode != null && mode.typeId == "MB" -> {
                realTimeFaceARRender?.setParams(mode.modelId, mode.currentValue)
                segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
                when (mode.modelId) {
                    "MB006" -> {
                        // The slot keeps the slider value scaled by makeupAlpha. For example, 80 ×
                        // 0.5 gives 40, and with no face render the factor is 1. While the makeup
                        // filter is opening, the slot is forced to 0.
                        faceBeautyParams[6] = (mode.currentValue.toFloat() * (realTimeFaceARRender?.makeupAlpha ?: 1f)).toInt().toByte()
                        if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                            faceBeautyParams[6] = 0
                        }
                    }
                    "MB013" -> {
                        faceBeautyParams[13] = (mode.currentValue.toFloat() * (realTimeFaceARRender?.makeupAlpha ?: 1f)).toInt().toByte()
                        if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                            faceBeautyParams[13] = 0
                        }
                    }
                    "MB016" -> {
                        faceBeautyParams[16] = (mode.currentValue.toFloat() * (realTimeFaceARRender?.makeupAlpha ?: 1f)).toInt().toByte()
                        if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                            faceBeautyParams[16] = 0
                        }
                    }
                    "MB017" -> {
                        // Unlike the other scaled slots, MB017 is not zeroed while makeup is
                        // opening.
                        faceBeautyParams[17] = (mode.currentValue.toFloat() * (realTimeFaceARRender?.makeupAlpha ?: 1f)).toInt().toByte()
                    }
                    "MB020" -> {
                        faceBeautyParams[22] = mode.currentValue.toByte()
                        if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                            faceBeautyParams[22] = 0
                        }
                    }
                    "MB021" -> {
                        faceBeautyParams[23] = mode.currentValue.toByte()
                        if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                            faceBeautyParams[23] = 0
                        }
                    }
                    "MB001" -> {
                        faceBeautyParams[1] = mode.currentValue.toByte()
                        // MB001 also drives the beauty render's alpha, not just its slot.
                        realTimeBeautyRender?.setBeautyAlpha(mode.currentValue)
                    }
                    "MB002" -> faceBeautyParams[2] = mode.currentValue.toByte()
                    "MB003" -> faceBeautyParams[3] = mode.currentValue.toByte()
                    "MB004" -> faceBeautyParams[4] = mode.currentValue.toByte()
                    "MB005" -> faceBeautyParams[5] = mode.currentValue.toByte()
                    "MB007" -> faceBeautyParams[7] = mode.currentValue.toByte()
                    "MB010" -> faceBeautyParams[10] = mode.currentValue.toByte()
                    "MB015" -> faceBeautyParams[15] = mode.currentValue.toByte()
                    "MB018" -> faceBeautyParams[18] = mode.currentValue.toByte()
                    "CATCH_LIGHT" -> faceBeautyParams[25] = mode.currentValue.toByte()
                }
            }
            mode != null && mode.typeId == "QS" -> {
                // Any QS slider change turns body beauty back on.
                updateBodyBeautyEnabled(true)
                realTimeBodyARRender?.setParams(mode.modelId, mode.currentValue)
                Logger.d("ClassicMode", "Body beauty mode: " + mode.modelId)
                when (mode.modelId) {
                    "QS001" -> bodyBeautyParams[2] = mode.currentValue.toByte()
                    "QS002" -> bodyBeautyParams[1] = mode.currentValue.toByte()
                    "QS003" -> bodyBeautyParams[3] = mode.currentValue.toByte()
                    "QS004" -> bodyBeautyParams[4] = mode.currentValue.toByte()
                    "QS005" -> bodyBeautyParams[5] = mode.currentValue.toByte()
                }
            }
        }
    }

    /**
     * The clear type is ignored, and all params are rebuilt.
     */
    fun onBeautyClear(type: CameraBeautySelector.BeautyType?) {
        prepareBeautyParams()
    }

    fun onBeautyRecoverDefault(type: CameraBeautySelector.BeautyType?) {
        prepareBeautyParams()
    }

    fun onFaceTypeChange(faceType: CameraBeautySelector.BeautyMode, currentModeList: ArrayList<CameraBeautySelector.BeautyMode>) {
        // Params are rebuilt before the face-type materials load.
        prepareBeautyParams()
        realTimeFaceARRender?.loadARMaterialsByFaceType(getFaceTypeId(faceType.modelId))
        Logger.d("ClassicMode", "onFaceTypeChange faceType:$faceType  faceTypeId:${getFaceTypeId(faceType.modelId)}")
    }

    /**
     * Unknown or null ids fall back to face type 1.
     */
    private fun getFaceTypeId(faceTypeModelId: String?): Int {
        return when (faceTypeModelId) {
            PhotoBeautyFaceModel.FEATURE_CHILD1.modelId -> 1
            PhotoBeautyFaceModel.FEATURE_CHILD2.modelId -> 2
            PhotoBeautyFaceModel.FEATURE_CHILD3.modelId -> 3
            else -> 1
        }
    }

    fun onBeautyDisappear(beautyType: CameraBeautySelector.BeautyType) {
        // 对比原图时，临时关闭美颜效果
        isComparing = true
        when (beautyType.typeId) {
            PhotoBeautyType.FACE.typeId -> {
                realTimeFaceARRender?.isEnabled = false
                realTimeBeautyRender?.isEnabled = false
            }
            PhotoBeautyType.BODY.typeId -> {
                realTimeBodyARRender?.setParams("QS001", 0)
                realTimeBodyARRender?.setParams("QS002", 0)
                realTimeBodyARRender?.setParams("QS003", 0)
                realTimeBodyARRender?.setParams("QS004", 0)
                realTimeBodyARRender?.setParams("QS005", 0)
                // The view flag must be saved before it is cleared, because onBeautyDisplay
                // restores it from isBodyBeautyPrompting.
                isBodyBeautyPrompting = getView_2().isBeautyBodyEnable
                getView_2().isBeautyBodyEnable = false
            }
        }
    }

    fun onBeautyDisplay(beautyType: CameraBeautySelector.BeautyType) {
        // 对比原图结束，恢复美颜效果
        isComparing = false
        when (beautyType.typeId) {
            PhotoBeautyType.FACE.typeId -> {
                realTimeFaceARRender?.isEnabled = true
                realTimeBeautyRender?.isEnabled = true
            }
            PhotoBeautyType.BODY.typeId -> {
                // Body values are reloaded from BeautyBodyManager, not from bodyBeautyParams. If
                // no current param exists, each one is set to 0.
                realTimeBodyARRender?.setParams("QS001", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS001") ?: 0)
                realTimeBodyARRender?.setParams("QS002", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS002") ?: 0)
                realTimeBodyARRender?.setParams("QS003", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS003") ?: 0)
                realTimeBodyARRender?.setParams("QS004", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS004") ?: 0)
                realTimeBodyARRender?.setParams("QS005", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS005") ?: 0)
                getView_2().isBeautyBodyEnable = isBodyBeautyPrompting
            }
        }
    }
}
