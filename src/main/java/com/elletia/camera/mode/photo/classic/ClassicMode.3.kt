package com.elletia.camera.mode.photo.classic

import android.view.View
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.feature.detect.BodyContourDetector
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.RealTimeAutoLevelAdjustRender
import com.elletia.feature.render.RealTimeBackAWBFilterRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger

/**
 * Classic photo child mode. It owns the real-time beauty, AR, filter and AWB renderers and the
 * body and segment detectors, registering them with the shared renderer and detector managers.
 */
class ClassicMode(
    private val view: ClassicView,
    val eyeSwitchProvider: ObservableProvider<Boolean>,
    private val deviceOrientation: Provider<Int>,
    val hdrSwitchProvider: ObservableProvider<Boolean>,
    val cctStateProvider: Provider<CCTState>,
    val screenFlash: Provider<Boolean>,
    private val bodyRendererCallbackListener: BodyRendererCallbackListener,
    private val isAiBeautyEnabled: ObservableProvider<Boolean> ,
    private val isHdQualityEnabled: ObservableProvider<Boolean> ,// HD capture
) : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    companion object {
        private const val TAG = "ClassicMode"
    }

    private var expindexOnCapture = 0f
    private var curBodyLength = 0

    override fun getView(): ClassicView? {
        return view
    }

    override fun getDeviceOrientation(): Provider<Int>? {
        return deviceOrientation
    }

    var classicCamera: ClassicCamera? = null
        private set

    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeFaceARRender: RealTimeFaceARRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    private var realTimeAutoLevelAdjustRender: RealTimeAutoLevelAdjustRender? = null
    private var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null
    private var realTimeBackAWBFilterRender: RealTimeBackAWBFilterRender? = null
    private var segmentDetector: SegmentDetector? = null

    private var bodyContourDetector: BodyContourDetector? = null

    @Volatile
    private var skipAlgorithmInit = false
    private var frameInfoProvider: FrameInfoProvider? = null
    val faceBeautyParams = ByteArray(27)
    val bodyBeautyParams = ByteArray(6)
    val bodyPoseParams = FloatArray(5)
    val faceAlgoParams = ByteArray(8)
    val filterParams = IntArray(4)
    val portraitParams = ByteArray(5)
    val fdSettingsParams = byteArrayOf(2, 0, 0, 1, 0, 0, 1)
    private var isFaceARRenderEnable = false
    private var isFaceBeautyRenderEnable = false
    private var curCameraId = 0

    private var currentAecLux = 0f
    private var isFrontFlashRealStateOn = false
    private var currentCaptureOrientation = 0

    fun setFrontFlashRealStateOn(frontFlashRealStateOn: Boolean) {
        Logger.d(
            TAG,
            "isFrontFlashRealStateOn:" + frontFlashRealStateOn + "  " + (frontFlashRealStateOn && (expindexOnCapture > 360f))
        )
        isFrontFlashRealStateOn = frontFlashRealStateOn
        // The makeup preview alpha drops to 0 only when the front flash is really on and the
        // capture exposure index is above 360. In any other case the stored index is cleared, so a
        // stale value cannot trigger this on a later flash-state change.
        if (isFrontFlashRealStateOn && (expindexOnCapture > 360f)) {
            setPreviewMakeupAlphaRatio(0f)
        } else {
            expindexOnCapture = 0f
        }
    }

    //拍照
    override fun capture() {
        currentCaptureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation

        // Returns before the expindex is prepared or the camera fires, so a storage error leaves
        // no capture side effects except the recorded orientation.
        if (view.onStorageSpaceError(MediaManager.getAvailableSpace())) return

        // 拍照时候才计算
        prepareExpindexBeforeCapture()

        classicCamera?.capture()

        val ccmFlashMode = ClassicPreferences.getFlashModeOfBack().get()
        // && binds tighter than ||, so this reads (lux > 355 and AUTO) or ON. The flash mode comes
        // from the back-camera preference whatever the current facing is.
        if (currentAecLux > 355f && ccmFlashMode == FlashMode.AUTO || ccmFlashMode === FlashMode.ON) {
            // Nothing in this class turns auto-level back on after this.
            realTimeAutoLevelAdjustRender?.isEnabled = false
        }
        Logger.d(TAG, "currentAecLux: $currentAecLux flashMode: $ccmFlashMode")

        // The comparison is false when wideConfirmHint is null, so the hint is hidden only when it
        // exists and is visible.
        if ((view.wideConfirmHint?.visibility == View.VISIBLE) == true) {
            view.wideConfirmHint?.hide()
        }

        // HD mode toast
        if (isHdQualityEnabled.get() && cameraFacing.get() == CameraFacing.BACK) {
            view.showHDCaptureTips(curOrientation)
        }
    }

    fun hideWideConfirmHint() {
        if ((view.wideConfirmHint?.visibility == View.VISIBLE) == true) {
            view.wideConfirmHint?.hide()
        }
    }

    override fun onZoomStart() {
        if ((view.wideConfirmHint?.visibility == View.VISIBLE) == true) {
            view.wideConfirmHint?.hide()
        }
        // HD mode toast
        if (isHdQualityEnabled.get()) {
            view.showHDZoomTips()
        } else {
            super.onZoomStart()
        }
    }

    fun setExpindexOnCapture(expindexOnCapture: Float) {
        this.expindexOnCapture = expindexOnCapture
    }

    override fun onScreenFrameInfoAvailable(detectorParams: DetectorManager.DetectorParams) {
        // Face data is attached before the RGB frame is handed to the detectors.
        detectorParams.setFaceData(faceData)
        detectorManager.updateRGBData(detectorParams)
    }

    //body
    private fun updateBodyBeautyEnabled(enabled: Boolean) {
        // Body beauty needs the BODY tab, its value state on, AI beauty, eye switch and HD all
        // off, and at most one detected face.
        if (enabled && BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState() && !isAiBeautyEnabled.get() && (!eyeSwitchProvider.get()) && (!isHdQualityEnabled.get()) &&
            faceData.size < 2
        ) {
            bodyContourDetector?.isEnabled = true
            realTimeBodyARRender?.isEnabled = true
        } else if (realTimeBodyARRender?.isEnabled == true) {
            bodyContourDetector?.isEnabled = false
            realTimeBodyARRender?.isEnabled = false
        }
    }

    override fun uninitCameraAlgo() {
        // Without a permission request there is nothing to release, so the super call and all
        // removals are skipped.
        if (!cameraActivity.isPermissionRequested) {
            Logger.d(TAG, "uninitCameraAlgo isPermissionRequested:" +  cameraActivity.isPermissionRequested)
            return
        }
        Logger.d(TAG, "uninitCameraAlgo start")
        super.uninitCameraAlgo()
        // Computed before the renderers below are nulled. It is true when any of these three was
        // already absent, meaning the last init did not finish. @Volatile makes the write visible
        // to other threads.
        skipAlgorithmInit = (realTimeBodyARRender == null || realTimeBeautyRender == null || realTimeMakeupFilterRender == null)

        if (null != realTimeFaceARRender) {
            glRendererManager.removeLocalRenderer(realTimeFaceARRender!!)
            realTimeFaceARRender = null
        }
        if (null != realTimeBeautyRender) {
            glRendererManager.removeLocalRenderer(realTimeBeautyRender!!)
            realTimeBeautyRender = null
        }

        if (null != realTimeMakeupFilterRender) {
            glRendererManager.removeLocalRenderer(realTimeMakeupFilterRender!!)
            realTimeMakeupFilterRender = null
        }

        if (null != frameInfoProvider) {
            glRendererManager.removeLocalRenderer(frameInfoProvider!!)
            frameInfoProvider = null
        }

        if (null != realTimeBodyARRender) {
            glRendererManager.removeLocalRenderer(realTimeBodyARRender!!)
            realTimeBodyARRender = null
        }

        if (null != realTimeFrontAWBFilterRender) {
            glRendererManager.removeLocalRenderer(realTimeFrontAWBFilterRender!!)
            realTimeFrontAWBFilterRender = null
        }

        if (null != realTimeBackAWBFilterRender) {
            glRendererManager.removeLocalRenderer(realTimeBackAWBFilterRender!!)
            realTimeBackAWBFilterRender = null
        }

        if (null != bodyContourDetector) {
            detectorManager.removeDetector(bodyContourDetector!!)
            bodyContourDetector = null
        }

        if (null != segmentDetector) {
            detectorManager.removeDetector(segmentDetector!!)
            segmentDetector = null
        }

        glRendererManager.enableFaceDataSync(false)
        glRendererManager.enableRgbaDataSync(false)
        Logger.d(TAG, "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    private fun updateCameraAlgoParams() {
        Logger.d(TAG, "updateCameraAlgoParams " + BeautyDataUtil.getCurrentBeautyTypeId())

        segmentDetector?.updateCameraInfo(curCameraId, curOrientation)

        bodyContourDetector?.isEnabled =
            BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
        // In a safe-call assignment the right side is evaluated only when the receiver is
        // non-null, so the !! reads the value just set above. The same holds for the body render
        // below.
        bodyContourDetector?.isEnabled = bodyContourDetector?.isEnabled!! && !isAiBeautyEnabled.get()
        bodyContourDetector?.updateCameraInfo(curCameraId, curOrientation)

        // Exactly one of the front and back AWB filters is enabled, chosen by the camera id.
        realTimeFrontAWBFilterRender?.isEnabled = isFrontCameraId(curCameraId.toString())

        realTimeBackAWBFilterRender?.isEnabled = !isFrontCameraId(curCameraId.toString())

        // face beauty
        realTimeBeautyRender?.isEnabled = true

        // Global beautify is on only for camera id 1.
        realTimeBeautyRender?.setGlobalBeautify(curCameraId == 1)

        // If the render is null, the previous flag is kept rather than reset.
        isFaceBeautyRenderEnable = realTimeBeautyRender?.isEnabled ?: isFaceBeautyRenderEnable

        // face ar
        realTimeMakeupFilterRender?.setIsMaleMakeup(isMaleMakeupEnabled().get(), glRendererManager.handler)
        realTimeFaceARRender?.setIsMaleMakeup(isMaleMakeupEnabled().get(), glRendererManager.handler)

        realTimeFaceARRender?.isEnabled = BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.FACE.typeId

        isFaceARRenderEnable = realTimeFaceARRender?.isEnabled ?: isFaceARRenderEnable

        // body
        curBodyLength = 0
        realTimeBodyARRender?.setRendererCallbackListener(bodyRendererCallbackListener)
        realTimeBodyARRender?.isEnabled = BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
        realTimeBodyARRender?.isEnabled = realTimeBodyARRender?.isEnabled!! && !isAiBeautyEnabled.get()
        realTimeBodyARRender?.resetBodyInfo()
        // Clears body state from the previous session and requests the first callback again.
        realTimeBodyARRender?.setNeedToCallBack1stTime(true)


        // 初始化参数设置
        prepareBeautyParams()
        // 滤镜参数设置
        prepareFilterParams()
        // blur
        prepareBlurParams()

        // Turned on only after all params are prepared. uninitCameraAlgo turns face and RGBA sync
        // back off.
        glRendererManager.enableFaceDataSync(true)
        glRendererManager.enableRgbaDataSync(true)
        glRendererManager.enableTextureRotate(true)

    }

}
