package com.elletia.camera.mode.photo.classic

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Trace
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.feature.detect.BodyContourDetector
import com.elletia.feature.detect.SegmentDetector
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
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(), FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    private var cameraRenderers: List<GLRendererManager.Renderer>? = null
    private var continuousThumbnailCapturer: GLRendererManager.Renderer? = null
    private var classicCamera: ClassicCamera? = null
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
    private var doRecoverMakeupValueAnimator: ValueAnimator? = null
    @Volatile
    private var skipAlgorithmInit = false
    private var hasFaceCnt = 0
    private var nonFaceCnt = 0
    var curBodyLength = 0
    private var currentCaptureOrientation = 0
    private var expindexOnCapture = 0f
    /**
     * Array sizes are fixed here and are expected to match the counts in the trailing comments.
     */
    private val faceBeautyParams = ByteArray(27) // 美颜参数: 脸型(BYTE 27个)
    private val bodyBeautyParams = ByteArray(6) // 美颜参数(BYTE 6个)
    private val bodyPoseParams = FloatArray(5) // 体态(FLOAT 5个)
    private val faceAlgoParams = ByteArray(8) // 美颜参数: 算法(BYTE 8个)
    private val filterParams = IntArray(4) // 美颜参数: 滤镜(INT 4个)
    private val portraitParams = ByteArray(5) // 美颜参数: 微整形(BYTE 5个)
    private val fdSettingsParams = byteArrayOf(2, 0, 0, 1, 0, 0, 1) // fdSettings(BYTE 7个)
    private val view: ClassicView
    private val eyeSwitchProvider: ObservableProvider<Boolean>
    private val deviceOrientation: Provider<Int>
    private val hdrSwitchProvider: ObservableProvider<Boolean>
    private val cctStateProvider: Provider<CCTState>
    private val screenFlash: Provider<Boolean>
    private val awbTip: ObservableProvider<Boolean>
    private val isAiBeautyEnabled: ObservableProvider<Boolean>
    private val isHdQualityEnabled: ObservableProvider<Boolean>
    private var curFilterMakeupAlpha = 0
    private var isFilterRenderEnable = false
    private var isFaceARRenderEnable = false
    private var isFaceBeautyRenderEnable = false
    private var isBodyBeautyEnable = false
    private var currentLightState: LightState? = null
    private var currentCCTState: CCTState? = null
    var isComparing = false
    private var awbFlag = false
    private var isCameraSwitching = false
    private var isFrontFlashRealStateOn = false
    private var isMale = false
    private var needChangeToFemale = false
    private var isPreview24Fps = false
    private var isMakeupPrompting = false
    var isBodyBeautyPrompting = false
    private var curCameraId = 0
    private var currentAecLux = 0f
    private var currentExpindex = 0f

    private val bodyContourResultCallback: BodyContourResultCallback = object : BodyContourResultCallback() {
        override fun onBodyContourResult(bodyResult: BodyResult) {
            if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED) {
                realTimeBodyARRender?.let {
                    // Results that arrive while the screen orientation is invalid are dropped, so
                    // curBodyLength and the renderer keep their previous values.
                    if (isScreenOrientationValid) {
                        curBodyLength = bodyResult.bodyLength
                        // 填充更新体态结构体参数
                        refreshBodyParams2(bodyBeautyParams, bodyPoseParams)
                        it.updateBodyBeauty(bodyResult.bodyPoints,
                                bodyResult.bodyCount,
                                bodyBeautyParams)
                        it.updateBodyPose(bodyResult.bodyPoints,
                                bodyResult.bodyCount,
                                bodyBeautyParams)
                        // bodyCount is checked first so confidence[0] is never read when no body
                        // was found; for example a confidence of 0.7 exactly does not enable the
                        // prompt.
                        isBodyBeautyPrompting =
                                bodyResult.bodyCount > 0 && bodyResult.confidence[0] > 0.7f
                    }
                }
            }
        }
    }

    private val segmentResultCallback: SegmentResultCallback = object : SegmentResultCallback() {
        override fun onSegment(segResult: SegResult) {
            if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED) {
                realTimeBodyARRender?.let {
                    it.updateSegResult(1, segResult.m_seg_buf) // 分割抠图结果
                    it.setSegWidthHeight(segResult.m_width, segResult.m_height)
                }
            }
        }
    }


    private val bodyRendererCallbackListener: BodyRendererCallbackListener = object : BodyRendererCallbackListener() {
        override fun onBodyStateListener(state: Int) { // 人体状态 0: 无人体 1: 有人体

        }
    }

    private val hidlPreviewCallback: HidlPreviewCallback = object : HidlPreviewCallback() {
        override fun onPreFrameStart() {
            val time = System.currentTimeMillis()
            // Rate limit: the low-light tip is considered at most once per
            // CAMERA_LOW_LIGHT_TIP_INTERVAL after it was last shown.
            if (time - AppSettings.lastCameraLowLightTipTime < AppSettings.CAMERA_LOW_LIGHT_TIP_INTERVAL) {
            } else {
                if (curCameraId == 0) {
                    // The check runs on the UI thread, so the preview values are read at that
                    // later point, not at frame start.
                    view.runOnUiThread {
                        // The tip needs both a dark scene (AECLux at most 35) and a high exposure
                        // index (at or above the stored threshold), plus system touch focus and
                        // the torch being off.
                        if ((mPreviewInfo.photocapSensitivityParam.AECLux <= 35.0f) && (mPreviewInfo.photocapSensitivityParam.ExpIndex
                                        >= ClassicPreferences.cameraLowLightExpIndexThreshold.get())) {
                            val flashTorchRealState = mCamera1.photoCapturer.flashTorchRealState
                            if (mPreviewInfo.touchFocusBySystem && !flashTorchRealState) {
                                PhotoTip.showLowLightTip(true)
                                // The timestamp is updated only when the tip is actually shown, so
                                // frames that fail the checks do not restart the interval.
                                AppSettings.lastCameraLowLightTipTime = System.currentTimeMillis()
                                Logger.d("ClassicMode", "showLowLightTip, listenerCode: $listenerCode, aecLux: ${mPreviewInfo.photocapSensitivityParam.AECLux}, expIndex: ${mPreviewInfo.photocapSensitivityParam.ExpIndex}")
                            }
                        }
                    }
                }
            }
        }

        override fun onPreviewFrameEnd() {
            //逆光提示
            if (curCameraId == 0) {
                cameraActivity.doBackLightTip()
            }
        }
    }

    override fun initCameraAlgo() {
        Logger.d("ClassicMode", "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        // super.initCameraAlgo() runs even when this block is skipped, so base initialization
        // never depends on the skip flag.
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            val profile = AppProfile("InitAlgo")
            try {
                profile.start()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("InitAlgo")
                    }
                    // Each null check makes repeated calls idempotent: a detector or renderer is
                    // created and registered with its manager only once, and later calls reuse it
                    // instead of adding a duplicate.
                    if (frameInfoProvider == null) {
                        val size = getFrameDataSize(aspectRatio.get())
                        frameInfoProvider = FrameInfoProvider(size.width, size.height, this, false).apply {
                            isEnabled = true
                            glRendererManager.addLocalRenderer(this)
                        }
                    }
                    if (segmentDetector == null) {
                        segmentDetector = SegmentDetector(false).apply {
                            setDetectorCallBack(segmentResultCallback)
                            setTriggerType(3)
                            detectorManager.addDetector(this)
                        }
                    }
                    if (bodyContourDetector == null) {
                        bodyContourDetector = BodyContourDetector(0).apply {
                            setDetectorCallBack(bodyContourResultCallback)
                            setTriggerType(3)
                            detectorManager.addDetector(this)
                        }
                    }
                    // When beauty is not ready, these renderers stay null, so a later
                    // initCameraAlgo call after beauty becomes ready still creates and registers
                    // them.
                    if (cameraActivity.isBeautyReady()) {
                        (realTimeFrontAWBFilterRender ?: RealTimeFrontAWBFilterRender().apply {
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
                                isEnabled = true
                                glRendererManager.addLocalRenderer(this)
                            }
                        }
                        (realTimeFaceARRender ?: run {
                            val typeId = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
                            RealTimeFaceARRender(getFaceTypeId(typeId)).apply {
                                realTimeFaceARRender = this
                                glRendererManager.addLocalRenderer(this)
                                Logger.d("ClassicMode", "InitFaceTypeId:$typeId  ${realTimeFaceARRender?.isEnabled}")
                            }
                        })
                        // The property is read and its value dropped, so only the getter's effects
                        // matter here.
                        BeautyProfileManager.guestDefaultParams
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
        // Cleared on every call, so a set skip flag suppresses only one initialization pass; the
        // field is volatile because it may be set from a thread other than the one running this
        // method.
        skipAlgorithmInit = false
        Logger.d("ClassicMode", "initCameraAlgo end")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val profile = AppProfile("ClassicMode.onCreate()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onCreate()")
                }
                // The nested trace section must end before the outer one; Trace sections close in
                // reverse order of their begin calls.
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
                    // The flag is cleared before the camera is opened, so a later onCreate never
                    // opens it again through this path, even if openCamera throws.
                    cameraActivity.speedUpOpenCamera = false
                    try {
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Open camera")
                        }
                        openCamera(getCameraId())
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val profile = AppProfile("ClassicMode.onCreateView()")
        // The view from super.onCreateView is returned unchanged; the profile is stopped only
        // after that view has been produced.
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

    companion object {
        fun getCameraId(): String {
            // A debug id of 0 or more overrides the facing preference; for example 2 gives "2".
            // Otherwise FRONT gives "1" and any other facing gives "0".
            return if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                Logger.w("ClassicMode", "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}")
                DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
            } else {
                if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
            }
        }
    }

}
