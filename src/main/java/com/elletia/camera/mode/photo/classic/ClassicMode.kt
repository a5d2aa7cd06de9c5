/*
 * Runs the classic photo mode under its photo parent. Resume builds the algorithm pipeline with
 * initCameraAlgo, configures it with updateCameraAlgoParams and opens the camera; pause tears the
 * pipeline down and closes the camera. Each opened ClassicCamera adds its own renderers to the GL
 * renderer manager until beforeCloseCamera removes them. Settings that change camera setup null
 * classicCamera, close it and open a new one, so every use of classicCamera allows for null.
 * Callbacks for faces, exposure index, AE, lux and colour temperature steer preview frame rate,
 * makeup strength and hints, while beauty edits update both the renders and the parameter arrays.
 */
package com.elletia.camera.mode.photo.classic

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Trace
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.elletia.bodydetect.BodyContourInfo
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.mode.photo.PhotoView
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.util.doValueAnimator
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.detect.BodyContourDetector
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.gl.TextureInfo
import com.elletia.feature.render.ArHelper
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.RealTimeAutoLevelAdjustRender
import com.elletia.feature.render.RealTimeBackAWBFilterRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.HidlClientCallback
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

/**
 * 经典模式
 *
 * Classic photo child mode. It owns the real-time beauty, AR, filter and AWB renderers and the
 * body and segment detectors, registering them with the shared renderer and detector managers.
 * It also fills the beauty, body, filter and portrait parameter buffers from
 * the preferences and pushes the same values to the real-time renders.
 */
class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(), FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    /**
     * Renderers supplied by the open ClassicCamera; each is added to the GL renderer manager in
     * onCameraOpened and removed in beforeCloseCamera, so the list only exists while a camera is
     * open.
     */
    private var cameraRenderers: List<GLRendererManager.Renderer>? = null
    /**
     * Thumbnail renderer of the open camera, registered with the extra true flag in onCameraOpened
     * and removed and nulled again in beforeCloseCamera.
     */
    private var continuousThumbnailCapturer: GLRendererManager.Renderer? = null
    /**
     * Set in onCameraOpened; every close path clears it before closing, so calls that arrive
     * during a reopen see null and skip the camera instead of using one that is being closed.
     */
    var classicCamera: ClassicCamera? = null
        private set
    /**
     * The three public renders below are created in initCameraAlgo only when the activity reports
     * beauty ready, and uninitCameraAlgo removes them and sets them back to null.
     */
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    var realTimeFaceARRender: RealTimeFaceARRender? = null
    var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    private var frameInfoProvider: FrameInfoProvider? = null
    private var segmentDetector: SegmentDetector? = null
    private var bodyContourDetector: BodyContourDetector? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null
    private var realTimeBackAWBFilterRender: RealTimeBackAWBFilterRender? = null
    private var realTimeAutoLevelAdjustRender: RealTimeAutoLevelAdjustRender? = null
    /**
     * Fades preview makeup back in after a front screen flash; its listeners are stripped before
     * each end() so an old run cannot reset flags that belong to a newer capture.
     */
    private var doRecoverMakeupValueAnimator: ValueAnimator? = null
    /**
     * Set by uninitCameraAlgo when the body, beauty or makeup render was missing; the next
     * initCameraAlgo then builds nothing and clears it, so it suppresses exactly one init.
     * Volatile makes the write visible to whichever thread calls next.
     */
    @Volatile
    private var skipAlgorithmInit = false
    /**
     * Counts of consecutive frames with and without faces for dynamicFrameRateAdjust; incrementing
     * one resets the other to zero.
     */
    private var hasFaceCnt = 0
    private var nonFaceCnt = 0
    /**
     * Reset to 0 by updateCameraAlgoParams; while positive it shifts the first face rectangle in
     * adaptFaceRectForBodyBeauty and blocks makeup prompting in onFaceDetection.
     */
    var curBodyLength = 0
    /**
     * Device orientation saved when a still or burst capture starts; deviceOrientation reports
     * this snapshot rather than the live value.
     */
    private var currentCaptureOrientation = 0
    /**
     * Exposure index cached at capture; above 360 the screen-flash path drops preview makeup alpha
     * to zero and later animates it back.
     */
    private var expindexOnCapture = 0f
    /**
     * Index layout comes from the write sites: [1] beauty strength, [6], [13], [16], [17], [22],
     * [23] and [25] makeup-scaled values, [19] face type id, [21] set to 4 or 1 by AI beauty, [24]
     * catch-light tag and [26] either 100 or 0.
     */
    val faceBeautyParams = ByteArray(27) // 美颜参数: 脸型(BYTE 27个)
    /**
     * Entries 1 to 5 hold QS002, QS001, QS003, QS004 and QS005 in that order; entry 0 is not
     * written in this class.
     */
    val bodyBeautyParams = ByteArray(6) // 美颜参数(BYTE 6个)
    /**
     * Written only by bodyContourResultCallback: four box coordinates divided by frame width or
     * height, then the fifth box value unscaled.
     */
    val bodyPoseParams = FloatArray(5) // 体态(FLOAT 5个)
    /**
     * Each entry is 1 or 0; prepareBeautyParams, setAIBeautyEnable and restoreAlgoParams all write
     * it but use different rules for entry 3.
     */
    val faceAlgoParams = ByteArray(8) // 美颜参数: 算法(BYTE 8个)
    /**
     * [0] filter algorithm id, [1] filter progress, [2] makeup progress times the makeup render's
     * alpha; [3] is not written in this class.
     */
    val filterParams = IntArray(4) // 美颜参数: 滤镜(INT 4个)
    /**
     * Only entry 2 is written here, holding the watermark preference as 1 or 0.
     */
    val portraitParams = ByteArray(5) // 美颜参数: 微整形(BYTE 5个)
    /**
     * Starts with fixed values and is never changed by this class.
     */
    val fdSettingsParams = byteArrayOf(2, 0, 0, 1, 0, 0, 1) // fdSettings(BYTE 7个)
    private val classicView: ClassicView
    /**
     * Returns currentCaptureOrientation, the orientation saved at capture, not the live sensor
     * orientation.
     */
    override val deviceOrientation: Provider<Int>
    val eyeSwitchProvider: ObservableProvider<Boolean>
    val hdrSwitchProvider: ObservableProvider<Boolean>
    /**
     * Reports the last state passed to onCCTStateDetection.
     */
    val cctStateProvider: Provider<CCTState>
    val screenFlash: Provider<Boolean>
    /**
     * Unscaled makeup progress of the current filter; filterParams[2] is this value times the
     * makeup render's alpha, e.g. 80 with alpha 0.5 gives 40.
     */
    private var curFilterMakeupAlpha = 0
    /**
     * Saved enable flags: setArDisable stores the renders' current flags here and
     * restoreArAvailability writes them back.
     */
    private var isFilterRenderEnable = false
    private var isFaceARRenderEnable = false
    private var isFaceBeautyRenderEnable = false
    /**
     * Passed to updateBodyBeautyEnabled on every face detection; false between setArDisable and
     * restoreArAvailability.
     */
    private var isBodyBeautyEnable = true
    /**
     * Updated by the detection callbacks near the end of the class; currentLightState decides the
     * AUTO case of screenFlash.
     */
    private var currentCCTState = CCTState.UNKNOWN
    private var currentLightState = LightState.UNKNOWN
    /**
     * True while the user compares against the unbeautified preview; onBeautyDisplay and onResume
     * set it back to false.
     */
    var isComparing = false
    private var awbFlag = false
    /**
     * True from switchCamera until the new camera opens; getType reads it to interpret the facing
     * preference inverted.
     */
    private var isCameraSwitching = false
    /**
     * True while a front screen flash is in effect; together with expindexOnCapture above 360 it
     * stops onFrameExpindexDetection from adjusting makeup.
     */
    private var isFrontFlashRealStateOn = false
    private var isMale = false
    /**
     * Remembers whether the selector was last switched to the male variant, so
     * switchMakeupProgressBySex posts only when the detected sex changes.
     */
    private var needChangeToFemale = false
    /**
     * Mirrors the last preview fps range requested by onCameraOpened or dynamicFrameRateAdjust:
     * true for 7-24, false for 7-30.
     */
    private var isPreview24Fps = false
    /**
     * True once the makeup prompt conditions in onFaceDetection have held; cleared when any of
     * them fails and on pause.
     */
    private var isMakeupPrompting = false
    /**
     * Holds the view's body-beauty flag while comparing so onBeautyDisplay can put it back.
     */
    var isBodyBeautyPrompting = false
    /**
     * 1 for the front camera id, 0 otherwise; set in onCameraOpened and passed to the detectors,
     * AWB selection and fps rules.
     */
    private var curCameraId = 0
    /**
     * Last AEC lux value; capture compares it with 355 when deciding whether to pause auto level.
     */
    private var currentAecLux = 0f
    /**
     * Last preview exposure index, copied into expindexOnCapture when a capture starts.
     */
    private var currentExpindex = 0f


    /**
     * Always forwards the result, null included, to the body render; pose params change only when
     * at least one body is found, so otherwise they keep the last body. Example: box 360, 320,
     * 540, 960, 0.9 on a 720x1280 frame gives 0.5, 0.25, 0.75, 0.75, 0.9.
     */
    private val bodyContourResultCallback = object : DetectorManager.DetectorCallBack<BodyContourInfo> {
        override fun onDetectResult(result: BodyContourInfo?) {
            realTimeBodyARRender?.onBodyDetection(result)
            if (result != null && result.bodyNum > 0) {
                bodyPoseParams[0] = result.bodyContourBox[0] / result.width
                bodyPoseParams[1] = result.bodyContourBox[1] / result.height
                bodyPoseParams[2] = result.bodyContourBox[2] / result.width
                bodyPoseParams[3] = result.bodyContourBox[3] / result.height
                bodyPoseParams[4] = result.bodyContourBox[4]
                if (DebugInfo.IS_DEBUG_LOGGABLE)
                    Logger.d(TAG, "onDetectResult bodyPoseParams:{${bodyPoseParams[0]}, ${bodyPoseParams[1]}, ${bodyPoseParams[2]}, ${bodyPoseParams[3]}, ${bodyPoseParams[4]}}")
            }
        }

        // Clears the body render's tracked body but leaves bodyPoseParams holding the last values.
        override fun onDetectorReset() {
            super.onDetectorReset()
            realTimeBodyARRender?.resetBodyInfo()
        }
    }
    
    /**
     * Hands the segmentation mask texture id and size to the face AR render, the only consumer of
     * this detector's output here.
     */
    private val segmentResultCallback = object : DetectorManager.DetectorCallBack<TextureInfo> {
        override fun onDetectResult(pSegmentResult: TextureInfo?) {
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.setFabbyMaskTexture(pSegmentResult!!.textureID, pSegmentResult.width, pSegmentResult.height)
            }
        }

        override fun onDetectorReset() {
            super.onDetectorReset()
        }
    }
    
    /**
     * Attached to the body render in updateCameraAlgoParams.
     */
    private val bodyRendererCallbackListener = BodyRendererCallbackListener(this)
    
    /**
     * Installed on the HIDL client in onResume and removed by passing null in onPause; only
     * preview frames are acted on.
     */
    private val hidlPreviewCallback = object : HidlClientCallback {
        override fun onDataCallback(type: Int, dataName: String, data: ByteArray) {
            super.onDataCallback(type, dataName, data)
        }

        override fun onNotifyCallback(msgType: Int) {
            super.onNotifyCallback(msgType)
        }

        override fun onPreviewCallback(dataType: Int, data: ByteArray, width: Int, height: Int, timeStamp: Long) {
            super.onPreviewCallback(dataType, data, width, height, timeStamp)
            // Stores the frame keyed by its timestamp so the RGBA sync controller can pair it with
            // the GL frame of the same time; nothing is stored while the controller is null.
            glRendererManager.rgbaSyncController?.setDataWithTimestamp(timeStamp, GLRendererManager.PreviewData(width, height, data))
            if (DebugInfo.IS_DEBUG_LOGGABLE)
                Logger.d(TAG, "onPreviewCallback with dataType($dataType) width($width) height($height) timestamp($timeStamp)")
        }
    }

    val awbTip: ObservableProvider<Boolean>
    val isAiBeautyEnabled: ObservableProvider<Boolean>
    val isHdQualityEnabled: ObservableProvider<Boolean>
    
    /**
     * Builds the providers; most read and write a front/back pair of preferences chosen by
     * cameraFacing at call time, so the same provider reports a different value after a camera
     * switch.
     */
    init {
        classicView = ClassicView(this, lifecycle)

        // The setter stores the eye switch for the current facing and turns body beauty off while
        // it is on; the change listener then reopens the camera through switchOpenEyeCamera.
        eyeSwitchProvider = run {
            val first = object : SettableProvider<Boolean> {
                override fun set(isSwitchOn: Boolean) {
                    if (cameraFacing.get() == CameraFacing.BACK) {
                        ClassicPreferences.captureOpenEyeBack.set(isSwitchOn)
                    } else {
                        ClassicPreferences.captureOpenEyeFront.set(isSwitchOn)
                    }

                    // enable 时，关闭 身体美型功能
                    // disable 时，打开 身体美型功能
                    if (isSwitchOn) {
                        updateBodyBeautyEnabled(false)
                    } else {
                        updateBodyBeautyEnabled(true)
                    }
                }

                override fun get(): Boolean {
                    return if (cameraFacing.get() == CameraFacing.BACK) {
                        ClassicPreferences.captureOpenEyeBack.get()
                    } else {
                        ClassicPreferences.captureOpenEyeFront.get()
                    }
                }
            }

            val second = object : ObservableProvider.OnValueChangeListener<Boolean> {
                override fun onValueChanged(enabled: Boolean) {
                    switchOpenEyeCamera()
                }
            }

            ObservableProvider(first, second)
        }

        // Plain per-facing preference with no change listener; dynamicFrameRateAdjust reads it on
        // each face detection.
        hdrSwitchProvider = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                if (cameraFacing.get() == CameraFacing.BACK) {
                    ClassicPreferences.captureHdrSwitchBack.set(isSwitchOn)
                } else {
                    ClassicPreferences.captureHdrSwitchFront.set(isSwitchOn)
                }
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.BACK) {
                    ClassicPreferences.captureHdrSwitchBack.get()
                } else {
                    ClassicPreferences.captureHdrSwitchFront.get()
                }
            }
        })

        deviceOrientation = object : Provider<Int> {
            override fun get(): Int {
                return currentCaptureOrientation
            }
        }

        cctStateProvider = object : Provider<CCTState> {
            override fun get(): CCTState {
                return currentCCTState
            }
        }

        // Front camera only: ON always flashes, AUTO flashes only when the last light state was
        // DARK, OFF and TORCH never do; the back camera always reports false.
        screenFlash = object : Provider<Boolean> {
            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    val flash = when (flashModeProvider.get()) {
                        FlashMode.ON -> true
                        FlashMode.AUTO -> currentLightState == LightState.DARK
                        FlashMode.OFF, FlashMode.TORCH -> false
                    }
                    flash
                } else false
            }
        }

        // Backs awbTip with awbFlag; onAutoHdrDetection sets it on the main thread.
        awbTip = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                awbFlag = isSwitchOn
            }

            override fun get(): Boolean {
                return awbFlag
            }
        })

        // The setter pushes AI beauty into the renders and parameter bytes, stores it for the
        // current facing, then calls switchSatCamera, which may reopen the camera on id "1".
        isAiBeautyEnabled = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                setAIBeautyEnable(isSwitchOn)
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontAiBeautyEnabled.set(isSwitchOn)
                } else {
                    ClassicPreferences.isBackAiBeautyEnabled.set(isSwitchOn)
                }
                switchSatCamera("1")
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontAiBeautyEnabled.get()
                } else {
                    ClassicPreferences.isBackAiBeautyEnabled.get()
                }
            }
        })

        // Enabling HD turns body beauty off and disabling turns it back on; the camera is then
        // reopened because getAspectRatioInfo picks sizes using this flag.
        isHdQualityEnabled = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontHdQualityEnabled.set(isSwitchOn)
                } else {
                    ClassicPreferences.isBackHdQualityEnabled.set(isSwitchOn)
                }

                // enable 时，关闭 身体美型功能
                // disable 时，打开 身体美型功能
                if (isSwitchOn) {
                    updateBodyBeautyEnabled(false)
                } else {
                    updateBodyBeautyEnabled(true)
                }
                reopenCamera()
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontHdQualityEnabled.get()
                } else {
                    ClassicPreferences.isBackHdQualityEnabled.get()
                }
            }
        })
    }

    /**
     * Creates each detector and render only while its field is null, so repeated calls never
     * register anything twice. Nothing is built when the algorithm debug flag is off or
     * skipAlgorithmInit is set, but the skip flag is cleared either way.
     */
    override fun initCameraAlgo() {
        Logger.d("ClassicMode", "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            val profile = AppProfile("InitAlgo")
            // The nested finally blocks end the trace section and stop the profile even if a
            // constructor throws, keeping begin and end calls paired.
            try {
                profile.start()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("InitAlgo")
                    }
                    if (frameInfoProvider == null) {
                        // Frame size follows the current aspect ratio; setAspectRatio later
                        // resizes this provider.
                        val size = getFrameDataSize(aspectRatio.get())
                        frameInfoProvider = FrameInfoProvider(size.width, size.height, this, false).apply {
                            isEnabled = true
                            glRendererManager.addLocalRenderer(this)
                        }
                    }
                    if (segmentDetector == null) {
                        segmentDetector = SegmentDetector(false).apply {
                            setDetectorCallBack(segmentResultCallback)
                            triggerType = 3
                            detectorManager.addDetector(this)
                        }
                    }
                    if (bodyContourDetector == null) {
                        bodyContourDetector = BodyContourDetector(BodyContourDetector.BODY_DETECTOR_TYPE_PHOTO).apply {
                            setDetectorCallBack(bodyContourResultCallback)
                            triggerType = 3
                            detectorManager.addDetector(this)
                        }
                    }
                    // The AWB, beauty, makeup, face AR and body renders need the activity's beauty
                    // data ready; otherwise they stay null and updateCameraAlgoParams skips them.
                    if (cameraActivity.isBeautyReady) {
                        (realTimeFrontAWBFilterRender ?: RealTimeFrontAWBFilterRender().apply {
                            // The elvis-with-apply form creates and registers the render only when
                            // the field is null; the expression's value is discarded.
                            realTimeFrontAWBFilterRender = this
                            glRendererManager.addLocalRenderer(this)
                        })
                        (realTimeBackAWBFilterRender ?: RealTimeBackAWBFilterRender().apply {
                            realTimeBackAWBFilterRender = this
                            glRendererManager.addLocalRenderer(this)
                        })
                        if (realTimeBeautyRender == null) { // 美颜
                            realTimeBeautyRender = RealTimeBeautyRender().apply {
                                glRendererManager.addLocalRenderer(this)
                            }
                        }
                        if (realTimeMakeupFilterRender == null) {
                            realTimeMakeupFilterRender = RealTimeMakeupFilterRender().apply {
                                // Only the makeup filter render is enabled at creation;
                                // updateCameraAlgoParams sets the other renders' flags.
                                isEnabled = true
                                glRendererManager.addLocalRenderer(this)
                            }
                        }
                        (realTimeFaceARRender ?: run {
                            // Stored face type model id mapped by getFaceTypeId, so an unknown or
                            // missing id starts the render with type 1.
                            val typeId = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
                            RealTimeFaceARRender(getFaceTypeId(typeId)).apply {
                                realTimeFaceARRender = this
                                glRendererManager.addLocalRenderer(this)
                                Logger.d("ClassicMode", "InitFaceTypeId:$typeId  ${realTimeFaceARRender?.isEnabled}")
                            }
                        })
                        // The value is dropped, so only the getter's effect (loading the defaults)
                        // matters here.
                        BeautyProfileManager.getGuestDefaultParams()
                        if (realTimeBodyARRender == null) {
                            realTimeBodyARRender = RealTimeBodyARRender().apply {
                                glRendererManager.addLocalRenderer(this)
                            }
                        }
                    }
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            } finally {
                profile.stop()
            }
        }
        // Cleared even when this call was skipped, so skipAlgorithmInit suppresses a single init
        // only.
        skipAlgorithmInit = false
        Logger.d("ClassicMode", "initCameraAlgo end")
    }

    /**
     * Early open: when the activity asks to speed up opening and permission was requested, the
     * camera opens here; the flag is cleared first so this happens once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val profile = AppProfile("ClassicMode.onCreate()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onCreate()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onCreate()")
                    }
                    super.onCreate(savedInstanceState)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                if (cameraActivity.speedUpOpenCamera && cameraActivity.isPermissionRequested) {
                    cameraActivity.speedUpOpenCamera = false
                    try {
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Open camera")
                        }
                        openCamera(cameraId)
                    } finally {
                        if (isSystraceEnabled()) {
                            Trace.endSection()
                        }
                    }
                }
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Adds profiling and a trace section around the parent's view creation only.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val profile = AppProfile("ClassicMode.onCreateView()")
        return try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onCreateView()")
                }
                super.onCreateView(inflater, container, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Order matters: algorithms are built before updateCameraAlgoParams configures them, then the
     * camera opens and the HIDL preview callback is installed.
     */
    override fun onResume() {
        val profile = AppProfile("ClassicMode.onResume()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onResume()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onResume()")
                    }
                    super.onResume()
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                // Any compare state left from before the pause is dropped here.
                isComparing = false
                if (cameraActivity.skipFirstResume) {
                    Logger.w(TAG, "Skip first onResume()")
                    // Returning inside the try still runs the finally blocks, so the trace and
                    // profile close; algorithms, camera and preview callback are left untouched on
                    // this resume.
                    return
                }
                (parentMode!!.view as PhotoView).shutterButton?.setMode(1)
                // initCameraAlgo must come first because updateCameraAlgoParams only touches
                // renders and detectors that already exist.
                initCameraAlgo()
                updateCameraAlgoParams()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Open camera")
                    }
                    // Without permission the camera is not opened here.
                    if (cameraActivity.isPermissionRequested) {
                        openCamera(cameraId)
                    }
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }

                // Registers hidlPreviewCallback so preview frames reach the RGBA sync controller;
                // onPause clears it again.
                MeituHidlClient.getInstance().setPreviewCallbackExpose(hidlPreviewCallback)
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            profile.stop()
        }
    }
    
    /**
     * Wraps the parent's onViewCreated in profiling and tracing only.
     */
    override fun onViewCreated(view: View, state: Bundle?) {
        val profile = AppProfile("ClassicMode.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onViewCreated()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onViewCreated()")
                    }
                    super.onViewCreated(view, state)
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            profile.stop()
        }
    }
    
    override fun onStart() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("ClassicMode.onStart()")
            }
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("super.onStart()")
                }
                super.onStart()
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        // The skip flag only logs here; onStart does nothing beyond the parent.
        if (cameraActivity.skipFirstStart) {
            Logger.w(TAG, "Skip first onStart()")
        }
    }

    override fun onPause() {
        super.onPause()
        // On a skipped pause nothing below runs: algorithms, camera and preview callback stay as
        // they were.
        if (cameraActivity.skipFirstPause) {
            Logger.w("ClassicMode", "Skip first onPause()")
            return
        }

        // Teardown order: algorithms and detectors first, then the preview callback, then the
        // camera.
        uninitCameraAlgo()
        MeituHidlClient.getInstance().setPreviewCallbackExpose(null)

        if (classicCamera != null) {
            // isBeingReplaced is handed to close and reset right after, so only this pause sees
            // it.
            classicCamera!!.close(isBeingReplaced)
        }

        isBeingReplaced = false
        classicCamera = null
        // Resetting these makes the next session re-evaluate sex-based filter info, makeup
        // prompting and front flash state from scratch.
        needChangeToFemale = false
        isMakeupPrompting = false
        setFrontFlashRealStateOn(false)
    }

    override fun onStop() {
        super.onStop()
        if (cameraActivity.skipFirstStop) {
            Logger.w("ClassicMode", "Skip first onStop()")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops listeners on the three shared providers so they no longer call into this destroyed
        // mode.
        flashModeProvider.clearListeners()
        cameraFacing.clearListeners()
        aspectRatio.clearListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun tag(): String {
        return "ClassicMode"
    }

    override fun provideView() = classicView

    override fun onCreateCamera(cameraDevice: MCameraDevice): ClassicCamera {
        // The camera is given the mode handler from ThreadManager.
        return ClassicCamera(
                this,
                cameraDevice.cameraInfo,
                ThreadManager.modeHandler,
                cameraDevice)
    }

    /**
     * Called for every open, reopens included; it records the camera, derives facing, sizes the
     * output, registers the camera's renderers and picks the preview frame-rate range.
     */
    override fun onCameraOpened(camera: ClassicCamera) {
        super.onCameraOpened(camera)

        classicCamera = camera
        isCameraSwitching = false

        val cameraId = camera.cameraId
        // Only id "1" counts as front; every other id, debug ids included, is treated as back.
        val facing = if (isFrontCameraId(cameraId)) CameraFacing.FRONT else CameraFacing.BACK
        cameraFacing.set(facing)

        // On the back camera AI beauty forces the open-eye preference off.
        if (cameraFacing.get() === CameraFacing.BACK && ClassicPreferences.isBackAiBeautyEnabled.get()) {
            ClassicPreferences.captureOpenEyeBack.set(false)
        }

        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), facing)
        // With debug camera id 21 the capture size is fixed at 3264x2448; otherwise the
        // aspect-ratio table's image size is used.
        if (DebugInfo.VALUE_CAMERA_DEBUG_ID == 21) {
            camera.setImageSize(Size(3264, 2448), aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize, aspectRatio.get())
        } else {
            camera.setImageSize(aspectRatioInfo.imageSize, aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize, aspectRatio.get())
        }
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        // curCameraId feeds the detectors, AWB selection and frame-rate rules below.
        curCameraId = if (isFrontCameraId(cameraId)) 1 else 0
        continuousThumbnailCapturer = if (classicCamera != null) classicCamera!!.getContinuousThumbnailCapturerRenderer() else null
        if (continuousThumbnailCapturer != null) {
            glRendererManager.addLocalRenderer(continuousThumbnailCapturer!!, true)
        }
        cameraRenderers = if (classicCamera != null) classicCamera!!.getRenderers() else null
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.addLocalRenderer(renderer)
            }
        }
        // Parameters are pushed again because curCameraId and facing may have changed with the new
        // camera.
        updateCameraAlgoParams()
        // Back camera with body beauty selected previews at 7-24 fps; every other case uses 7-30,
        // and isPreview24Fps records which one was requested.
        if (curCameraId == 0 && BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId) {
            if (classicCamera != null) {
                classicCamera!!.setPreviewFpsRange(7, 24)
            }
            isPreview24Fps = true
        } else {
            if (classicCamera != null) {
                classicCamera!!.setPreviewFpsRange(7, 30)
            }
            isPreview24Fps = false
        }
        // Re-applies the stored AI beauty state for the facing just opened.
        setAIBeautyEnable(isAiBeautyEnabled.get())
        // Body beauty UI starts disabled, set on the main thread after each open.
        ThreadManager.runOnMainThread { view.isBeautyBodyEnable = false }
        // Only a request to the runtime; a collection is not guaranteed to run.
        System.gc()
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)

        if (classicCamera != null) {
            // No session starts while classicCamera is null, e.g. between a close and the next
            // open.
            classicCamera!!.startSession(surface)
        }
    }

    /**
     * Mirrors onCameraOpened: removes the thumbnail capturer and the camera renderers from the GL
     * manager before the camera goes away.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        if (continuousThumbnailCapturer != null) {
            glRendererManager.removeLocalRenderer(continuousThumbnailCapturer!!)
            continuousThumbnailCapturer = null
        }
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.removeLocalRenderer(renderer)
            }
        }
        cameraRenderers = null
    }

    override fun switchCamera() {
        super.switchCamera()
        Logger.d(TAG, "switchCamera() called")
        // The field is cleared before closing so other calls see no camera; nothing happens when
        // no camera was open.
        val camera = classicCamera
        classicCamera = null
        camera?.let {
            // Stays true until onCameraOpened; getType reads it to invert its facing test.
            isCameraSwitching = true
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val newId = switchCameraId(it.cameraId)
            // The switch closes with true, unlike the other reopen paths, which call close() with
            // no argument.
            it.close(true)
            openCamera(newId)
        }
    }

    private fun switchCameraId(id: String): String {
        // Toggles between the two ids: "1" becomes "0" and any other id becomes "1".
        return if (isFrontCameraId(id)) {
            "0"
        } else {
            "1"
        }
    }

    private fun isFrontCameraId(id: String): Boolean {
        return id == "1"
    }
    private fun switchOpenEyeCamera() {
        // Closes the open camera and opens cameraId again so the eye setting takes effect; nothing
        // happens without an open camera.
        Logger.e(TAG, "switchOpenEyeCamera enter")
        val newId = cameraId
        val camera = classicCamera
        classicCamera = null
        camera?.let {
            cameraActivity.onReopenCamera(aspectRatio.get())
            it.close()
            openCamera(newId)
        }
        Logger.e(TAG, "switchOpenEyeCamera exit")
    }

    /*
        当前摄像头不是目标摄像头时，切换到前置
     */
    private fun switchSatCamera(cameraId: String) {
        // Reopens on id "1" only when the companion cameraId is not "0" and the open camera is not
        // already id "1", then returns without re-enabling the AI beauty button; with no open
        // camera that branch just returns. Otherwise the button is re-enabled on the main thread.
        if (ClassicMode.cameraId != "0" && classicCamera?.cameraId != cameraId) {
            val camera = classicCamera
            classicCamera = null
            camera?.let {
                cameraActivity.onReopenCamera(aspectRatio.get())
                it.close()
                openCamera("1")
            }
            return
        }

        ThreadManager.runOnMainThread {
            val btn = view.aiBeautyButton
            btn?.isEnabled = true
        }
    }

    fun reopenCamera() {
        // Closes the open camera and opens the same id again so new size and mode settings apply;
        // without an open camera it does nothing.
        val c = classicCamera
        classicCamera = null
        if (c != null) {
            cameraActivity!!.onReopenCamera(aspectRatio.get())
            val oldCameraId = c.cameraId
            c.close()
            openCamera(oldCameraId)
        }
    }

    override fun onDeviceOrientationChanged(orientation: Int) {
        // Detectors receive the new orientation together with the current camera index.
        curOrientation = orientation
        if (bodyContourDetector != null) {
            bodyContourDetector!!.updateCameraInfo(curCameraId, curOrientation)
        }
        if (segmentDetector != null) {
            segmentDetector!!.updateCameraInfo(curCameraId, curOrientation)
        }
    }

    override fun getType(): String {
        // While isCameraSwitching is true the preference value BACK counts as front and FRONT as
        // back.
        val isFront =
            ClassicPreferences.cameraFacing.get() == (if (isCameraSwitching) CameraFacing.BACK else CameraFacing.FRONT)
        // Priority: open eye ("6" with HD, else "2"), then AI beauty "4", HDR "3", back HD "7",
        // front HD "5", else "1"; e.g. back camera with both AI beauty and HDR on yields "4".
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

    override val counting: Int?
        get() {
            // Uses the base camera property; null when no camera is open.
            val c = camera
            return c?.getCounting()
        }

    override val currentCameraId: String
        get() {
            // Follows the facing preference only, unlike the companion cameraId, which a debug id
            // can override.
            return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
        }

    override fun onScreenFrameInfoAvailable(detectorParams: DetectorManager.DetectorParams) {
        // Attaches the latest face list, which onFaceDetection replaces rather than mutates,
        // before the RGB frame goes to the detectors.
        detectorParams.faceData = faceData
        detectorManager.updateRGBData(detectorParams)
    }

    //body
    private fun updateBodyBeautyEnabled(enabled: Boolean) {
        // Body beauty turns on only when all hold: enabling requested, body type selected, view
        // value state set, AI beauty, eye and HD all off, and fewer than two faces. Otherwise
        // detector and render are both switched off, but only if the render is currently on.
        // Example: two visible faces disable it.
        if (enabled && BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState() && !isAiBeautyEnabled.get() && (!eyeSwitchProvider.get()) && (!isHdQualityEnabled.get()) &&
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
        // Without permission teardown is skipped entirely, and skipAlgorithmInit is left
        // unchanged.
        if (!cameraActivity.isPermissionRequested) {
            Logger.d(TAG, "uninitCameraAlgo isPermissionRequested:" +  cameraActivity.isPermissionRequested)
            return
        }
        Logger.d(TAG, "uninitCameraAlgo start")
        super.uninitCameraAlgo()
        // Computed before the fields are cleared: a missing body, beauty or makeup render means
        // the pipeline was not fully built, so the next init is skipped once.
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

        // Face and RGBA sync are switched off last; updateCameraAlgoParams and
        // stopContinuousCapture turn them back on.
        glRendererManager.enableFaceDataSync(false)
        glRendererManager.enableRgbaDataSync(false)
        Logger.d(TAG, "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    /**
     * Sets the flags of each existing render and detector from the selected beauty type and
     * camera, fills the parameter arrays, then enables the GL data syncs; fields still null are
     * skipped.
     */
    private fun updateCameraAlgoParams() {
        Logger.d(TAG, "updateCameraAlgoParams " + BeautyDataUtil.currentBeautyTypeId)

        segmentDetector?.updateCameraInfo(curCameraId, curOrientation)

        // Body detection runs only with body type selected, the view's value state on and AI
        // beauty off.
        bodyContourDetector?.isEnabled =
            BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
        bodyContourDetector?.isEnabled = bodyContourDetector?.isEnabled!! && !isAiBeautyEnabled.get()
        bodyContourDetector?.updateCameraInfo(curCameraId, curOrientation)

        // curCameraId 1 turns the front AWB render on and the back one off; 0 does the reverse.
        realTimeFrontAWBFilterRender?.isEnabled = isFrontCameraId(curCameraId.toString())

        realTimeBackAWBFilterRender?.isEnabled = !isFrontCameraId(curCameraId.toString())

        // face beauty
        realTimeBeautyRender?.isEnabled = true

        // Global beautify applies only on the front camera.
        realTimeBeautyRender?.setGlobalBeautify(curCameraId == 1)

        // Keeps the cached flag when the render does not exist.
        isFaceBeautyRenderEnable = realTimeBeautyRender?.isEnabled ?: isFaceBeautyRenderEnable

        // face ar
        realTimeMakeupFilterRender?.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager.handler)
        realTimeFaceARRender?.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager.handler)

        // Face AR runs only while the face beauty type is selected.
        realTimeFaceARRender?.isEnabled = BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.FACE.typeId

        isFaceARRenderEnable = realTimeFaceARRender?.isEnabled ?: isFaceARRenderEnable

        // body
        curBodyLength = 0
        // Body length and tracked body info are reset, and the render is told to report again on
        // its first result.
        realTimeBodyARRender?.setRendererCallbackListener(bodyRendererCallbackListener)
        realTimeBodyARRender?.isEnabled = BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
        realTimeBodyARRender?.isEnabled = realTimeBodyARRender?.isEnabled!! && !isAiBeautyEnabled.get()
        realTimeBodyARRender?.resetBodyInfo()
        realTimeBodyARRender?.setNeedToCallBack1stTime(true)


        // 初始化参数设置
        prepareBeautyParams()
        // 滤镜参数设置
        prepareFilterParams()
        // blur
        prepareBlurParams()

        // These syncs pair with the off calls in uninitCameraAlgo and startContinuousCapture.
        glRendererManager.enableFaceDataSync(true)
        glRendererManager.enableRgbaDataSync(true)
        glRendererManager.enableTextureRotate(true)

    }

    fun setFrontFlashRealStateOn(frontFlashRealStateOn: Boolean) {
        Logger.d(
            TAG,
            "isFrontFlashRealStateOn:" + frontFlashRealStateOn + "  " + (frontFlashRealStateOn && (expindexOnCapture > 360f))
        )
        // Turning on with an exposure index above 360 zeroes preview makeup until the flash-hide
        // animation restores it; every other call clears expindexOnCapture, so a later hide does
        // not animate. Example: 400 at capture then flash show gives alpha 0.
        isFrontFlashRealStateOn = frontFlashRealStateOn
        if (isFrontFlashRealStateOn && (expindexOnCapture > 360f)) {
            setPreviewMakeupAlphaRatio(0f)
        } else {
            expindexOnCapture = 0f
        }
    }

    //拍照
    override fun capture() {
        // Orientation is saved first so deviceOrientation reports the pose at capture time.
        currentCaptureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation

        // Returns without capturing when the view reports a storage problem.
        if (view.onStorageSpaceError(MediaManager.getAvailableSpace())) return

        // 拍照时候才计算
        prepareExpindexBeforeCapture()

        // The expindex is cached before the capture so the screen flash callbacks see it.
        classicCamera?.capture()

        val ccmFlashMode = ClassicPreferences.flashModeOfBack.get()
        // Reads the back flash preference: auto level is paused when it is ON, or AUTO with lux
        // above 355; onConvergedImageCaptureShutter turns it back on.
        if (currentAecLux > 355f && ccmFlashMode == FlashMode.AUTO || ccmFlashMode === FlashMode.ON) {
            realTimeAutoLevelAdjustRender?.isEnabled = false
        }
        Logger.d(TAG, "currentAecLux: $currentAecLux flashMode: $ccmFlashMode")

        if ((view.wideConfirmHint?.visibility == View.VISIBLE) == true) {
            view.wideConfirmHint?.hide()
        }

        // HD mode toast
        if (isHdQualityEnabled.get() && cameraFacing.get() == CameraFacing.BACK) {
            // The HD tip appears only on the back camera, rotated by the current orientation.
            view.showHDCaptureTips(curOrientation.toFloat())
        }
    }

    fun hideWideConfirmHint() {
        // Does nothing when the hint is absent or already hidden.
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
            // With HD on, a tip replaces the parent's zoom-start handling.
            view.showHDZoomTips()
        } else {
            super.onZoomStart()
        }
    }

    fun setExpindexOnCapture(expindexOnCapture: Float) {
        this.expindexOnCapture = expindexOnCapture
    }

    /**
     * Bursts are offered only on the back camera with HD off; stopContinuousCapture checks the
     * same rule.
     */
    val isContinuousCaptureEnabled: Boolean
        get() = cameraFacing.get() === CameraFacing.BACK && !isHdQualityEnabled.get()

    override fun startContinuousCapture() {
        Logger.d("ClassicMode", "startContinuousCapture: $isInFlight")
        currentCaptureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation
        // Ignored while a capture is in flight; focus is locked before the burst, and face and
        // RGBA sync are paused for its duration.
        if (isContinuousCaptureEnabled && !isInFlight) {
            if (classicCamera != null) {
                classicCamera!!.lockAF()
            }
            if (classicCamera != null) {
                classicCamera!!.startContinuousCapture()
            }
            glRendererManager.enableFaceDataSync(false)
            glRendererManager.enableRgbaDataSync(false)
        }
    }

    /**
     * False when no camera is open.
     */
    val isContinuousCapturing: Boolean
        get() = if (classicCamera != null) classicCamera!!.isContinuousCapturing() else false

    override fun stopContinuousCapture() {
        Logger.d(
            TAG,
            "stopContinuousCapture: $isInFlight"
        )
        // Unlocks focus, stops, records analytics with the pending capture count, then resumes the
        // GL data syncs paused at start.
        if (isContinuousCaptureEnabled) {
            classicCamera?.unlockAF()
            classicCamera?.stopContinuousCapture()
            AnalyticsHelper.setShootParamsAnalytics(
                mode = this,
                showTips = false
            )
            AnalyticsHelper.setPendingCaptures(classicCamera?.getCounting())
            AnalyticsHelper.setDelayCaptureParamsAnalytics(DelayCapture.DELAY_0)

            //恢复Render与AlgoLib数据交互
            glRendererManager.enableFaceDataSync(true)
            glRendererManager.enableRgbaDataSync(true)
        }
    }

    private fun prepareExpindexBeforeCapture() {
        // cache current expindex on capture and clear animator
        expindexOnCapture = currentExpindex
        // Listeners go before end(): end() jumps to the final value and fires onAnimationEnd,
        // which would otherwise set a makeup alpha and clear the expindex just cached.
        doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
        doRecoverMakeupValueAnimator?.removeAllListeners()
        doRecoverMakeupValueAnimator?.end()
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        // Re-enables the auto level render that capture may have paused.
        realTimeAutoLevelAdjustRender?.isEnabled = true
        // Eye mode shows the capture-moment flash at shutter.
        if (eyeSwitchProvider.get()) {
            cameraActivity.captureImageMoment.flashShow()
        }
    }

    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?,
        failure: MCaptureFailure?
    ) {
        // In eye mode a completion without a result ends the eye capture: the repairing hint is
        // hidden while the lifecycle is at least CREATED, and the shutter returns to mode 1.
        if (eyeSwitchProvider.get() && result == null) {
            Logger.d(
                TAG,
                "onConvergedImageCaptureCompleted from eye mode capture"
            )
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.hideEyeRepairingHint()
            }
            view.setShutterButtonMode(1)
        } else {
            Logger.d(
                TAG,
                "onConvergedImageCaptureCompleted from normal capture"
            )
        }
    }

    override fun setShutterButtonMode(type: Int) {
        // The view change always runs on the main thread.
        ThreadManager.runOnMainThread { view.setShutterButtonMode(type) }
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        // Identity check: the same ratio is ignored and nothing reopens.
        if (this.aspectRatio.get() === aspectRatio) return
        this.aspectRatio.set(aspectRatio)
        cameraActivity.onAspectRatioChanged(aspectRatio)
        // The frame provider is resized before the reopen so detector frames match the new ratio.
        frameInfoProvider?.setSize(
            getFrameDataSize(aspectRatio)
        )
        // Closing and reopening lets onCameraOpened size the output for the new ratio.
        classicCamera?.close()
        classicCamera = null
        openCamera(cameraId)
    }

    override fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        cameraFacing: CameraFacing
    ): AspectRatioInfo {
        // The HD flag is part of the lookup, which is why toggling HD reopens the camera.
        return AspectRatioInfo.Classic.getAspectRatioInfo(
            aspectRatio,
            cameraFacing, isHdQualityEnabled.get()
        )
    }

    override fun onConvergedImageCaptureScreenFlashShow(isShow: Boolean) {
        super.onConvergedImageCaptureScreenFlashShow(isShow)
        Logger.d(TAG, "ScreenFlashShow expindexOnCapture:$expindexOnCapture")
        // Marks the flash as really on, which zeroes preview makeup when the cached expindex is
        // above 360.
        setFrontFlashRealStateOn(true)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        // 当AEC Expindex>360，进行复原
        if (expindexOnCapture > 360) {
            // Any earlier animator is ended without listeners, then a new one fades preview makeup
            // from 0 to the ratio for the captured expindex over 1000 ms; its end clears the flash
            // state so onFrameExpindexDetection takes over again.
            doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
            doRecoverMakeupValueAnimator?.removeAllListeners()
            doRecoverMakeupValueAnimator?.end()
            val alphaTarget = ArHelper.getMakeupAlphaRatioFromExpindex(expindexOnCapture)
            Logger.d(
                tag(),
                "ScreenFlashHide: $expindexOnCapture AlphaRatio:$alphaTarget"
            )
            doRecoverMakeupValueAnimator = doValueAnimator(
                from = 0f,
                to = alphaTarget,
                duration = 1000,
                listenerAdapter = object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        Logger.d(tag(), "doRecoverMakeupValueAnimator")
                        isFrontFlashRealStateOn = false
                        expindexOnCapture = 0f
                    }
                }) {
                    setPreviewMakeupAlphaRatio(it)
                }
        }
    }

    /**
     * Rebuilds faceAlgoParams, faceBeautyParams and bodyBeautyParams from the preferences and the
     * current profile, then posts the same profile values to the renders on the GL handler.
     */
    private fun prepareBeautyParams() {
        Logger.d(TAG, "prepareBeautyParams")
        val beautyBodyParams = BeautyBodyManager.getCurrentBodyParam()
        // Face algorithm switches, 1 = on
        faceAlgoParams[0] =
            if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        // Distortion correction is forced off while AI beauty is on.
        faceAlgoParams[3] =
            if (isDistortionCorrectionEnabled.get() && !isAiBeautyEnabled.get()) 1 else 0
        faceAlgoParams[4] = if (isAiBeautyEnabled.get()) 1 else 0
        faceAlgoParams[5] = if (isMaleMakeupEnabled.get()) 1 else 0
        faceAlgoParams[6] = if (isRemoveNevusEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0

        // Makeup entries are scaled by the render's makeup alpha and zeroed while its filter makeup is on
        faceBeautyParams[0] = 1
        // AI beauty sets [21] to 4 and fixes [1] at 43 instead of the MB001 profile value.
        faceBeautyParams[21] =
            if (isAiBeautyEnabled.get()) 4 else 1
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
        // Zero when there is no face AR render or its filter makeup is open; otherwise the profile
        // value times the render's makeup alpha, truncated. Example: MB006 at 60 with alpha 0.5
        // gives 30.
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
        // Unlike the other makeup entries, [16] is zeroed by the render's mTurnOffWoCan flag, and
        // [17] below is never zeroed.
        faceBeautyParams[16] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mTurnOffWoCan) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB016")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
        faceBeautyParams[17] = (
                (BeautyProfileManager.getCurrentValueByModeId("MB017")
                    .toFloat() *
                        (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                    .toInt()
                ).toByte()
        // Face type id 1, 2 or 3 from getFaceTypeId.
        faceBeautyParams[19] =
            getFaceTypeId(PhotoChildPreferences.beautyFaceFeatureTypeId.get())
                .toByte()
        // Always 0 here.
        faceBeautyParams[20] = 0
        // MB020 and MB021 land in [22] and [23] with the same gating and scaling as [6].
        faceBeautyParams[22] = (
                if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) {
            0
        } else {
            (BeautyProfileManager.getCurrentValueByModeId("MB020")
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
        }).toByte()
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
        // Catch light: no tag and zero strength under AI beauty, otherwise the view's eye type and
        // the CATCH_LIGHT value scaled by makeup alpha.
        faceBeautyParams[24] = if (isAiBeautyEnabled.get()) CatchLightEnum.CATCH_LIGHT_CHILD_NONE.tag else
            view.currentBeautyEyeType.tag
        faceBeautyParams[25] = if (isAiBeautyEnabled.get()) 0 else
            (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
                .toByte()
                .toFloat() *
                    (if (this.realTimeFaceARRender != null) this.realTimeFaceARRender!!.getMakeupAlpha() else 1.0f))
                .toInt()
                .toByte()
        // 100 when a face AR render exists with its filter makeup closed, otherwise 0.
        faceBeautyParams[26] =
            (if (realTimeFaceARRender == null || (realTimeFaceARRender != null) && realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else 100).toByte()


        // Without a current body parameter set the previous body bytes stay; QS001 goes to [2] and
        // QS002 to [1].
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
            // Runs later on the GL thread and reads the profile again then, so the renders get the
            // values current at that moment, unscaled by makeup alpha; nothing is pushed while the
            // GL handler is null.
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


            // Under AI beauty catch light is set to the none mode with 0; otherwise its type comes
            // from the stored CATCH_LIGHT_TYPE tag.
            if (isAiBeautyEnabled.get()) {
                realTimeFaceARRender?.setParams(CatchLightEnum.CATCH_LIGHT_CHILD_NONE.modeId, 0)
            } else {
                val eyeType = CatchLightEnum.getTypeByTag(
                    BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE")
                        .toByte()
                )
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
            // Segmentation runs only when the face AR render asks for it, and is off with no
            // render.
            segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen() ?: false
        }
    }

    private fun prepareFilterParams() {
        // Defaults before the real filter applies: id 400, filter 100, makeup 100 scaled by the
        // makeup render's alpha, e.g. alpha 0.8 gives 80.
        filterParams[0] = 400
        filterParams[1] = 100
        curFilterMakeupAlpha = 100
        filterParams[2] =
            (100 * if (this.realTimeMakeupFilterRender != null) this.realTimeMakeupFilterRender!!.getMakeupAlpha() else 1.0f).toInt()

        glRendererManager.handler?.post {
            // The posted setFilterMode overwrites these defaults with the view's current filter
            // when one is set; a null filter leaves them.
            setFilterMode(view.currentFilterMode)
        }
    }

    private fun prepareBlurParams() {
        // Watermark preference stored as 1 or 0.
        portraitParams[2] = if (ClassicPreferences.isWaterMarkEnabled.get()) 1 else 0
    }

    fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?) {
        // MB edits go to the face AR render; QS edits first re-check body beauty enabling, then go
        // to the body render. The parameter arrays are not touched here.
        if (beautyMode?.typeId == "MB") {
            realTimeFaceARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
        } else if (beautyMode?.typeId == "QS") {
            updateBodyBeautyEnabled(true)
            realTimeBodyARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
        }
    }

    // ---- Beauty selection ----------------------------------------------------

    fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        // Face type turns body beauty off and lets the face AR render decide segmentation; body
        // type turns body beauty on and segmentation off. Other types change neither.
        when {
            type?.typeId == "MB" -> {
                updateBodyBeautyEnabled(false)
                segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
            }
            type?.typeId == "QS" -> {
                updateBodyBeautyEnabled(true)
                segmentDetector?.isEnabled = false
            }
        }
        //预览帧率调整
        if (curCameraId == 0 && type?.typeId == "QS") {
            // Body type on the back camera lowers the range to 7-24; every other case, a null type
            // included, sets 7-30.
            classicCamera?.setPreviewFpsRange(7, 24)
        } else {
            classicCamera?.setPreviewFpsRange(7, 30)
        }
    }

    fun onBeautyEyeChange(catchLightEnum: CatchLightEnum, mode: CameraBeautySelector.BeautyMode?) {
        // Ignored when a filter other than id 400 is selected or under AI beauty; a null filter
        // mode does not block it.
        if (provideView().currentFilterMode != null && provideView().currentFilterMode?.algorithmId != 400) {
            return
        }
        if (isAiBeautyEnabled.get()) {
            return
        }
        // Uses the mode's value, or the stored CATCH_LIGHT value when mode is null; only the tag
        // byte [24] changes, not the strength byte [25].
        val value = mode?.currentValue ?: BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
        realTimeFaceARRender?.setParams(catchLightEnum.modeId, value)
        faceBeautyParams[24] = catchLightEnum.tag
        Logger.d("ClassicMode", "BeautyEyeChange:$catchLightEnum value:$value")
    }

    fun onBeautyModeSeekBarChanged(mode: CameraBeautySelector.BeautyMode?) {
        Logger.d("ClassicMode", "onBeautyModeSeekBarChanged: typeId:${mode?.typeId} ${mode?.modelId}  value:${mode?.currentValue?.toByte()}")
        when {
            mode != null && mode.typeId == "MB" -> {
                // Pushes the raw value to the face AR render, then mirrors it into
                // faceBeautyParams; ids not listed below leave the array unchanged.
                realTimeFaceARRender?.setParams(mode.modelId, mode.currentValue)
                segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
                when (mode.modelId) {
                    "MB006" -> {
                        // Makeup ids here are scaled by the face AR render's alpha and zeroed
                        // while the makeup filter render reports makeup opening; MB020 and MB021
                        // are stored unscaled.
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
                        // MB001 also drives the beauty render's strength directly.
                        faceBeautyParams[1] = mode.currentValue.toByte()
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
                // Body edits re-check enabling first; the byte layout matches prepareBeautyParams,
                // with QS001 in [2] and QS002 in [1].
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

    fun onBeautyClear(type: CameraBeautySelector.BeautyType?) {
        // The type is not used; the whole parameter set is rebuilt.
        prepareBeautyParams()
    }

    fun onBeautyRecoverDefault(type: CameraBeautySelector.BeautyType?) {
        prepareBeautyParams()
    }

    fun onFaceTypeChange(faceType: CameraBeautySelector.BeautyMode, currentModeList: ArrayList<CameraBeautySelector.BeautyMode>) {
        // Parameters are rebuilt first, then the render loads materials for the mapped face type.
        prepareBeautyParams()
        realTimeFaceARRender?.loadARMaterialsByFaceType(getFaceTypeId(faceType.modelId))
        Logger.d("ClassicMode", "onFaceTypeChange faceType:$faceType  faceTypeId:${getFaceTypeId(faceType.modelId)}")
    }

    private fun getFaceTypeId(faceTypeModelId: String?): Int {
        // Maps the three feature model ids to 1, 2 and 3; null or any other id gives 1.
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
        // Face compare disables the face AR and beauty renders; body compare zeroes the five QS
        // values on the render only, leaving bodyBeautyParams intact, and hides the body beauty UI
        // after saving its flag.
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
                isBodyBeautyPrompting = provideView().isBeautyBodyEnable
                provideView().isBeautyBodyEnable = false
            }
        }
    }

    fun onBeautyDisplay(beautyType: CameraBeautySelector.BeautyType) {
        // 对比原图结束，恢复美颜效果
        isComparing = false
        // Reverses onBeautyDisappear; body values are re-read from BeautyBodyManager, each falling
        // back to 0 when no parameter set exists.
        when (beautyType.typeId) {
            PhotoBeautyType.FACE.typeId -> {
                realTimeFaceARRender?.isEnabled = true
                realTimeBeautyRender?.isEnabled = true
            }
            PhotoBeautyType.BODY.typeId -> {
                realTimeBodyARRender?.setParams("QS001", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS001") ?: 0)
                realTimeBodyARRender?.setParams("QS002", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS002") ?: 0)
                realTimeBodyARRender?.setParams("QS003", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS003") ?: 0)
                realTimeBodyARRender?.setParams("QS004", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS004") ?: 0)
                realTimeBodyARRender?.setParams("QS005", BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId("QS005") ?: 0)
                provideView().isBeautyBodyEnable = isBodyBeautyPrompting
            }
        }
    }

    fun setFilterMode(filterMode: CameraFilterSelector.FilterMode?) {
        // A null filter is ignored.
        if (filterMode == null) {
            return
        }
        Logger.d("ClassicMode", "setFilterMode: " + filterMode.nameCn + "  " + filterMode.algorithmId + "  " + filterMode.getCurrentMakeupProgress())
        // The filter switch happens now, while alpha updates run on the makeup render's load
        // thread and are skipped if that thread or its handler is missing.
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.switchMakeupFilter(filterMode.nameCn, filterMode.algorithmId)
        }
        if (realTimeMakeupFilterRender != null && realTimeMakeupFilterRender!!.mGLLoadThread != null && realTimeMakeupFilterRender!!.mGLLoadThread!!.handler != null) {
            realTimeMakeupFilterRender!!.mGLLoadThread!!.handler.post {
                if (realTimeMakeupFilterRender != null) {
                    realTimeMakeupFilterRender!!.setFilterAlpha(filterMode.getCurrentFilterProgress())
                }
                if (realTimeMakeupFilterRender != null) {
                    realTimeMakeupFilterRender!!.setMakeupAlpha(filterMode.getCurrentMakeupProgress())
                }
            }
        }
        // Example: id 401, filter progress 70, makeup progress 50 and makeup alpha 0.6 give
        // filterParams 401, 70, 30.
        filterParams[0] = filterMode.algorithmId
        filterParams[1] = filterMode.getCurrentFilterProgress()
        filterParams[2] = (filterMode.getCurrentMakeupProgress() * if (realTimeMakeupFilterRender != null) realTimeMakeupFilterRender!!.makeupAlpha else 1.0f).toInt()
        curFilterMakeupAlpha = filterMode.getCurrentMakeupProgress()
        // Ids above 400 clear face makeup 200 ms later on the face AR load thread and zero its
        // bytes there; exactly 400 resets makeup now and rebuilds the bytes from the profile; ids
        // below 400 leave makeup as it is.
        if (filterMode.algorithmId > 400) {
            if (realTimeFaceARRender != null && realTimeFaceARRender!!.mGLLoadThread != null && realTimeFaceARRender!!.mGLLoadThread!!.handler != null) {
                realTimeFaceARRender!!.mGLLoadThread!!.handler.postDelayed({
                    if (realTimeFaceARRender != null) {
                        realTimeFaceARRender!!.clearMakeup()
                    }
                    if (realTimeFaceARRender != null) {
                        realTimeFaceARRender!!.clearWoCanEffect()
                    }
                    faceBeautyParams[6] = 0.toByte()
                    faceBeautyParams[13] = 0.toByte()
                    faceBeautyParams[16] = 0.toByte()
                    faceBeautyParams[22] = 0.toByte()
                    faceBeautyParams[23] = 0.toByte()
                    faceBeautyParams[26] = 0.toByte()
                }, 200)
            }
        } else if (filterMode.algorithmId == 400) {
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.resetMakeup()
            }
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.resetWoCanEffect()
            }
            faceBeautyParams[6] = (BeautyProfileManager.getCurrentValueByModeId("MB006") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[13] = (BeautyProfileManager.getCurrentValueByModeId("MB013") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[16] = (BeautyProfileManager.getCurrentValueByModeId("MB016") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[22] = (BeautyProfileManager.getCurrentValueByModeId("MB020") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[23] = (BeautyProfileManager.getCurrentValueByModeId("MB021") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            // Set back to 100, as prepareBeautyParams does when filter makeup is closed.
            faceBeautyParams[26] = 100
        }
    }

    fun setArDisable() {
        // Saves the current flags before disabling, so calls must pair with restoreArAvailability;
        // a second disable before a restore would save the already-disabled state.
        isFaceARRenderEnable = if (realTimeFaceARRender != null) realTimeFaceARRender!!.isEnabled else false
        isFaceBeautyRenderEnable = if (realTimeBeautyRender != null) realTimeBeautyRender!!.isEnabled else false
        isFilterRenderEnable = if (realTimeMakeupFilterRender != null) realTimeMakeupFilterRender!!.isEnabled else false
        isBodyBeautyEnable = false
        if (realTimeBodyARRender != null) {
            realTimeBodyARRender!!.isEnabled = false
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.isEnabled = false
        }
        if (realTimeBeautyRender != null) {
            realTimeBeautyRender!!.isEnabled = false
        }
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.isEnabled = false
        }
    }

    fun restoreArAvailability() {
        isBodyBeautyEnable = true
        // Body beauty is re-evaluated through updateBodyBeautyEnabled rather than restored from a
        // saved flag.
        updateBodyBeautyEnabled(true)
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.isEnabled = isFaceARRenderEnable
        }
        if (realTimeBeautyRender != null) {
            realTimeBeautyRender!!.isEnabled = isFaceBeautyRenderEnable
        }
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.isEnabled = isFilterRenderEnable
        }
    }

    // type 1: 滤镜, type 2: 美妆
    fun setMakeupFilterLevel(level: Int, type: Int) {
        // Type 1 sets filter strength into filterParams[1]; type 2 sets makeup and stores level
        // times the render's alpha into filterParams[2], e.g. 80 with alpha 0.5 gives 40; other
        // types are ignored.
        if (type == 1) {
            realTimeMakeupFilterRender?.setFilterAlpha(level)
            filterParams[1] = level
        } else if (type == 2) {
            realTimeMakeupFilterRender?.setMakeupAlpha(level)
            realTimeMakeupFilterRender?.let {
                filterParams[2] = (level * it.getMakeupAlpha()).toInt()
            }
            curFilterMakeupAlpha = level
        }
    }

    fun setAIBeautyEnable(enable: Boolean) {
        Logger.d(TAG, "setAIBeautyEnable:$enable")
        // The whole update runs on the GL handler, so faceAlgoParams and faceBeautyParams change
        // after this returns, and not at all if the handler is null.
        glRendererManager?.handler?.post {
            // Unlike prepareBeautyParams, distortion correction stays on with AI beauty on the
            // back camera: back, AI on, correction enabled gives 1; front with AI gives 0.
            faceAlgoParams[3] = (if (isDistortionCorrectionEnabled.get() && (curCameraId == 0 || !enable)) 1 else 0).toByte()
            faceAlgoParams[4] = (if (enable) 1 else 0).toByte()
            if (enable) {
                // AI beauty turns body beauty off, fixes strength at 43 and clears catch light;
                // turning it off restores MB001 and the stored catch light.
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
                // The byte values match what prepareBeautyParams writes for the same AI state.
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
                // [26] needs a face AR render with its filter makeup closed to be 100.
                faceBeautyParams[26] = (if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mFilterMakeupIsOpening) 100 else 0).toByte()
            }
        }
    }

    fun restoreAlgoParams() {
        // Recomputes the algorithm switches with the prepareBeautyParams rules, the watermark flag
        // and male makeup on both makeup renders, without touching faceBeautyParams.
        faceAlgoParams[0] = (if (isDarkCircleEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[1] = (if (isToothWhitenEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[2] = (if (isCleanAcneEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[3] = (if (isDistortionCorrectionEnabled.get() && !isAiBeautyEnabled.get()!!) 1 else 0).toByte()
        faceAlgoParams[4] = (if (isAiBeautyEnabled.get()!!) 1 else 0).toByte()
        faceAlgoParams[5] = (if (isMaleMakeupEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[6] = (if (isRemoveNevusEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[7] = (if (isSmileLinesEnabled.get()) 1 else 0).toByte()
        portraitParams[2] = (if (ClassicPreferences.isWaterMarkEnabled.get()) 1 else 0).toByte()
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager?.handler)
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager?.handler)
        }
    }

    override fun onAEExposureChanged(exposureValue: Int) {
        super.onAEExposureChanged(exposureValue)
        // Every AE exposure change rescales makeup.
        changeMakeupAlphaByAE(exposureValue)
    }

    fun changeMakeupAlphaByAE(exposureValue: Int) {
        // Both renders take the same AE ratio; filterParams[2] and the makeup bytes are then
        // recomputed from each render's resulting alpha, while [22], [23] and [25] are left as
        // they are.
        val alphaRatio = ArHelper.getMakeupAlphaRatioFromAE(exposureValue)
        if (realTimeMakeupFilterRender != null) {
                realTimeMakeupFilterRender?.setMakeupAlphaFromAE(alphaRatio)
            filterParams[2] = (curFilterMakeupAlpha.toFloat() * (realTimeMakeupFilterRender?.getMakeupAlpha()
                ?: 1.0f)).toInt()
        }
        if (realTimeFaceARRender != null) {
                realTimeFaceARRender?.setMakeupAlphaFromAE(alphaRatio)
            if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mFilterMakeupIsOpening) {
                faceBeautyParams[6] = ((BeautyProfileManager.getCurrentValueByModeId("MB006")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
                faceBeautyParams[13] = ((BeautyProfileManager.getCurrentValueByModeId("MB013")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
            }
            if (realTimeFaceARRender != null && !realTimeFaceARRender!!.mTurnOffWoCan) {
                faceBeautyParams[16] = ((BeautyProfileManager.getCurrentValueByModeId("MB016")
                    .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
            }
            faceBeautyParams[17] = ((BeautyProfileManager.getCurrentValueByModeId("MB017")
                .toFloat() * (realTimeFaceARRender?.getMakeupAlpha() ?: 1.0f)).toInt()).toByte()
        }
    }

    private fun switchMakeupProgressBySex() {
        // Posts only on a change: a detected male switches the selector to the male variant and
        // sets needChangeToFemale, a later non-male switches it back. Both wait until the filter
        // selector exists, and the flag changes on the main thread.
        if (!isMale && needChangeToFemale) {
            ThreadManager.runOnMainThread {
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
        // Any face with gender 1 allows the prompt; otherwise, an empty list included, the male
        // makeup preference decides.
        for (face in faces) {
            if (face.gender == 1.toByte()) {
                return true
            }
        }
        return isMaleMakeupEnabled.get()
    }

    private fun setPreviewMakeupAlphaRatio(alphaRatio: Float) {
        // Changes the renders only, leaving the parameter bytes as they are; used while the
        // screen-flash animation runs.
        realTimeMakeupFilterRender?.setMakeupAlphaFromExpindex(alphaRatio)
        realTimeFaceARRender?.setMakeupAlphaFromExpindex(alphaRatio)
    }

    private fun setMakeupAlphaRatio(alphaRatio: Float) {
        // Applies the ratio to both renders and rebuilds filterParams[2] and the makeup bytes with
        // the same gating as prepareBeautyParams; a null face AR render leaves faceBeautyParams
        // untouched.
        realTimeMakeupFilterRender?.setMakeupAlphaFromExpindex(alphaRatio)
        realTimeMakeupFilterRender?.let {
            filterParams[2] = (curFilterMakeupAlpha * it.makeupAlpha).toInt()
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender?.setMakeupAlphaFromExpindex(alphaRatio)
            // 按妆容透明度调整各美妆参数
            if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                faceBeautyParams[6] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB006") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                faceBeautyParams[13] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB013") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
            }
            if (realTimeFaceARRender?.mTurnOffWoCan == false) {
                faceBeautyParams[16] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB016") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
            }
            faceBeautyParams[17] =
                (BeautyProfileManager.getCurrentValueByModeId("MB017") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1f)).toInt().toByte()
            faceBeautyParams[22] =
                if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                    (BeautyProfileManager.getCurrentValueByModeId("MB020") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                } else {
                    0.toByte()
                }
            faceBeautyParams[23] =
                if (realTimeFaceARRender?.mFilterMakeupIsOpening == false) {
                    (BeautyProfileManager.getCurrentValueByModeId("MB021").toByte() * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                } else {
                    0.toByte()
                }
            faceBeautyParams[25] =
                if (isAiBeautyEnabled.get()) {
                    0.toByte()
                } else {
                    (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte() * (realTimeFaceARRender?.makeupAlpha
                        ?: 1f)).toInt().toByte()
                }
        }
    }

    /**
     * 美体时调整为24fps；连续10次以上有脸检测调整为24fps, 连续10次以上无脸检测调整为30fps
     * @param faceCount
     */
    private fun dynamicFrameRateAdjust(faceCount: Int) {
        // During a burst both counters reset and the range is not changed.
        if (isContinuousCapturing) {
            hasFaceCnt = 0
            nonFaceCnt = 0
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fail, because Continuous Capturing"
            )
            return
        }
        // HDR forces 7-30 and resets the counters.
        if (hdrSwitchProvider.get()) {
            hasFaceCnt = 0
            nonFaceCnt = 0
            if (isPreview24Fps) {
                isPreview24Fps = false
                classicCamera?.setPreviewFpsRange(7, 30)
                Logger.w(
                    TAG,
                    "dynamicFrameRateAdjust fpsRange(7, 30) with hdr on"
                )
            }
            return
        }
        if (faceCount > 0) {
            ++hasFaceCnt
            nonFaceCnt = 0
        } else {
            ++nonFaceCnt
            hasFaceCnt = 0
        }
        // Body type forces 24 fps at once; otherwise more than 10 consecutive faceless frames drop
        // to 30 and more than 10 consecutive face frames raise to 24. Example: at 30 fps the 11th
        // face frame in a row switches to 24.
        if (BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && !isPreview24Fps) {
            isPreview24Fps = true
            classicCamera?.setPreviewFpsRange(7, 24)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 24) with body beauty type"
            )
        } else if (nonFaceCnt > 10 && isPreview24Fps && BeautyDataUtil.currentBeautyTypeId != PhotoBeautyType.BODY.typeId) {
            isPreview24Fps = false
            classicCamera?.setPreviewFpsRange(7, 30)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 30) with hasFaceCnt:$hasFaceCnt nonFaceCnt:$nonFaceCnt"
            )
        } else if (hasFaceCnt > 10 && !isPreview24Fps) {
            isPreview24Fps = true
            classicCamera?.setPreviewFpsRange(7, 24)
            Logger.w(
                TAG,
                "dynamicFrameRateAdjust fpsRange(7, 24) with hasFaceCnt:$hasFaceCnt nonFaceCnt:$nonFaceCnt"
            )
        }
    }

    //美体开启时，按当前方向平移第一个人脸框
    private fun adaptFaceRectForBodyBeauty(list: List<FaceData>?) {
        // Shifts only the first face's view bounds by curBodyLength times 0.0005 against the
        // device orientation, e.g. 200 moves it 0.1; orientations other than 0, 90, 180 and 270
        // are ignored. The face objects change in place before the view and renderer manager
        // receive them.
        if (!list.isNullOrEmpty() && curBodyLength > 0) {
            when (curOrientation) {
                0 -> {
                    list[0].viewBounds.top -= curBodyLength * 0.0005f
                    list[0].viewBounds.bottom -= curBodyLength * 0.0005f
                }

                90 -> {
                    list[0].viewBounds.left -= curBodyLength * 0.0005f
                    list[0].viewBounds.right -= curBodyLength * 0.0005f
                }

                180 -> {
                    list[0].viewBounds.top += curBodyLength * 0.0005f
                    list[0].viewBounds.bottom += curBodyLength * 0.0005f
                }

                270 -> {
                    list[0].viewBounds.left += curBodyLength * 0.0005f
                    list[0].viewBounds.right += curBodyLength * 0.0005f
                }
            }
        }
    }

    fun onFaceDetection(
        timestamp: Long,
        list: List<FaceData>?
    ) {
        // Ignored while no camera is open.
        if (classicCamera == null) return
        var faceCount = 0
        if (list != null) {
            faceCount = list.size
        }
        // Frame rate and the face shift run before any consumer sees the list.
        dynamicFrameRateAdjust(faceCount)
        adaptFaceRectForBodyBeauty(list)

        // on onFaceDetected, if focus is done, show face rect.
        ThreadManager.runOnMainThread {
            // Face rectangles are drawn only when the focus view is hidden and the preview has
            // rendered its first frame.
            if (cameraActivity.focusView.visibility == View.VISIBLE) {
                return@runOnMainThread
            }
            val previewRenderer = cameraActivity.previewRenderer
            if (previewRenderer != null && previewRenderer.isFirstFrameAvailable) {
                view.onFaceDetection(list)
            }
        }
        // The renderer manager gets the same, possibly shifted, list.
        glRendererManager.onFaceDetection(timestamp, list)

        run {
            // Prompting turns on once when the makeup render is enabled with face updates, the
            // faces qualify, the filter id is above 400, makeup progress is positive and no body
            // length is set; it turns off as soon as any of these fails.
            this.realTimeMakeupFilterRender?.apply {
                if (!isMakeupPrompting && isEnabled
                    && faceUpdateEnable && !list.isNullOrEmpty() && canPromptForMakeup(list) &&
                    filterParams[0] > 400 && curFilterMakeupAlpha > 0 && curBodyLength <= 0
                ) {
                    isMakeupPrompting = true
                    return@run
                }
            }
            if (list.isNullOrEmpty() ||
                filterParams[0] <= 400 || curFilterMakeupAlpha <= 0 || curBodyLength > 0 ||
                this.realTimeMakeupFilterRender?.isEnabled != true ||
                this.realTimeMakeupFilterRender?.faceUpdateEnable == false || !canPromptForMakeup(
                    list
                )
            ) {
                if (isMakeupPrompting) isMakeupPrompting = false
            }
        }

        val cacheLength = list?.size ?: 0
        // A new list each time, so a reference taken by onScreenFrameInfoAvailable is never
        // mutated.
        faceData = java.util.ArrayList<FaceData>(cacheLength)
        list?.forEach {
            faceData.add(it)
        }

        val list_origin = list ?: ArrayList()
        // Sex is evaluated before switchMakeupProgressBySex, which reads isMale.
        this.checkSex(list_origin)
        switchMakeupProgressBySex()
        // Body beauty is re-checked on each detection because the face count is part of its rule.
        updateBodyBeautyEnabled(isBodyBeautyEnable)

        if (!list.isNullOrEmpty()) {
            // MB018 is sent with its profile value while faces are present and as zero otherwise.
            realTimeFaceARRender?.setParams(
                "MB018",
                BeautyProfileManager.getCurrentValueByModeId("MB018")
            ) //上传美型参数
        } else {
            realTimeFaceARRender?.setParams("MB018", 0)
        }
        segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen ?: false
    }

    private fun checkSex(list: List<FaceData>) {
        // A face with gender 1 makes isMale false and stops; gender 0 makes it true; other values
        // change nothing, so an empty list keeps the old value. The result is then forced false
        // unless male makeup is enabled. Example: genders 0 then 2 give true when enabled.
        for (faceData in list) {
            if (faceData.gender == 1.toByte()) {
                this.isMale = false
                break
            } else if (faceData.gender == 0.toByte()) {
                this.isMale = true
            }
        }
        this.isMale = if (this.isMale) isMaleMakeupEnabled.get() else false
    }

    fun onAutoHdrDetection(enable: Boolean?) {
        // Null is ignored; otherwise the HDR tip and awbTip are set on the main thread.
        if (enable != null) {
            ThreadManager.mainHandler.post(
                Runnable {
                    view!!.showTopHdrTip(enable)
                    awbTip.set(enable)
                }
            )
        }
    }

    fun onLightStateDetection(lightState: LightState) {
        // Read by screenFlash for FlashMode.AUTO.
        currentLightState = lightState
    }

    fun onCCTDetection(cct: Int) {
        // The value is shown on the main thread only while the lifecycle is at least CREATED.
        ThreadManager.runOnMainThread {
            val currentState = lifecycle.currentState
            if (currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view!!.showCCTValue(cct)
            }
        }
    }

    fun onCCTStateDetection(cctState: CCTState) {
        currentCCTState = cctState
    }

    fun onLutWeightDetection(data: FloatArray) {
        // Only the front AWB render takes the weights.
        if (realTimeFrontAWBFilterRender != null) {
            realTimeFrontAWBFilterRender?.setAWBWeight(data)
        }
    }

    fun onAECLuxDetection(value: Float) {
        // Stored for the auto level check in capture; shown only when the lux debug flag is on.
        currentAecLux = value
        if (DebugInfo.IS_LUX_SHOW_ENABLED) {
            ThreadManager.mainHandler.post {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.showAECLuxValue(value)
                }
            }
        }
    }

    fun onFrameExpindexDetection(currentExpindex: Float) {
        // Stored on every frame for the next capture; adjustment is skipped during flash recovery,
        // otherwise the expindex ratio is applied to renders and parameters.
        this.currentExpindex = currentExpindex
        // 拍照闪光复原期间不根据预览Expindex调整妆容
        if (isFrontFlashRealStateOn && expindexOnCapture > 360) {
            return
        }
        setMakeupAlphaRatio(ArHelper.getMakeupAlphaRatioFromExpindex(currentExpindex))
    }

    fun onADRCGainDetection(adrcGain: Float) {

    }

    fun onFlashStateDetection(flashOn: Boolean) {

    }

    /**
     * Companion cameraId: a debug id above -1 wins; otherwise "1" for front facing and "0" for
     * back. switchSatCamera reads it explicitly.
     */
    companion object {
        private const val TAG = "ClassicMode"

        val cameraId: String
            get() {
                if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                    Logger.w(TAG, "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}")
                    return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
                }
                return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
            }
    }
}
