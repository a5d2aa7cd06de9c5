package com.elletia.camera.mode.photo.classic

import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

/**
 * Classic photo child mode. It fills the beauty, body, filter and portrait parameter buffers from
 * the preferences and pushes the same values to the real-time renders.
 */
class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    @JvmField
    internal var realTimeFaceARRender: RealTimeFaceARRender? = null
    @JvmField
    internal var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    @JvmField
    internal var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    /**
     * Fixed-size buffers reused on every prepare call. The indices written below must stay within
     * these sizes.
     */
    private val faceBeautyParams = ByteArray(27)
    private val bodyBeautyParams = ByteArray(6)
    private val faceAlgoParams = ByteArray(8)
    private val filterParams = IntArray(4)
    private val portraitParams = ByteArray(5)

    private var segmentDetector: SegmentDetector? = null

    private var curFilterMakeupAlpha: Int = 0

    val isAiBeautyEnabled: ObservableProvider<Boolean> = ClassicPreferences.isAiBeautyEnabled

    private fun prepareBeautyParams() {
        Logger.d(TAG, "prepareBeautyParams")
        val beautyBodyParams = BeautyBodyManager.currentBodyParam
        // Face algorithm switches, 1 = on
        faceAlgoParams[0] =
            if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        // Distortion correction is forced off while AI beauty is on, even if its own switch is
        // set.
        faceAlgoParams[3] =
            if (isDistortionCorrectionEnabled.get() && !isAiBeautyEnabled.get()) 1 else 0
        faceAlgoParams[4] = if (isAiBeautyEnabled.get()) 1 else 0
        faceAlgoParams[5] = if (isMaleMakeupEnabled.get()) 1 else 0
        faceAlgoParams[6] = if (isRemoveNevusEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0

        // Makeup entries are scaled by the render's makeup alpha and zeroed while its filter makeup is on
        faceBeautyParams[0] = 1
        faceBeautyParams[21] =
            if (isAiBeautyEnabled.get()) 4 else 1
        // Under AI beauty the strength is fixed at 43. setBeautyAlpha below uses the same rule, so
        // keep the two in step.
        faceBeautyParams[1] =
            if (isAiBeautyEnabled.get()) 43 else BeautyProfileManager.getCurrentValueByModeId(
                "MB001"
            )
                .toByte()
        faceBeautyParams[2] =
            BeautyProfileManager.getCurrentValueByModeId("MB002").toByte()
        faceBeautyParams[3] =
            BeautyProfileManager.getCurrentValueByModeId("MB003").toByte()
        faceBeautyParams[4] = BeautyProfileManager.getCurrentValueByModeId("MB004")
            .toByte()
        faceBeautyParams[5] =
            BeautyProfileManager.getCurrentValueByModeId("MB005").toByte()
        faceBeautyParams[10] =
            BeautyProfileManager.getCurrentValueByModeId("MB010").toByte()
        // Zero when there is no face AR render or its filter makeup is on; otherwise MB006 is
        // scaled by the render's makeup alpha and truncated, e.g. 60 * 0.5 = 30.
        faceBeautyParams[6] = (if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB006")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        faceBeautyParams[7] =
            BeautyProfileManager.getCurrentValueByModeId("MB007").toByte()

        faceBeautyParams[15] =
            BeautyProfileManager.getCurrentValueByModeId("MB015").toByte()
        faceBeautyParams[13] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB013")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        faceBeautyParams[18] = BeautyProfileManager.getCurrentValueByModeId("MB018")
            .toByte()
        // Index 16 is gated on mTurnOffWoCan, not on mFilterMakeupIsOpening like the other makeup
        // entries.
        faceBeautyParams[16] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mTurnOffWoCan) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB016")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        // Index 17 is never zeroed. With no face AR render it keeps the full MB017 value (factor
        // 1.0).
        faceBeautyParams[17] = (
                (BeautyProfileManager.getCurrentValueByModeId("MB017")
                    .toFloat() *
                        (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                    .toInt()
                ).toByte()
        faceBeautyParams[19] =
            getFaceTypeId(PhotoChildPreferences.beautyFaceFeatureTypeId.get())
                .toByte()
        // Index 20 is always 0 here. Indices 8, 9, 11, 12 and 14 are never written and stay 0.
        faceBeautyParams[20] = 0
        faceBeautyParams[22] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB020")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        // MB021 is cut to a Byte before scaling, so the stored value wraps into -128..127 before
        // the alpha is applied.
        faceBeautyParams[23] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB021")
                .toByte()
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        faceBeautyParams[24] = if (isAiBeautyEnabled.get()) CatchLightEnum.CATCH_LIGHT_CHILD_NONE.tag else
            view.currentBeautyEyeType.tag
        // The value is cut to a Byte before scaling. A null face AR render leaves it unscaled
        // (factor 1.0).
        faceBeautyParams[25] = if (isAiBeautyEnabled.get()) 0 else
            (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
                .toByte()
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
                .toByte()
        // 100 only while a face AR render exists with filter makeup off, else 0.
        faceBeautyParams[26] =
            (if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else 100).toByte()


        // Body values are written only when a current body param exists; otherwise the array keeps
        // its last values. Index 0 is never set, and QS001 goes to 2 while QS002 goes to 1.
        if (beautyBodyParams != null) {
            bodyBeautyParams[2] =
                beautyBodyParams.getByBeautyId("QS001").toByte()
            bodyBeautyParams[1] =
                beautyBodyParams.getByBeautyId("QS002").toByte()
            bodyBeautyParams[3] = beautyBodyParams.getByBeautyId("QS003").toByte()
            bodyBeautyParams[4] = beautyBodyParams.getByBeautyId("QS004").toByte()
            bodyBeautyParams[5] =
                beautyBodyParams.getByBeautyId("QS005").toByte()
        }

        // Hand the current values to the renders on the GL thread
        glRendererManager.handler?.post {
            // Values are read again when the runnable runs, so they can differ from the arrays
            // filled above if a preference changes in between. With no handler nothing is posted.
            realTimeBeautyRender?.setBeautyAlpha(
                if (isAiBeautyEnabled.get()) 43 else BeautyProfileManager.getCurrentValueByModeId(
                    "MB001"
                )
            )
            realTimeFaceARRender?.setParams(
                "MB002",
                BeautyProfileManager.getCurrentValueByModeId("MB002")
            )
            realTimeFaceARRender?.setParams(
                "MB003",
                BeautyProfileManager.getCurrentValueByModeId("MB003")
            )
            realTimeFaceARRender?.setParams(
                "MB004",
                BeautyProfileManager.getCurrentValueByModeId("MB004")
            )
            realTimeFaceARRender?.setParams(
                "MB005",
                BeautyProfileManager.getCurrentValueByModeId("MB005")
            )
            realTimeFaceARRender?.setParams(
                "MB006",
                BeautyProfileManager.getCurrentValueByModeId("MB006")
            )
            realTimeFaceARRender?.setParams(
                "MB007",
                BeautyProfileManager.getCurrentValueByModeId("MB007")
            )
            realTimeFaceARRender?.setParams(
                "MB010",
                BeautyProfileManager.getCurrentValueByModeId("MB010")
            )
            realTimeFaceARRender?.setParams(
                "MB013",
                BeautyProfileManager.getCurrentValueByModeId("MB013")
            )
            realTimeFaceARRender?.setParams(
                "MB015",
                BeautyProfileManager.getCurrentValueByModeId("MB015")
            )
            realTimeFaceARRender?.setParams(
                "MB016",
                BeautyProfileManager.getCurrentValueByModeId("MB016")
            )
            realTimeFaceARRender?.setParams(
                "MB017",
                BeautyProfileManager.getCurrentValueByModeId("MB017")
            )
            realTimeFaceARRender?.setParams(
                "MB018",
                BeautyProfileManager.getCurrentValueByModeId("MB018")
            )
            realTimeFaceARRender?.setParams(
                "MB020",
                BeautyProfileManager.getCurrentValueByModeId("MB020")
            )
            realTimeFaceARRender?.setParams(
                "MB021",
                BeautyProfileManager.getCurrentValueByModeId("MB021")
            )


            if (isAiBeautyEnabled.get()) {
                realTimeFaceARRender?.setParams(CatchLightEnum.CATCH_LIGHT_CHILD_NONE.modeId, 0)
            } else {
                // This reads the catch-light type from the profile, while index 24 above comes
                // from the view's current eye type.
                val eyeType = CatchLightEnum.getTypeByTag(
                    BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE")
                        .toByte()
                )
                // An unknown tag gives a null eyeType, and then a null mode id is passed.
                realTimeFaceARRender?.setParams(
                    eyeType?.modeId,
                    BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
                )
            }

            if (beautyBodyParams != null) {
                realTimeBodyARRender?.setParams(
                    "QS001",
                    beautyBodyParams.getByBeautyId("QS001")
                )
                realTimeBodyARRender?.setParams(
                    "QS002",
                    beautyBodyParams.getByBeautyId("QS002")
                )
                realTimeBodyARRender?.setParams(
                    "QS003",
                    beautyBodyParams.getByBeautyId("QS003")
                )
                realTimeBodyARRender?.setParams(
                    "QS004",
                    beautyBodyParams.getByBeautyId("QS004")
                )
                realTimeBodyARRender?.setParams(
                    "QS005",
                    beautyBodyParams.getByBeautyId("QS005")
                )
            }
            // Segmentation follows the face AR render; with no render it is disabled.
            segmentDetector?.setEnabled(realTimeFaceARRender?.isSegmentOpen() ?: false)
        }
    }

    private fun prepareFilterParams() {
        filterParams[0] = 400
        filterParams[1] = 100
        curFilterMakeupAlpha = 100
        // 100 scaled by the makeup filter render's alpha, e.g. alpha 0.75 gives 75; with no render
        // it stays 100. Index 3 is not set here.
        filterParams[2] =
            (100 * if (this.realTimeMakeupFilterRender != null) this.realTimeMakeupFilterRender!!.getMakeupAlpha() else 1.0f).toInt()

        glRendererManager.handler?.post {
            // The view's filter mode is read when the runnable runs on the GL thread, not when it
            // is posted.
            setFilterMode(view.currentFilterMode)
        }
    }

    private fun prepareBlurParams() {
        // Only index 2 is set here. The other portrait entries keep their previous values.
        portraitParams[2] = if (ClassicPreferences.isWaterMarkEnabled.get()) 1 else 0
    }

    /**
     * Only "MB" and "QS" selections are applied; a null mode or any other type is ignored.
     */
    fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?) {
        if (beautyMode?.typeId == "MB") {
            realTimeFaceARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
        } else if (beautyMode?.typeId == "QS") {
            // Body beauty is switched on before the value is passed, so the render gets it with
            // the body path enabled.
            updateBodyBeautyEnabled(true)
            realTimeBodyARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
        }
    }

    companion object {
        private const val TAG = "ClassicMode"
        /**
         * A debug id of 0 or more overrides the preference. Otherwise front facing maps to "1" and
         * anything else to "0".
         */
        val cameraId: String
            get() {
                if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                    Logger.w(
                        TAG,
                        "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}"
                    )
                    return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
                }

                val cameraFacing: CameraFacing = ClassicPreferences.cameraFacing.get()
                return (if ((cameraFacing == CameraFacing.FRONT)) "1" else "0")
            }
    }
}
