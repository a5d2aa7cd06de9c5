package com.elletia.camera.mode.photo.classic

import androidx.lifecycle.Lifecycle
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.feature.detect.BodyContourDetector
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.render.ArHelper
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

class ClassicMode(container: ModeContainer) :
    PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(container), FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    private var classicCamera: ClassicCamera? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null
    private var isMale = false
    var awbFlag = false
    lateinit var isHdQualityEnabled: ObservableProvider<Boolean>
        private set
    lateinit var awbTip: ObservableProvider<Boolean>
        private set
    lateinit var isAiBeautyEnabled: ObservableProvider<Boolean>
        private set
    private val filterParams = IntArray(4)
    private val faceBeautyParams = ByteArray(27)
    private var curFilterMakeupAlpha = 0
    private var isCameraSwitching = false
    var realTimeFaceARRender: RealTimeFaceARRender? = null
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var bodyContourDetector: BodyContourDetector? = null
    private var segmentDetector: SegmentDetector? = null
    private val faceAlgoParams = ByteArray(8)
    private val portraitParams = ByteArray(5)
    private var currentCCTState: CCTState? = null
    private var currentLightState: LightState? = null
    private var needChangeToFemale = false
    private var curCameraId = 0
    private var expindexOnCapture = 0f

    private fun switchMakeupProgressBySex() {
        // needChangeToFemale records that the male layout was applied, so each direction is sent
        // once per change of sex.
        if (!isMale && needChangeToFemale) {
            ThreadManager.runOnMainThread {
                // The flag only flips once the selector exists, so the switch is retried on later
                // calls until the view is ready.
                if (view?.filterSelector != null) {
                    needChangeToFemale = false
                    view?.currentFilterSelector!!.updateInfoAsFacingAndSex(false)
                }
            }
        } else if (isMale && !needChangeToFemale) {
            ThreadManager.runOnMainThread {
                if (view?.filterSelector != null) {
                    needChangeToFemale = true
                    view?.currentFilterSelector!!.updateInfoAsFacingAndSex(true)
                }
            }
        }
    }

    private fun canPromptForMakeup(faces: List<FaceData>): Boolean {
        for (face in faces) {
            // Any face with gender byte 1 allows the prompt; an empty list falls back to the male
            // makeup preference.
            if (face.gender == 1.toByte()) {
                return true
            }
        }
        return isMaleMakeupEnabled().get()
    }

    fun onAutoHdrDetection(enable: Boolean?) {
        // A null result is ignored; the tip and its flag are updated together on the main thread.
        if (enable != null) {
            ThreadManager.getMainHandler().post(
                Runnable {
                    view!!.showTopHdrTip(enable)
                    awbTip.set(enable)
                }
            )
        }
    }

    fun restoreAlgoParams() {
        faceAlgoParams[0] = (if (isDarkCircleEnabled().get()) 1 else 0).toByte()
        faceAlgoParams[1] = (if (isToothWhitenEnabled().get()) 1 else 0).toByte()
        faceAlgoParams[2] = (if (isCleanAcneEnabled().get()) 1 else 0).toByte()
        // Distortion correction and AI beauty are kept exclusive here. This reads the lateinit AI
        // beauty provider, so calling it before that is assigned throws.
        faceAlgoParams[3] = (if (isDistortionCorrectionEnabled().get() && !isAiBeautyEnabled.get()!!) 1 else 0).toByte()
        faceAlgoParams[4] = (if (isAiBeautyEnabled.get()!!) 1 else 0).toByte()
        faceAlgoParams[5] = (if (isMaleMakeupEnabled().get()) 1 else 0).toByte()
        faceAlgoParams[6] = (if (isRemoveNevusEnabled().get()) 1 else 0).toByte()
        faceAlgoParams[7] = (if (isSmileLinesEnabled().get()) 1 else 0).toByte()
        portraitParams[2] = (if (ClassicPreferences.isWaterMarkEnabled.get()) 1 else 0).toByte()
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.setIsMaleMakeup(isMaleMakeupEnabled().get(), glRendererManager?.handler)
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.setIsMaleMakeup(isMaleMakeupEnabled().get(), glRendererManager?.handler)
        }
    }

    override fun onDeviceOrientationChanged(orientation: Int) {
        curOrientation = orientation
        // Detectors get the current camera id with the new orientation.
        if (bodyContourDetector != null) {
            bodyContourDetector!!.updateCameraInfo(curCameraId, curOrientation)
        }
        if (segmentDetector != null) {
            segmentDetector!!.updateCameraInfo(curCameraId, curOrientation)
        }
    }

    override fun getType(): String {
        // While a camera switch is in progress the stored facing is read as the opposite side, so
        // front means the preference still says BACK. Open-eye capture takes priority over every
        // other check, then AI beauty, then HDR, then HD quality alone; the HD flag only picks
        // between the two open-eye codes.
        val isFront =
            ClassicPreferences.cameraFacing.get() == (if (isCameraSwitching) CameraFacing.BACK else CameraFacing.FRONT)
        return if (isFront && ClassicPreferences.captureOpenEyeFront.get() || !isFront && ClassicPreferences.captureOpenEyeBack.get()) {
            if (isFront && ClassicPreferences.isFrontHdQualityEnabled.get() || !isFront && ClassicPreferences.isBackHdQualityEnabled.get()) {
                "6"
            } else {
                "2"
            }
        } else if (isFront && ClassicPreferences.isFrontAiBeautyEnabled.get() || !isFront && ClassicPreferences.isBackAiBeautyEnabled.get()) {
            "4"
        } else if (isFront && ClassicPreferences.captureHdrSwitchFront.get() || !isFront && ClassicPreferences.captureHdrSwitchBack.get()) {
            "3"
        } else if (ClassicPreferences.isBackHdQualityEnabled.get() && !isFront) {
            "7"
        } else if (isFront && ClassicPreferences.isFrontHdQualityEnabled.get()) {
            "5"
        } else {
            "1"
        }
    }

    fun setAIBeautyEnable(enable: Boolean) {
        Logger.d(TAG, "setAIBeautyEnable:$enable")
        // Runs on the GL handler, so the params are only touched on the render thread; with no
        // renderer manager or handler nothing changes.
        glRendererManager?.handler?.post {
            // Distortion correction stays on for camera id 0 even with AI beauty on; on other
            // cameras it is cleared whenever AI beauty is enabled.
            faceAlgoParams[3] = (if (isDistortionCorrectionEnabled().get() && (curCameraId == 0 || !enable)) 1 else 0).toByte()
            faceAlgoParams[4] = (if (enable) 1 else 0).toByte()
            if (enable) {
                updateBodyBeautyEnabled(false)
                if (realTimeBeautyRender != null) {
                    realTimeBeautyRender?.setBeautyAlpha(43)
                }
                if (realTimeFaceARRender != null) {
                    realTimeFaceARRender?.setParams(CatchLightEnum.CATCH_LIGHT_CHILD_NONE.modeId, 0)
                }
            } else {
                updateBodyBeautyEnabled(true)
                if (realTimeBeautyRender != null) {
                    realTimeBeautyRender?.setBeautyAlpha(BeautyProfileManager.getCurrentValueByModeId("MB001"))
                }
                val eyeType =
                    CatchLightEnum.getTypeByTag(BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE").toByte())
                val intensity = BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
                if (realTimeFaceARRender != null) {
                    realTimeFaceARRender?.setParams(eyeType?.modeId, intensity)
                }
            }

            // 直接设置face beauty params
            if (enable) {
                faceBeautyParams[1] = 43
                faceBeautyParams[21] = 4
                faceBeautyParams[24] = CatchLightEnum.CATCH_LIGHT_CHILD_NONE.tag
                faceBeautyParams[25] = 0
                faceBeautyParams[26] = 0
            } else {
                faceBeautyParams[1] = BeautyProfileManager.getCurrentValueByModeId("MB001").toByte()
                faceBeautyParams[21] = 1
                faceBeautyParams[24] = view!!.currentBeautyEyeType.tag
                faceBeautyParams[25] = BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte()
                // 100 only while filter makeup is not opening, otherwise 0.
                faceBeautyParams[26] = (if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mFilterMakeupIsOpening) 100 else 0).toByte()
            }
        }
    }

    fun reopenCamera() {
        val c = classicCamera
        // Cleared before closing so a repeated call finds no camera and does nothing; the camera
        // reopens with its previous id.
        classicCamera = null
        if (c != null) {
            cameraActivity!!.onReopenCamera(aspectRatio.get())
            val oldCameraId = c.getCameraId()
            c.close()
            openCamera(oldCameraId)
        }
    }

    override val counting: Int?
        get() {
            val c = getCamera()
            return c?.counting
        }

    override fun getCurrentCameraId(): String? {
        // Unlike the companion cameraId, this ignores the debug override.
        return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
    }

    override fun onAEExposureChanged(x: Int) {
        super.onAEExposureChanged(x)
        changeMakeupAlphaByAE(x)
    }

    fun changeMakeupAlphaByAE(x: Int) {
        val alphaRatio = ArHelper.getMakeupAlphaRatioFromAE(x)
        if (realTimeMakeupFilterRender != null) {
                realTimeMakeupFilterRender?.setMakeupAlphaFromAE(alphaRatio)
            // Scales the user's makeup alpha by the exposure-derived ratio, e.g. 80 with a ratio
            // of 0.5 gives 40; with no render the ratio falls back to 1.0.
            filterParams[2] = (curFilterMakeupAlpha.toFloat() * (realTimeMakeupFilterRender?.getMakeupAlpha()
                ?: 1.0f)).toInt()
        }
        if (realTimeFaceARRender != null) {
                realTimeFaceARRender?.setMakeupAlphaFromAE(alphaRatio)
            if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mFilterMakeupIsOpening) {
                // Both values are skipped while filter makeup is opening. toByte keeps only the
                // low 8 bits, so a product above 127 wraps to a negative byte.
                faceBeautyParams[6] = ((BeautyProfileManager.getCurrentValueByModeId("MB006")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
                faceBeautyParams[13] = ((BeautyProfileManager.getCurrentValueByModeId("MB013")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
            }
            if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mTurnOffWoCan) {
                faceBeautyParams[16] = ((BeautyProfileManager.getCurrentValueByModeId("MB016")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
            }
            // Unlike the entries above, this one is scaled on every exposure change whenever a
            // face AR render exists.
            faceBeautyParams[17] = ((BeautyProfileManager.getCurrentValueByModeId("MB017")
                .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
        }
    }

    fun onLightStateDetection(lightState: LightState) {
        currentLightState = lightState
    }

    fun onCCTDetection(cct: Int) {
        ThreadManager.runOnMainThread {
            val currentState = lifecycle.currentState
            // The lifecycle and view are read on the main thread; values arriving before CREATED
            // are dropped.
            if (currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view!!.showCCTValue(cct)
            }
        }
    }

    fun onCCTStateDetection(cctState: CCTState) {
        currentCCTState = cctState
    }

    fun onLutWeightDetection(data: FloatArray) {
        if (realTimeFrontAWBFilterRender != null) {
            realTimeFrontAWBFilterRender?.setAWBWeight(data)
        }
    }

    override fun onConvergedImageCaptureScreenFlashShow(isShow: Boolean) {
        super.onConvergedImageCaptureScreenFlashShow(isShow)
        Logger.d(TAG, "ScreenFlashShow expindexOnCapture:$expindexOnCapture")
        setFrontFlashRealStateOn(true)
    }

    companion object {
        private const val TAG = "ClassicMode"
        val cameraId: String
            get() {
                // Any non-negative debug id, including 0, overrides the facing preference.
                if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                    Logger.w(TAG, "debug camera id: " + DebugInfo.VALUE_CAMERA_DEBUG_ID)
                    return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
                }
                return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
            }
    }
}
