/*
 * Runs a party photo mode with two capture paths: a two-frame flash capture started by a shake,
 * and a normal capture path with makeup filter, eye-repair and HDR options. Lifecycle callbacks
 * create and remove the GL renderers and the segment detector (initCameraAlgo, uninitCameraAlgo),
 * push settings into them (updateCameraAlgoParams), and open the camera after publishing the image
 * and preview sizes. Detection callbacks for faces, lux, AE, expression index and gyroscope keep
 * the public parameter arrays (faceBeautyParams, faceAlgoParams, filterParams, portraitParams,
 * brightParams) in step with the profile values. A flash capture moves captureStateProvider
 * through FIRST_FRAME_FINISH, WAITING_FOR_SHAKE, SHAKE_PREPARE, SHAKE_START, SECOND_FRAME_FINISH
 * and CAPTURE_FINISH. A timeout or a cancel moves it to CAPTURE_CANCEL or NONE instead.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.elletia.camera.CameraApplication
import com.elletia.camera.mode.photo.party.PartyChildMode
import com.elletia.camera.preference.photo.MakeupSharedDataCenter
import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.VibrateHelper
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.util.soundCheckPlay
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.detect.SegmentDetector
import com.elletia.feature.gl.TextureInfo
import com.elletia.feature.render.ArHelper
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.PartyRealTimeBackAWBFilterRender
import com.elletia.feature.render.RealTimeAutoLevelAdjustRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeFilterRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableFuture
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.util.Arrays
import java.util.concurrent.TimeUnit

/**
 * Implements OnScreenFrameInfoAvailableListener because the FrameInfoProvider built in
 * initCameraAlgo is given this instance and reports each screen frame's RGB buffer back through
 * onScreenFrameInfoAvailable.
 */
class PartyFlashMode : PartyChildMode<PartyFlashMode, PartyFlashView, PartyFlashCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    //美颜美型美妆
    private var realTimeFaceARRender: RealTimeFaceARRender? = null
    /**
     * One of the three renderers checked in uninitCameraAlgo; if any of them is missing at
     * teardown, the next initCameraAlgo is skipped.
     */
    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    /**
     * Public, and enabled only while flash capture is off; in flash capture realTimeFilterRender
     * takes its place, so exactly one of the two is enabled after updateCameraAlgoParams or a
     * flash-capture toggle.
     */
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    //滤镜
    private var realTimeFilterRender: RealTimeFilterRender? = null
    /**
     * Renderers supplied by the opened camera; they are added to glRendererManager in
     * onCameraOpened and removed again in beforeCloseCamera.
     */
    private var cameraRenderers: List<GLRendererManager.Renderer>? = null
    /**
     * Sized from getFrameDataSize for the current aspect ratio; setAspectRatio resizes it instead
     * of recreating it.
     */
    private var frameInfoProvider: FrameInfoProvider? = null
    /**
     * Its results arrive in segmentResultCallback; its enabled flag follows
     * realTimeFaceARRender.isSegmentOpen() after each beauty or face update, and it is forced off
     * for the "QS" beauty type.
     */
    private var segmentDetector: SegmentDetector? = null
    private var partyRealTimeBackAWBFilterRender: PartyRealTimeBackAWBFilterRender? = null
    private var realTimeAutoLevelAdjustRender: RealTimeAutoLevelAdjustRender? = null

    /**
     * Volatile because it is written on the caller of capture(), on the serial worker thread that
     * waits for the shake, and in the delayed main-thread runnable. While true, capture() ignores
     * further flash shutter presses and onAECLuxDetection stops switching the party filter.
     */
    @Volatile
    var isPartyCapturing: Boolean = false
    /**
     * Set by reopenCamera and cleared by onFirstFrameAvailable, so isInFlight stays true from the
     * close of the old camera until the new one delivers its first frame.
     */
    var isCameraReopening: Boolean = false
        private set
    /**
     * Refreshed on every onFaceDetection call; in eye mode capture() uses eyeCapture only when a
     * face was present in the latest detection, and falls back to a plain capture otherwise.
     */
    private var isFaceDetected: Boolean = false
    /**
     * Chosen by checkIsBrightFlashCapture from the AEC lux. It selects filter 1302 over 1301 and
     * partyBrightFilterParams over partyDarkFilterParams. It also enables the rotation-vector
     * sensor during the shake wait and decides whether brightParams carries shake data.
     */
    private var isBrightFlashCapture: Boolean = false
    private var isComparing: Boolean = false
    /**
     * Volatile flag set in uninitCameraAlgo when the beauty, makeup-filter or filter renderer was
     * missing; the next initCameraAlgo then creates nothing and clears the flag, so exactly one
     * init is skipped.
     */
    @Volatile
    private var skipAlgorithmInit: Boolean = false
    /**
     * Device orientation snapshotted at the start of capture(); deviceOrientation returns this
     * snapshot, so orientation changes during a capture do not affect it.
     */
    private var currentCaptureOrientation: Int = 0

    /**
     * Non-null from onCameraOpened until onPause, setAspectRatio or reopenCamera clears it;
     * isCameraOpened and onFaceDetection test it to see whether a camera is open.
     */
    var partyFlashCamera: PartyFlashCamera? = null
        private set

    /**
     * Byte slots mirrored from the beauty profile: 1–7, 10, 13 and 15–18 hold the matching MBxxx
     * values, 22 and 23 hold MB020 and MB021, and 19 holds the face type 1–3. Slot 24 holds the
     * catch-light type tag, 25 the catch-light degree, 26 is 0 or 100 as a makeup on/off flag, and
     * 0 and 21 are fixed at 1. Slots 8, 9, 11, 12, 14 and 20 are never written with anything but
     * their initial 0 in this class.
     */
    val faceBeautyParams: ByteArray = ByteArray(27)
    /**
     * Eight 0/1 flags from the beauty switches in the order dark circle, tooth whiten, acne,
     * distortion correction, (slot 4 always 0), male makeup, nevus, smile lines; written by
     * prepareBeautyParams and restoreAlgoParams.
     */
    val faceAlgoParams: ByteArray = ByteArray(8)
    /**
     * For the makeup filter path: [0] the filter algorithm id (400 by default), [1] the filter
     * progress and [2] the makeup progress scaled by the makeup renderer's makeupAlpha. Slot 3 is
     * not written in this class.
     */
    val filterParams: IntArray = IntArray(4)
    /**
     * The first element matches the filter id switched to in the dark branch of
     * prepareFilterParams and onAECLuxDetection; partyFilterParamsProvider returns this array when
     * isBrightFlashCapture is false.
     */
    val partyDarkFilterParams: IntArray = intArrayOf(1301, 100, 0, 0)
    /**
     * The bright counterpart of partyDarkFilterParams, returned by partyFilterParamsProvider when
     * isBrightFlashCapture is true and matching filter id 1302.
     */
    val partyBrightFilterParams: IntArray = intArrayOf(1302, 100, 0, 0)
    /**
     * Only slot 2 is written in this class, by prepareBlurParams and restoreAlgoParams, as the
     * watermark preference flag.
     */
    val portraitParams: ByteArray = ByteArray(5)
    val fdSettingsParams: ByteArray = byteArrayOf(0b10, 0b00, 0b00, 0b01, 0b00, 0b00, 0b01)

    /**
     * Built eagerly with this mode's lifecycle and returned unchanged by provideView.
     */
    private val modeView = PartyFlashView(this, lifecycle)

    override fun provideView() = modeView

    /**
     * Persisted switch between flash capture and normal capture. Many derived values read it:
     * cameraId, flashModeProvider, isTouchCaptureEnabled, getAspectRatioInfo, getType, zoom, and
     * the makeup scaling in the beauty parameter code.
     */
    var isFlashCaptureEnabled: ObservableProvider<Boolean> = ObservableProvider(
        object : SettableProvider<Boolean> {
            override fun set(value: Boolean) {
                PartyFlashPreferences.isFlashCaptureEnabled.set(value)
            }

            override fun get(): Boolean = PartyFlashPreferences.isFlashCaptureEnabled.get()
        },
        object : ObservableProvider.OnValueChangeListener<Boolean> {
            override fun onValueChanged(value: Boolean) {
                // Swaps which filter renderer is active so exactly one of the two runs after the
                // toggle.
                realTimeMakeupFilterRender?.isEnabled = !value
                realTimeFilterRender?.isEnabled = value
                // Entering flash capture restores the face makeup at once
                // (makeupFilterStateAffect(false)). Leaving it clears the face makeup 200 ms later
                // only if the makeup filter is currently applying makeup, and otherwise restores
                // it.
                if (value) {
                    makeupFilterStateAffect(false)
                } else {
                    makeupFilterStateAffect(realTimeMakeupFilterRender?.isMakeupOpening == true)
                }
            }
        }
    )
        private set

    /**
     * Facing is persisted, and onCameraOpened writes the current facing back to the same
     * preference after each open.
     */
    override val cameraFacing: ObservableProvider<CameraFacing> = ObservableProvider(
        object : SettableProvider<CameraFacing> {
            override fun set(value: CameraFacing) {
                PartyFlashPreferences.cameraFacing.set(value)
            }

            override fun get(): CameraFacing = PartyFlashPreferences.cameraFacing.get()
        }
    )

    /**
     * In-memory only and starts true: it turns false once the first flash frame is saved and back
     * to true on finish, timeout or cancel. The change listener restarts the preview, which is how
     * flashModeProvider's ON/OFF switch between the two frames reaches the camera.
     */
    var isPartyFirstCapture: ObservableProvider<Boolean> = ObservableProvider(
        object : SettableProvider<Boolean> {
            private var isFirstCapture = true

            override fun set(value: Boolean) {
                isFirstCapture = value
            }

            override fun get(): Boolean = isFirstCapture
        },
        object : ObservableProvider.OnValueChangeListener<Boolean> {
            override fun onValueChanged(value: Boolean) {
                partyFlashCamera?.restartPreview()
            }
        }
    )
        private set

    /**
     * With flash capture on, the flash mode follows the frame being taken: ON while
     * isPartyFirstCapture is true and OFF for the second frame. For example, after the first frame
     * is saved get() turns from ON to OFF. Without flash capture it returns the stored back-camera
     * flash mode, and set() always writes that stored mode.
     */
    override val flashModeProvider: ObservableProvider<FlashMode> = ObservableProvider(
        object : SettableProvider<FlashMode> {
            override fun set(value: FlashMode) {
                PartyFlashPreferences.flashModeOfBack.set(value)
            }

            override fun get(): FlashMode {
                if (isFlashCaptureEnabled.get()) {
                    return if (isPartyFirstCapture.get()) FlashMode.ON else FlashMode.OFF
                }
                return PartyFlashPreferences.flashModeOfBack.get()
            }
        }
    )

    /**
     * Touch-to-capture is off in flash capture whatever the preference says; the preference
     * applies only in normal capture.
     */
    override val isTouchCaptureEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean =
            !isFlashCaptureEnabled.get() && PartyFlashPreferences.isTouchCaptureEnabled.get()
    }

    val hdrSwitchProvider: ObservableProvider<Boolean> = ObservableProvider(
        object : SettableProvider<Boolean> {
            override fun set(value: Boolean) {
                PartyFlashPreferences.isHdrEnabled.set(value)
            }

            override fun get(): Boolean = PartyFlashPreferences.isHdrEnabled.get()
        }
    )

    /**
     * Keeps separate eye-capture preferences for the back and front cameras, choosing by the
     * facing current at the time of each get or set.
     */
    val eyeSwitchProvider: ObservableProvider<Boolean> = ObservableProvider(
        object : SettableProvider<Boolean> {
            override fun set(value: Boolean) {
                if (cameraFacing.get() == CameraFacing.BACK) {
                    PartyFlashPreferences.captureOpenEyeBack.set(value)
                } else {
                    PartyFlashPreferences.captureOpenEyeFront.set(value)
                }
            }

            override fun get(): Boolean =
                if (cameraFacing.get() == CameraFacing.BACK) PartyFlashPreferences.captureOpenEyeBack.get()
                else PartyFlashPreferences.captureOpenEyeFront.get()
        }
    )

    /**
     * Returns the snapshot taken in capture() rather than a live reading; it is 0 until the first
     * capture().
     */
    override val deviceOrientation: Provider<Int> = object : Provider<Int> {
        override fun get(): Int = currentCaptureOrientation
    }

    /**
     * Backing field for captureStateProvider; it is not persisted and starts at NONE on each new
     * instance.
     */
    private var captureState: PartyFlashCaptureState = PartyFlashCaptureState.NONE

    /**
     * Its listener, PartyFlashModeCaptureStateListener, receives every state change.
     * onDeviceSensorChanged reads the state to drive the shake transitions, and
     * onFlashCaptureImageSaved, cancelFlashCapture and the delayed finish write it.
     */
    val captureStateProvider: ObservableProvider<PartyFlashCaptureState> = ObservableProvider(
        object : SettableProvider<PartyFlashCaptureState> {
            override fun set(value: PartyFlashCaptureState) {
                captureState = value
            }

            override fun get(): PartyFlashCaptureState = captureState
        },
        PartyFlashModeCaptureStateListener(this)
    )

    /**
     * Returns one of the two fixed party filter arrays by brightness, not a copy, so callers share
     * the instances.
     */
    val partyFilterParamsProvider: Provider<IntArray> = object : Provider<IntArray> {
        override fun get(): IntArray =
            if (isBrightFlashCapture) partyBrightFilterParams else partyDarkFilterParams
    }

    /**
     * Shake data for a bright flash capture, written at SHAKE_START: [0] 1 for bright or 0, [1]
     * the shake type from shakeRecorder and [2] the strength 1–100. All three are zeroed when the
     * capture is not bright.
     */
    val brightParams: ByteArray = byteArrayOf(0, 0, 0)

    /**
     * Created on first use; it records sensor events while the state is WAITING_FOR_SHAKE or
     * SHAKE_PREPARE and supplies the shake type at SHAKE_START.
     */
    private val shakeRecorder: ShakeRecorder by lazy { ShakeRecorder() }

    /**
     * The user's makeup progress before light scaling. prepareFilterParams resets it to 100, and
     * setFilterMode and setMakeupFilterLevel replace it. filterParams[2] is derived from it times
     * makeupAlpha, and a makeup prompt needs it above 0.
     */
    private var curFilterMakeupAlpha: Int = 100

    //存储当前镜头ID
    private var curCameraId = -1
    /**
     * Last AEC lux reading, starting at 340. Below 250 makes a flash capture bright, and above 355
     * with AUTO flash makes capture() turn off auto-level; 340 therefore counts as dark and does
     * not trigger the auto-level rule.
     */
    private var currentAecLux: Float = 340f

    /**
     * Passes each segment result's texture id, width and height to the face AR renderer as its
     * mask texture when that renderer exists.
     */
    private val segmentResultCallback: DetectorManager.DetectorCallBack<TextureInfo> =
        object : DetectorManager.DetectorCallBack<TextureInfo> {
            override fun onDetectResult(info: TextureInfo?) {
                realTimeFaceARRender?.let {
                    realTimeFaceARRender!!.setFabbyMaskTexture(info!!.textureID, info.width, info.height)
                }
            }
        }

    /**
     * Nevus removal is fixed off in this mode, so faceAlgoParams[6] is always written as 0.
     */
    override val isRemoveNevusEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean = false
    }

    /**
     * Created on the serial worker thread while it waits for a shake. onDeviceSensorChanged
     * completes it with true at SHAKE_START, cancelFlashCapture cancels it, and it is nulled once
     * the wait ends.
     */
    private var shakeSettableFuture: SettableFuture<Boolean>? = null

    /**
     * Uptime in milliseconds when SHAKE_PREPARE was entered; SHAKE_START needs more than 1500 ms
     * to have passed since then.
     */
    private var shakePrepareTime: Long = 0
    /**
     * Gyroscope magnitude from the previous event, so a shake needs two consecutive readings above
     * 0.5.
     */
    private var lastGyroscopeSqrt: Float = 0f

    /**
     * Result of the gender scan in switchMakeupProgress; it keeps its previous value when the scan
     * sees no face with gender 0 or 1.
     */
    private var isMale: Boolean = false
    /**
     * True while the filter selector has been switched to its male variant; onPause resets it
     * without touching the selector.
     */
    private var needChangeToFemale: Boolean = false

    /**
     * Tracks whether the makeup prompt conditions in onFaceDetection currently hold; onPause
     * resets it.
     */
    private var isMakeupPrompting: Boolean = false

    /**
     * Detaches every renderer and the segment detector and nulls their fields, so the null checks
     * in initCameraAlgo will recreate them. It also turns off face data sync, which
     * updateCameraAlgoParams turns back on.
     */
    override fun uninitCameraAlgo() {
        Logger.d(tag(), "uninitCameraAlgo start")
        // Must be computed before the fields below are nulled; afterwards all of them would be
        // null and the flag would always be true.
        skipAlgorithmInit = realTimeBeautyRender == null
                || realTimeMakeupFilterRender == null
                || realTimeFilterRender == null

        realTimeFaceARRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeFaceARRender = null
        }
        realTimeBeautyRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeBeautyRender = null
        }
        realTimeMakeupFilterRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeMakeupFilterRender = null
        }
        realTimeFilterRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeFilterRender = null
        }
        frameInfoProvider?.let {
            glRendererManager.removeLocalRenderer(it)
            frameInfoProvider = null
        }
        realTimeAutoLevelAdjustRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeAutoLevelAdjustRender = null
        }
        partyRealTimeBackAWBFilterRender?.let {
            glRendererManager.removeLocalRenderer(it)
            partyRealTimeBackAWBFilterRender = null
        }
        segmentDetector?.let {
            detectorManager.removeDetector(it)
            segmentDetector = null
        }
        glRendererManager.enableFaceDataSync(false)
        Logger.d(tag(), "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    /**
     * Creates only the parts whose fields are null, so repeated calls add nothing twice. The frame
     * provider and segment detector are built whenever the algorithm flag allows, and the six
     * render stages only when the activity reports beauty ready. Profiling and the trace section
     * are closed in finally blocks so an exception cannot leave them open.
     */
    override fun initCameraAlgo() {
        Logger.d(tag(), "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        // When skipped, the flag is still cleared at the end, so the following call initializes
        // normally.
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            val profile = AppProfile("InitAlgo")
            try {
                profile.start()
                if (isSystraceEnabled) {
                    Trace.beginSection("InitAlgo")
                }
                try {
                    if (frameInfoProvider == null) {
                        // Frame size follows the current aspect ratio, and the non-null assertion
                        // requires aspectRatio to be set before the first init.
                        val frameDataSize = getFrameDataSize(aspectRatio.get()!!)
                        frameInfoProvider = FrameInfoProvider(
                            frameDataSize.width, frameDataSize.height, this
                        )
                        glRendererManager.addLocalRenderer(frameInfoProvider!!)
                    }

                    if (segmentDetector == null) {
                        segmentDetector = SegmentDetector(false)
                        segmentDetector!!.setDetectorCallBack(segmentResultCallback)
                        detectorManager.addDetector(segmentDetector!!)
                    }

                    if (cameraActivity.isBeautyReady) {
                        //美颜相关
                        if (realTimeAutoLevelAdjustRender == null) {
                            realTimeAutoLevelAdjustRender = RealTimeAutoLevelAdjustRender()
                            // Auto-level is enabled at creation, while the other stages are
                            // enabled later by updateCameraAlgoParams.
                            realTimeAutoLevelAdjustRender!!.isEnabled = true
                            glRendererManager.addLocalRenderer(realTimeAutoLevelAdjustRender!!)
                        }
                        if (partyRealTimeBackAWBFilterRender == null) {
                            partyRealTimeBackAWBFilterRender = PartyRealTimeBackAWBFilterRender()
                            glRendererManager.addLocalRenderer(partyRealTimeBackAWBFilterRender!!)
                        }
                        if (realTimeBeautyRender == null) {
                            realTimeBeautyRender = RealTimeBeautyRender()
                            glRendererManager.addLocalRenderer(realTimeBeautyRender!!)
                        }
                        if (realTimeMakeupFilterRender == null) {
                            realTimeMakeupFilterRender = RealTimeMakeupFilterRender()
                            glRendererManager.addLocalRenderer(realTimeMakeupFilterRender!!)
                        }
                        if (realTimeFilterRender == null) {
                            realTimeFilterRender = RealTimeFilterRender()
                            glRendererManager.addLocalRenderer(realTimeFilterRender!!)
                        }
                        if (realTimeFaceARRender == null) {
                            // The face AR renderer is built with a face type of 1, 2 or 3 mapped
                            // from the stored feature type by getFaceTypeId.
                            val currentBeautyFaceFeatureTypeId = PhotoChildPreferences.beautyFaceFeatureTypeId.get()
                            realTimeFaceARRender = RealTimeFaceARRender(
                                getFaceTypeId(
                                    currentBeautyFaceFeatureTypeId
                                )
                            )
                            glRendererManager.addLocalRenderer(realTimeFaceARRender!!)
                        }
                        BeautyProfileManager.getGuestDefaultParams()
                    }
                } finally {
                    if (isSystraceEnabled) {
                        Trace.endSection()
                    }
                }
            } finally {
                profile.stop()
            }
        }
        // Reset here so that a single uninit with missing renderers suppresses only one init.
        skipAlgorithmInit = false
        Logger.d(tag(), "initCameraAlgo end")
    }

    /**
     * Besides calling super inside profiling and trace sections, it opens the camera early when
     * the activity requested a speed-up open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyFlashMode.onCreate()")
        try {
            profile.start()
            if (isSystraceEnabled) {
                Trace.beginSection("PartyFlashMode.onCreate()")
            }
            try {
                try {
                    if (isSystraceEnabled) {
                        Trace.beginSection("super.onCreate()")
                    }
                    super.onCreate(savedInstanceState)
                } finally {
                    if (isSystraceEnabled) {
                        Trace.endSection()
                    }
                }

                // Open camera in onCreate() if speed-up is enabled.
                if (cameraActivity.speedUpOpenCamera) {
                    // Cleared before opening so the early open happens once per request.
                    cameraActivity.speedUpOpenCamera = false
                    try {
                        if (isSystraceEnabled) {
                            Trace.beginSection("Open camera")
                        }
                        openCameraWithProp(cameraId)
                    } finally {
                        if (isSystraceEnabled) {
                            Trace.endSection()
                        }
                    }
                }
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Adds only profiling and a trace section around the default view creation.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val profile = AppProfile("PartyFlashMode.onCreateView()")
        try {
            profile.start()
            if (isSystraceEnabled) {
                Trace.beginSection("PartyFlashMode.onCreateView()")
            }
            try {
                return super.onCreateView(inflater, container, savedInstanceState)
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * After super, and unless the activity asks to skip the first resume, it builds the algorithm
     * stages, pushes their settings and then opens the camera. Settings are pushed before the open
     * so the renderers are enabled when frames arrive; onCameraOpened pushes them again once
     * curCameraId is known.
     */
    override fun onResume() {
        val profile = AppProfile("PartyFlashMode.onResume()")
        try {
            profile.start()
            if (isSystraceEnabled) {
                Trace.beginSection("PartyFlashMode.onResume()")
            }
            try {
                try {
                    if (isSystraceEnabled) {
                        Trace.beginSection("super.onResume()")
                    }
                    super.onResume()
                } finally {
                    if (isSystraceEnabled) {
                        Trace.endSection()
                    }
                }

                isComparing = false
                // The skip flag is only read here; this method does not clear it.
                if (cameraActivity.skipFirstResume) {
                    Logger.w(tag(), "Skip first onResume()")
                } else {
                    initCameraAlgo()
                    updateCameraAlgoParams()

                    try {
                        if (isSystraceEnabled) {
                            Trace.beginSection("Open camera")
                        }
                        openCameraWithProp(cameraId)
                    } finally {
                        if (isSystraceEnabled) {
                            Trace.endSection()
                        }
                    }
                }
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Adds only profiling and a nested trace section around the default handling.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyFlashMode.onViewCreated()")
        try {
            profile.start()
            if (isSystraceEnabled) {
                Trace.beginSection("PartyFlashMode.onViewCreated()")
            }
            try {
                try {
                    if (isSystraceEnabled) {
                        Trace.beginSection("super.onViewCreated()")
                    }
                    super.onViewCreated(view, savedInstanceState)
                } finally {
                    if (isSystraceEnabled) {
                        Trace.endSection()
                    }
                }
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    /**
     * Adds a trace section around super and logs when the activity asks to skip the first start;
     * it does no other work in that case.
     */
    override fun onStart() {
        try {
            if (isSystraceEnabled) {
                Trace.beginSection("PartyFlashMode.onStart()")
            }
            try {
                if (isSystraceEnabled) {
                    Trace.beginSection("super.onStart()")
                }
                super.onStart()
            } finally {
                if (isSystraceEnabled) {
                    Trace.endSection()
                }
            }
        } finally {
            if (isSystraceEnabled) {
                Trace.endSection()
            }
        }
        if (cameraActivity.skipFirstStart) {
            Logger.w(tag(), "Skip first onStart()")
        }
    }

    /**
     * Registers only the gyroscope at normal rate; its events drive the shake detection in
     * onDeviceSensorChanged. A new list is built on every read.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() = mutableListOf(
            DeviceSensorObserver.SensorInfo(
                Sensor.TYPE_GYROSCOPE,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        )

    /**
     * Id "0" in flash capture and "21" otherwise; it is read when a camera is opened, so changing
     * the flash switch alone does not change the open camera.
     */
    val cameraId: String
        get() = if (isFlashCaptureEnabled.get()!!) "0" else "21"

    /**
     * Continuous capture is fixed off in this mode.
     */
    override val isContinuousCaptureEnabled: Boolean
        get() = false

    override val isContinuousCapturing: Boolean
        get() = false

    /**
     * Also reports in-flight while a reopen is pending, so the camera counts as busy until the new
     * camera's first frame.
     */
    override val isInFlight: Boolean
        get() = super.isInFlight || isCameraReopening

    /**
     * Ends the reopen window started in reopenCamera, after the base class has handled the frame.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        isCameraReopening = false
    }

    /**
     * Fans the same RGB frame out to the face AR renderer, the makeup filter renderer, the
     * detector manager and auto-level; renderers not built are skipped by the safe calls.
     */
    override fun onScreenFrameInfoAvailable(detectorParams: DetectorManager.DetectorParams) {
        realTimeFaceARRender?.updateRGBData(
            detectorParams.width, detectorParams.height, detectorParams.rgbBuffer
        )
        realTimeMakeupFilterRender?.updateRGBData(
            detectorParams.width, detectorParams.height, detectorParams.rgbBuffer
        )
        detectorManager.updateRGBData(detectorParams)
        realTimeAutoLevelAdjustRender?.updateRGBData(
            detectorParams.width, detectorParams.height, detectorParams.rgbBuffer
        )
    }

    /**
     * Enables the frame provider, AWB, beauty and face AR stages, sets the filter renderers by
     * flash mode and the male-makeup flag, then refills all parameter arrays and turns face data
     * sync and texture rotation on. It runs from onResume and again from onCameraOpened.
     */
    private fun updateCameraAlgoParams() {
        frameInfoProvider?.isEnabled = true
        // Uses curCameraId, which is -1 before the first open and 0 afterwards.
        segmentDetector?.updateCameraInfo(curCameraId, curOrientation)
        partyRealTimeBackAWBFilterRender?.isEnabled = true
        realTimeBeautyRender?.isEnabled = true
        // Global beautify is passed true only when curCameraId equals
        // Camera.CameraInfo.CAMERA_FACING_FRONT (1).
        realTimeBeautyRender?.setGlobalBeautify(curCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
        realTimeBeautyRender?.isEnabled
        // Mirrors the isFlashCaptureEnabled listener so one filter renderer is enabled even when
        // no toggle happened.
        realTimeMakeupFilterRender?.isEnabled = !isFlashCaptureEnabled.get()!!
        realTimeMakeupFilterRender?.setIsMaleMakeup(
            isMaleMakeupEnabled.get(), glRendererManager.handler
        )
        realTimeFilterRender?.isEnabled = isFlashCaptureEnabled.get()!!
        realTimeFilterRender?.setIsMaleMakeup(
            isMaleMakeupEnabled.get(), glRendererManager.handler
        )
        realTimeFaceARRender?.setIsMaleMakeup(
            isMaleMakeupEnabled.get(), glRendererManager.handler
        )
        realTimeFaceARRender?.isEnabled = true

        // Runs after the renderer flags are set because prepareBeautyParams reads the face AR
        // renderer's makeup state and makeupAlpha.
        prepareBeautyParams()
        prepareFilterParams()
        prepareBlurParams()

        // Re-enables the face data sync that uninitCameraAlgo turned off.
        glRendererManager.enableFaceDataSync(true)
        glRendererManager.enableTextureRotate(true)
    }

    /**
     * Publishes the image and preview sizes as a system property before opening, each as lowercase
     * hex padded to 4 digits, in the order image height, image width, preview height, preview
     * width. For example, a 4000x3000 image with a 1440x1080 preview gives "0bb8" "0fa0" "0438"
     * "05a0", which is "0bb80fa0043805a0". A dimension above 0xFFFF would add a fifth digit to its
     * part.
     */
    private fun openCameraWithProp(cameraId: String) {
        val aspectRatioInfo =
            getAspectRatioInfo(aspectRatio.get()!!, cameraFacing.get()!!)
        val imageHeightHex = aspectRatioInfo.imageSize.height.toString(16)
            .padStart(4, '0')
        val imageWidthHex = aspectRatioInfo.imageSize.width.toString(16)
            .padStart(4, '0')
        val previewHeightHex = aspectRatioInfo.previewSize.height.toString(16)
            .padStart(4, '0')
        val previewWidthHex = aspectRatioInfo.previewSize.width.toString(16)
            .padStart(4, '0')
        val partySize =
            StringBuilder().append(imageHeightHex).append(imageWidthHex).append(previewHeightHex).append(previewWidthHex)
        Logger.d(tag(), "size :$partySize")
        MeituHidlClient.getInstance().setPropertyExpose("sys.meitu.camera.party_size", partySize.toString())
        openCamera(cameraId)
    }

    /**
     * Refills faceAlgoParams and faceBeautyParams from the switches and the beauty profile. It
     * then posts the same profile values to the renderers on the GL handler; if that handler is
     * null the arrays are still filled but nothing is posted. Makeup-related slots are scaled by
     * the face AR renderer's makeupAlpha only when flash capture is off.
     */
    private fun prepareBeautyParams() {
        BeautyBodyManager.getCurrentBodyParam()
        faceAlgoParams[0] = (if (isDarkCircleEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[1] = (if (isToothWhitenEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[2] = (if (isCleanAcneEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[3] = (if (isDistortionCorrectionEnabled.get()) 1 else 0).toByte()
        // Slot 4 is written as 0 here, unlike the other switch slots.
        faceAlgoParams[4] = 0.toByte()
        faceAlgoParams[5] = (if (isMaleMakeupEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[6] = (if (isRemoveNevusEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[7] = (if (isSmileLinesEnabled.get()) 1 else 0).toByte()

        // Slots 21 and 0 are fixed at 1 on every refill.
        faceBeautyParams[21] = 1
        faceBeautyParams[0] = 1
        faceBeautyParams[1] = BeautyProfileManager.getCurrentValueByModeId("MB001").toByte()
        faceBeautyParams[2] = BeautyProfileManager.getCurrentValueByModeId("MB002").toByte()
        faceBeautyParams[3] = BeautyProfileManager.getCurrentValueByModeId("MB003").toByte()
        faceBeautyParams[4] = BeautyProfileManager.getCurrentValueByModeId("MB004").toByte()
        faceBeautyParams[5] = BeautyProfileManager.getCurrentValueByModeId("MB005").toByte()

        // Three cases, for example MB006 = 60 with makeupAlpha 0.5. With no face AR renderer or
        // with its filter makeup opening the slot is 0, in flash capture it is 60, and otherwise
        // 60 × 0.5 = 30.
        faceBeautyParams[6] =
            if (realTimeFaceARRender == null || realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else {
                if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("MB006") else (BeautyProfileManager.getCurrentValueByModeId(
                    "MB006"
                ) * (realTimeFaceARRender?.makeupAlpha ?: 1.0f)).toInt()
            }.toByte()

        faceBeautyParams[7] = BeautyProfileManager.getCurrentValueByModeId("MB007").toByte()
        faceBeautyParams[10] = BeautyProfileManager.getCurrentValueByModeId("MB010").toByte()

        faceBeautyParams[13] =
            if (realTimeFaceARRender == null || realTimeFaceARRender!!.mFilterMakeupIsOpening) 0
            else if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("MB013").toByte()
            else (BeautyProfileManager.getCurrentValueByModeId("MB013") * (realTimeFaceARRender?.makeupAlpha
                ?: 1.0f)).toInt().toByte()

        faceBeautyParams[15] = BeautyProfileManager.getCurrentValueByModeId("MB015").toByte()
        // Slot 16 is zeroed by the renderer's mTurnOffWoCan flag instead of
        // mFilterMakeupIsOpening, and otherwise scales like slot 6.
        faceBeautyParams[16] =
            if (realTimeFaceARRender == null || realTimeFaceARRender!!.mTurnOffWoCan) 0
            else if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("MB016").toByte()
            else (BeautyProfileManager.getCurrentValueByModeId("MB016") * (realTimeFaceARRender?.makeupAlpha
                ?: 1.0f)).toInt().toByte()
        // Slot 17 has no zeroing case; without a face AR renderer makeupAlpha falls back to 1.0,
        // so the raw profile value is used.
        faceBeautyParams[17] = if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId(
            "MB017"
        ).toByte() else (BeautyProfileManager.getCurrentValueByModeId("MB017") * (realTimeFaceARRender?.makeupAlpha
            ?: 1.0f)).toInt().toByte()
        faceBeautyParams[18] = BeautyProfileManager.getCurrentValueByModeId("MB018").toByte()

        // Recomputed from the stored feature type each time, so it always lands in 1–3.
        faceBeautyParams[19] =
            getFaceTypeId(PhotoChildPreferences.beautyFaceFeatureTypeId.get()).toByte()
        faceBeautyParams[20] = 0

        faceBeautyParams[22] =
            if (realTimeFaceARRender == null || realTimeFaceARRender!!.mFilterMakeupIsOpening) 0
            else if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("MB020").toByte()
            else (BeautyProfileManager.getCurrentValueByModeId("MB020") * (realTimeFaceARRender?.makeupAlpha
                ?: 1.0f)).toInt().toByte()
        faceBeautyParams[23] =
            if (realTimeFaceARRender == null || realTimeFaceARRender!!.mFilterMakeupIsOpening) 0
            else if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("MB021").toByte()
            else (BeautyProfileManager.getCurrentValueByModeId("MB021").toByte() * (realTimeFaceARRender?.makeupAlpha
                ?: 1.0f)).toInt().toByte()
        // Takes the eye type tag from the view's current selection rather than from the profile.
        faceBeautyParams[24] = view.currentBeautyEyeType.tag
        faceBeautyParams[25] =
            if (isFlashCaptureEnabled.get()) BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte()
            else (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte() * (realTimeFaceARRender?.makeupAlpha
                ?: 1.0f)).toInt().toByte() // 眼神光
        // Slot 26 is an on/off marker: 0 when the face AR renderer is absent or its filter makeup
        // is opening, otherwise 100.
        faceBeautyParams[26] = if (realTimeFaceARRender == null || realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else 100

        // Renderer updates are posted to the GL handler so they run on its thread, while the byte
        // arrays above are already updated synchronously on the caller.
        glRendererManager.handler?.post {
            realTimeBeautyRender?.setBeautyAlpha(BeautyProfileManager.getCurrentValueByModeId("MB001"))
            realTimeFaceARRender?.setParams(
                "MB002", BeautyProfileManager.getCurrentValueByModeId("MB002")
            )
            realTimeFaceARRender?.setParams(
                "MB003", BeautyProfileManager.getCurrentValueByModeId("MB003")
            )
            realTimeFaceARRender?.setParams(
                "MB004", BeautyProfileManager.getCurrentValueByModeId("MB004")
            )
            realTimeFaceARRender?.setParams(
                "MB005", BeautyProfileManager.getCurrentValueByModeId("MB005")
            )
            realTimeFaceARRender?.setParams(
                "MB006", BeautyProfileManager.getCurrentValueByModeId("MB006")
            )
            realTimeFaceARRender?.setParams(
                "MB007", BeautyProfileManager.getCurrentValueByModeId("MB007")
            )
            realTimeFaceARRender?.setParams(
                "MB010", BeautyProfileManager.getCurrentValueByModeId("MB010")
            )
            realTimeFaceARRender?.setParams(
                "MB013", BeautyProfileManager.getCurrentValueByModeId("MB013")
            )
            realTimeFaceARRender?.setParams(
                "MB015", BeautyProfileManager.getCurrentValueByModeId("MB015")
            )
            realTimeFaceARRender?.setParams(
                "MB016", BeautyProfileManager.getCurrentValueByModeId("MB016")
            )
            realTimeFaceARRender?.setParams(
                "MB017", BeautyProfileManager.getCurrentValueByModeId("MB017")
            )
            realTimeFaceARRender?.setParams(
                "MB018", BeautyProfileManager.getCurrentValueByModeId("MB018")
            )
            realTimeFaceARRender?.setParams(
                "MB020", BeautyProfileManager.getCurrentValueByModeId("MB020")
            )
            realTimeFaceARRender?.setParams(
                "MB021", BeautyProfileManager.getCurrentValueByModeId("MB021")
            )

            //眼神光
            val eyeLightType = CatchLightEnum.getTypeByTag(
                BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT_TYPE").toByte()
            )
            // getTypeByTag gives null for an unmatched tag, and then setParams receives a null
            // mode id with the catch-light degree.
            val eyeLightDegree = BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT")
            realTimeFaceARRender?.setParams(eyeLightType?.modeId, eyeLightDegree)

            // 更新segment
            segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen() ?: false
        }
    }

    /**
     * In flash capture it re-decides brightness from the last lux and switches the party filter to
     * PD1302 or PD1301 at alpha 100, leaving filterParams untouched. Otherwise it resets
     * filterParams to id 400 at progress 100, with makeup progress 100 scaled by makeupAlpha (for
     * example 0.8 gives 80). It then reapplies the shared makeup filter mode on the GL thread,
     * which can overwrite those defaults.
     */
    private fun prepareFilterParams() {
        if (isFlashCaptureEnabled.get()!!) {
            isBrightFlashCapture = checkIsBrightFlashCapture(currentAecLux)
            glRendererManager.handler?.post {
                if (isBrightFlashCapture) {
                    realTimeFilterRender?.switchFilter("PD1302", 1302)
                    realTimeFilterRender?.setFilterAlpha(100)
                } else {
                    realTimeFilterRender?.switchFilter("PD1301", 1301)
                    realTimeFilterRender?.setFilterAlpha(100)
                }
            }
        } else {
            filterParams[0] = 400
            filterParams[1] = 100
            curFilterMakeupAlpha = 100
            filterParams[2] = (curFilterMakeupAlpha * (realTimeMakeupFilterRender?.makeupAlpha
                ?: 1.0f)).toInt()
            // setFilterMode does nothing when the shared mode is null or flash capture was
            // switched on in the meantime.
            glRendererManager.handler?.post {
                setFilterMode(MakeupSharedDataCenter.makeupFilterMode)
            }
        }
    }

    /**
     * Writes only the watermark flag; the other portraitParams slots keep whatever they held.
     */
    private fun prepareBlurParams() {
        portraitParams[2] = (if (PartyFlashPreferences.isWaterMarkEnabled.get()) 1 else 0).toByte()
    }

    /**
     * Only "MB" modes reach the face AR renderer; "QS" modes and null are ignored.
     */
    fun onBeautyModeSelect(mode: CameraBeautySelector.BeautyMode?) {
        if (mode?.typeId == "MB") {
            realTimeFaceARRender?.setParams(mode.modelId, mode.currentValue)
        } else if (mode?.typeId == "QS") {
            // Nothing to apply for this type
        }
    }

    /**
     * Ignored while the makeup filter is applying makeup in normal capture. Otherwise it uses the
     * selector's value, or the stored CATCH_LIGHT value when no model is given, for the renderer's
     * per-type mode id, and stores the type tag in slot 24.
     */
    override fun onBeautyEyeChange(catchLightEnum: CatchLightEnum, beautyModel: CameraBeautySelector.BeautyMode?) {
        if (realTimeMakeupFilterRender?.isMakeupOpening == true && !isFlashCaptureEnabled.get()!!) {
            return
        }
        val value = beautyModel?.currentValue ?: BeautyProfileManager.getCurrentValueByModeId(
            "CATCH_LIGHT"
        )
        realTimeFaceARRender?.setParams(catchLightEnum.modeId, value)
        faceBeautyParams[24] = catchLightEnum.tag

        Logger.d(tag(), "BeautyEyeChange:$catchLightEnum value:$value")
    }

    /**
     * The segment detector follows the face AR renderer for "MB", is forced off for "QS", and
     * keeps its state for other types. Preview fps is capped at 7–24 for "QS" on camera 0 and set
     * to 7–30 in every other case, including null.
     */
    fun onBeautyTypeSelect(type: CameraBeautySelector.BeautyType?) {
        if (type?.typeId == "MB") {
            segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen() ?: false
        } else if (type?.typeId == "QS") {
            segmentDetector?.isEnabled = false
        }
        if (curCameraId == 0 && type?.typeId == "QS") {
            partyFlashCamera?.setPreviewFpsRange(7, 24)
        } else {
            partyFlashCamera?.setPreviewFpsRange(7, 30)
        }
    }

    /**
     * For "MB" modes it pushes the value to the face AR renderer and mirrors it into
     * faceBeautyParams. Slots 6, 13 and 16 are first scaled by makeupAlpha, then replaced by the
     * raw value in flash capture or by 0 while the makeup filter applies makeup. For example, 80
     * at alpha 0.5 gives 40 in normal capture and 80 in flash capture. MB020 and MB021 land in
     * slots 22 and 23 unscaled, and CATCH_LIGHT lands in slot 25.
     */
    fun onBeautyModeSeekBarChanged(mode: CameraBeautySelector.BeautyMode?) {
        if (mode?.typeId == "MB") {
            realTimeFaceARRender?.setParams(mode.modelId, mode.currentValue)
            segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen() ?: false
            Logger.d(tag(), "Face beauty mode: ${mode.modelId}")
            when (mode.modelId) {
                "MB001" -> {
                    // MB001 also drives the beauty renderer's alpha, not only the byte slot.
                    faceBeautyParams[1] = mode.currentValue.toByte()
                    realTimeBeautyRender?.setBeautyAlpha(mode.currentValue)
                }
                "MB002" -> faceBeautyParams[2] = mode.currentValue.toByte()
                "MB003" -> faceBeautyParams[3] = mode.currentValue.toByte()
                "MB004" -> faceBeautyParams[4] = mode.currentValue.toByte()
                "MB005" -> faceBeautyParams[5] = mode.currentValue.toByte()
                "MB006" -> {
                    faceBeautyParams[6] =
                        (mode.currentValue * (realTimeFaceARRender?.makeupAlpha ?: 1.0f)).toInt().toByte()
                    if (isFlashCaptureEnabled.get()) {
                        faceBeautyParams[6] = mode.currentValue.toByte()
                    } else if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                        faceBeautyParams[6] = 0
                    }
                }
                "MB007" -> faceBeautyParams[7] = mode.currentValue.toByte()
                "MB010" -> faceBeautyParams[10] = mode.currentValue.toByte()
                "MB013" -> {
                    faceBeautyParams[13] =
                        (mode.currentValue * (realTimeFaceARRender?.makeupAlpha ?: 1.0f)).toInt().toByte()
                    if (isFlashCaptureEnabled.get()) {
                        faceBeautyParams[13] = mode.currentValue.toByte()
                    } else if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                        faceBeautyParams[13] = 0
                    }
                }
                "MB015" -> faceBeautyParams[15] = mode.currentValue.toByte()
                "MB016" -> {
                    faceBeautyParams[16] =
                        (mode.currentValue * (realTimeFaceARRender?.makeupAlpha ?: 1.0f)).toInt().toByte()
                    if (isFlashCaptureEnabled.get()) {
                        faceBeautyParams[16] = mode.currentValue.toByte()
                    } else if (realTimeMakeupFilterRender?.isMakeupOpening == true) {
                        faceBeautyParams[16] = 0
                    }
                }
                "MB017" -> faceBeautyParams[17] =
                    (mode.currentValue * (realTimeFaceARRender?.makeupAlpha ?: 1.0f)).toInt().toByte()
                "MB018" -> faceBeautyParams[18] = mode.currentValue.toByte()
                "MB020" -> {
                    faceBeautyParams[22] = mode.currentValue.toByte()
                    if (realTimeMakeupFilterRender?.isMakeupOpening == true && !isFlashCaptureEnabled.get()) {
                        faceBeautyParams[22] = 0
                    }
                }
                "MB021" -> {
                    faceBeautyParams[23] = mode.currentValue.toByte()
                    if (realTimeMakeupFilterRender?.isMakeupOpening == true && !isFlashCaptureEnabled.get()) {
                        faceBeautyParams[23] = 0
                    }
                }
                "CATCH_LIGHT" -> faceBeautyParams[25] = mode.currentValue.toByte()
            }
        } else if (mode?.typeId == "QS") {
            // Nothing to apply for this type
        }
    }

    /**
     * The type is ignored; every profile-driven slot is recomputed from current profile values.
     */
    fun onBeautyClear(type: CameraBeautySelector.BeautyType?) {
        prepareBeautyParams()
    }

    /**
     * Same full recompute as onBeautyClear, reading the profile after it has been reset to its
     * defaults.
     */
    fun onBeautyRecoverDefault(type: CameraBeautySelector.BeautyType?) {
        prepareBeautyParams()
    }

    /**
     * Maps the chosen model id to a face type of 1, 2 or 3, refreshes the beauty parameters and
     * loads the AR materials for that type.
     */
    override fun onFaceTypeChange(
        faceType: CameraBeautySelector.BeautyMode,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
        val faceTypeId = getFaceTypeId(faceType.modelId)
        faceBeautyParams[19] = getFaceTypeId(faceType.modelId).toByte()
        // prepareBeautyParams rewrites slot 19 from the stored feature type preference, replacing
        // the value set on the line above.
        prepareBeautyParams()
        realTimeFaceARRender?.loadARMaterialsByFaceType(faceTypeId)
        Logger.d("ClassicMode", "onFaceTypeChange faceType:$faceType  faceTypeId:$faceTypeId")
    }

    /**
     * Null or any unrecognised id maps to 1, the same as FEATURE_CHILD1.
     */
    private fun getFaceTypeId(faceTypeId: String?): Int {
        return when (faceTypeId) {
            PhotoBeautyFaceModel.FEATURE_CHILD1.modelId -> 1
            PhotoBeautyFaceModel.FEATURE_CHILD2.modelId -> 2
            PhotoBeautyFaceModel.FEATURE_CHILD3.modelId -> 3
            else -> 1
        }
    }

    /**
     * Only the FACE type turns off the face AR and beauty renderers; any other type leaves them
     * running.
     */
    fun onBeautyDisappear(beautyType: CameraBeautySelector.BeautyType) {
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeFaceARRender?.isEnabled = false
            realTimeBeautyRender?.isEnabled = false
        }
    }

    /**
     * Mirror of onBeautyDisappear: only the FACE type turns both renderers back on.
     */
    fun onBeautyDisplay(beautyType: CameraBeautySelector.BeautyType) {
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeFaceARRender?.isEnabled = true
            realTimeBeautyRender?.isEnabled = true
        }
    }

    /**
     * Applies a makeup filter in normal capture only, and a null mode is ignored. The filter is
     * switched by name and id, the alpha setters are posted to the renderer's load thread, and the
     * values are recorded in filterParams and curFilterMakeupAlpha. An id below 400 returns before
     * touching face makeup, an id of exactly 400 restores it and an id above 400 clears it. For
     * example 401 clears the face makeup.
     */
    fun setFilterMode(filterMode: CameraFilterSelector.FilterMode?) {
        if (!isFlashCaptureEnabled.get() && filterMode != null) {
            realTimeMakeupFilterRender?.switchMakeupFilter(filterMode.nameCn, filterMode.algorithmId)
            realTimeMakeupFilterRender?.mGLLoadThread?.handler?.post {
                realTimeMakeupFilterRender?.setFilterAlpha(filterMode.getCurrentFilterProgress())
                realTimeMakeupFilterRender?.setMakeupAlpha(filterMode.getCurrentMakeupProgress())
            }
            filterParams[0] = filterMode.algorithmId
            filterParams[1] = filterMode.getCurrentFilterProgress()
            filterParams[2] = (filterMode.getCurrentMakeupProgress() * (realTimeMakeupFilterRender?.makeupAlpha
                ?: 1.0f)).toInt()
            curFilterMakeupAlpha = filterMode.getCurrentMakeupProgress()
            if (filterMode.algorithmId < 400) {
                return
            }
            makeupFilterStateAffect(filterMode.algorithmId > 400)
        }
    }

    /**
     * With true, and only if the face AR renderer has a load thread, it waits 200 ms on that
     * thread, clears makeup and woCan effects, and zeroes slots 6, 13, 16, 22, 23 and 26. With
     * false it resets those effects immediately on the calling thread and rebuilds the slots from
     * the profile scaled by makeupAlpha, with slot 26 set to 100.
     */
    private fun makeupFilterStateAffect(filter: Boolean) {
        Logger.d(tag(), "makeupFilterStateAffect $filter")
        if (filter) {
            if (realTimeFaceARRender?.mGLLoadThread != null) {
                val handler = realTimeFaceARRender!!.mGLLoadThread!!.handler
                handler?.postDelayed({
                    realTimeFaceARRender?.clearMakeup()
                    realTimeFaceARRender?.clearWoCanEffect()
                    faceBeautyParams[6] = 0
                    faceBeautyParams[13] = 0
                    faceBeautyParams[16] = 0
                    faceBeautyParams[22] = 0
                    faceBeautyParams[23] = 0
                    faceBeautyParams[26] = 0
                }, 200)
            }
        } else {
            realTimeFaceARRender?.resetMakeup()
            realTimeFaceARRender?.resetWoCanEffect()
            faceBeautyParams[6] =
                (BeautyProfileManager.getCurrentValueByModeId("MB006") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
            faceBeautyParams[13] =
                (BeautyProfileManager.getCurrentValueByModeId("MB013") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
            faceBeautyParams[16] =
                (BeautyProfileManager.getCurrentValueByModeId("MB016") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
            faceBeautyParams[22] =
                (BeautyProfileManager.getCurrentValueByModeId("MB020") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
            faceBeautyParams[23] =
                (BeautyProfileManager.getCurrentValueByModeId("MB021") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
            faceBeautyParams[26] = 100.toByte()
        }
    }

    /**
     * Removes the camera-supplied renderers added in onCameraOpened so they are not left attached
     * to a closed camera.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        cameraRenderers?.let {
            for (renderer in it) {
                glRendererManager.removeLocalRenderer(renderer)
            }
        }
        cameraRenderers = null
    }

    /**
     * Acts only during a flash capture. Cancelling the future makes the waiting worker's get
     * throw, so its isShaked is null. Because the future is cancelled, the worker does not publish
     * CAPTURE_CANCEL a second time. The state becomes NONE when isReset is true and CAPTURE_CANCEL
     * otherwise, and isPartyFirstCapture goes back to true so the flash mode reads ON again.
     */
    fun cancelFlashCapture(isReset: Boolean = false) {
        if (isPartyCapturing) {
            shakeSettableFuture?.cancel(true)
            isPartyFirstCapture.set(true)
            captureStateProvider.set(
                if (isReset) PartyFlashCaptureState.NONE else PartyFlashCaptureState.CAPTURE_CANCEL
            )
            isPartyCapturing = false
        }
    }

    /**
     * Unless the activity asks to skip the first pause, it tears down the algorithm stages, closes
     * the camera, passing and then clearing the replacement flag, and resets the gender and prompt
     * flags for the next session.
     */
    override fun onPause() {
        super.onPause()

        if (cameraActivity.skipFirstPause) {
            Logger.w(tag(), "Skip first onPause()")
            return
        }

        uninitCameraAlgo()

        Logger.d(tag(), "onPause camera:$camera")
        partyFlashCamera?.close(isBeingReplaced)
        isBeingReplaced = false
        partyFlashCamera = null

        needChangeToFemale = false
        isMakeupPrompting = false
    }


    /**
     * Only logs when the activity asks to skip the first stop.
     */
    override fun onStop() {
        super.onStop()
        if (cameraActivity.skipFirstStop) {
            Logger.w(tag(), "Skip first onStop()")
        }
    }

    /**
     * Clears listeners on the flash mode, facing and aspect ratio providers after the base
     * teardown.
     */
    override fun onDestroy() {
        super.onDestroy()

        flashModeProvider.clearListeners()
        cameraFacing.clearListeners()
        aspectRatio.clearListeners()
    }

    override fun tag(): String = "PartyFlashMode"

    /**
     * The flash-capture code "14" takes priority; otherwise eye mode gives "12", HDR "13", and
     * anything else "16".
     */
    override fun getType(): String {
        if (isFlashCaptureEnabled.get()!!) {
            return "14"
        } else {
            if (eyeSwitchProvider.get()!!) {
                return "12"
            } else if (hdrSwitchProvider.get() == true) {
                return "13"
            } else {
                return "16"
            }
        }
    }

    /**
     * Null while no camera is held.
     */
    override val counting: Int?
        get() = camera?.counting

    /**
     * The camera is built with ThreadManager.modeHandler as its handler.
     */
    override fun onCreateCamera(cameraDevice: MCameraDevice): PartyFlashCamera {
        return PartyFlashCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    /**
     * Stores the new camera, persists the facing, and sets image, preview and thumbnail sizes plus
     * the preview surface from the same aspect ratio info used for the size property. It then
     * repeats the algorithm parameter push with curCameraId set to 0 and attaches the camera's
     * renderers.
     */
    override fun onCameraOpened(camera: PartyFlashCamera) {
        super.onCameraOpened(camera)

        Logger.d(tag(), "onCameraOpened camera$camera")
        partyFlashCamera = camera

        PartyFlashPreferences.cameraFacing.set(cameraFacing.get())

        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get()!!, cameraFacing.get()!!)
        camera.setImageSize(
            aspectRatioInfo.imageSize, aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize,
            aspectRatio.get()
        )
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)

        // Set before updateCameraAlgoParams so the segment detector and the global-beautify check
        // see 0 rather than -1.
        curCameraId = 0

        updateCameraAlgoParams()

        cameraRenderers = partyFlashCamera?.getRenderers()
        cameraRenderers?.let {
            for (renderer in it) {
                glRendererManager.addLocalRenderer(renderer)
            }
        }

        // Preview is capped at 7–24 fps only for normal capture on camera 0 with the body beauty
        // type selected, and 7–30 otherwise.
        if (curCameraId == 0 && !isFlashCaptureEnabled.get()!!
            && BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId
        ) {
            partyFlashCamera?.setPreviewFpsRange(7, 24)
        } else {
            partyFlashCamera?.setPreviewFpsRange(7, 30)
        }
        System.gc()
    }

    /**
     * Starts the capture session on the new surface; if no camera is open yet the call is skipped,
     * and the log shows which case occurred.
     */
    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        Logger.d(tag(), "onMajorPreviewSurfaceChanged:${partyFlashCamera == null}")
        partyFlashCamera?.startSession(surface)
    }

    /**
     * Zoom is available only in normal capture.
     */
    override fun isZoomControlEnable(): Boolean = !isFlashCaptureEnabled.get()!!

    fun isCameraOpened(): Boolean {
        return partyFlashCamera != null
    }

    /**
     * Snapshots the device orientation, then takes one of three paths. Flash capture starts the
     * first frame, with a re-entry guard. Eye mode uses eyeCapture when a face was detected and a
     * plain capture otherwise, and normal capture is a plain capture. In every path it may then
     * turn off auto-level, which onConvergedImageCaptureShutter turns back on.
     */
    fun capture() {
        Logger.d(
            tag(),
            "capture: eyeSwitchProvider = ${eyeSwitchProvider.get()},isPartyCapturing = $isPartyCapturing"
        )
        currentCaptureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation
        if (isFlashCaptureEnabled.get()!!) {
            if (isPartyCapturing) {
                return
            }

            // Set before the flash request so a second tap during the whole two-frame sequence
            // returns early.
            isPartyCapturing = true
            Logger.d(tag(), "capture: isBrightFlashCapture = $isBrightFlashCapture")
            partyFlashCamera?.flashCapture(true)
        } else if (eyeSwitchProvider.get()!!) {
            if (isFaceDetected) {
                Logger.d(tag(), "eyeMode capture true")
                partyFlashCamera?.let {
                    // Only a successful eye capture shows the repairing hint and shutter mode 2;
                    // onConvergedImageCaptureCompleted restores mode 1.
                    if (it.eyeCapture()) {
                        view.setShutterButtonMode(2)
                        view.showEyeRepairingHint()
                    }
                }
            } else {
                Logger.d(tag(), "eyeMode capture false")
                partyFlashCamera?.capture()
            }
        } else {
            partyFlashCamera?.capture()
        }

        val mode = PartyFlashPreferences.flashModeOfBack.get()
        // Grouped as (lux > 355 and AUTO) or ON, using the stored back flash mode. For example,
        // lux 400 with AUTO disables auto-level, lux 300 with AUTO keeps it, and ON always
        // disables it.
        if (currentAecLux > 355 && (mode == FlashMode.AUTO) || mode == FlashMode.ON) {
            realTimeAutoLevelAdjustRender?.isEnabled = false
        }

        Logger.d(tag(), "currentAecLux: $currentAecLux flashMode: $mode")
    }

    /**
     * Handles the end of each flash frame. After the first frame it sets FIRST_FRAME_FINISH and
     * flips isPartyFirstCapture, which restarts the preview with flash OFF, then waits on the
     * serial worker for a shake before requesting the second frame. After the second frame it
     * plays sound and vibration and finishes 900 ms later.
     */
    fun onFlashCaptureImageSaved() {
        Logger.d(
            tag(),
            "onFlashCaptureImageSaved: isPartyCapturing = $isPartyCapturing,isPartyFirstCapture = ${isPartyFirstCapture.get()},isFlashCaptureEnabled = ${isFlashCaptureEnabled.get()}"
        )
        // Drops saves from normal captures or from a flash capture that was already cancelled or
        // finished.
        if (!isFlashCaptureEnabled.get()!! || !isPartyCapturing) {
            Logger.w(tag(), "onFlashCaptureImageSaved: flash capture disabled")
            return
        }

        if (isPartyFirstCapture.get()!!) {
            captureStateProvider.set(PartyFlashCaptureState.FIRST_FRAME_FINISH)
            isPartyFirstCapture.set(false)
            ThreadManager.runOnSerialWorkerThread {
                if (isBrightFlashCapture) {
                    // The rotation-vector sensor runs only during a bright capture's shake wait
                    // and is disabled after the wait, whatever its outcome.
                    deviceSensorObserver.enable(DeviceSensorObserver.SensorInfo(
                        Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_UI))
                }
                captureStateProvider.set(PartyFlashCaptureState.WAITING_FOR_SHAKE)

                // Assigned right after WAITING_FOR_SHAKE is published; onDeviceSensorChanged
                // completes it only after more than 1500 ms in SHAKE_PREPARE.
                shakeSettableFuture = SettableFuture()
                // A timeout after 10 seconds or a cancel makes get throw, which maps to null.
                val isShaked = try {
                    shakeSettableFuture?.get(10, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    null
                }

                if (isBrightFlashCapture) {
                    deviceSensorObserver.disable(Sensor.TYPE_ROTATION_VECTOR)
                }
                // Non-null only when the sensor code completed the future, and only then is the
                // flash-off second frame requested.
                if (isShaked != null) {
                    partyFlashCamera?.flashCapture(false)
                } else {
                    isPartyFirstCapture.set(true)
                    // A cancelled future means cancelFlashCapture already published its state, so
                    // CAPTURE_CANCEL is set here only on timeout.
                    if (shakeSettableFuture?.isCancelled == false) {
                        captureStateProvider.set(PartyFlashCaptureState.CAPTURE_CANCEL)
                    }
                    isPartyCapturing = false
                }

                // Cleared so later sensor events and cancels do not reach a finished future.
                shakeSettableFuture = null
            }
        } else {
            captureStateProvider.set(PartyFlashCaptureState.SECOND_FRAME_FINISH)
            ThreadManager.runOnParallelWorkerThread {
                isTakePictureSoundEnabled.soundCheckPlay(CameraApplication.getContext(), cameraActivity.soundPlayer, 4)

                context?.let {
                    VibrateHelper.getInstance(it)?.let { vibrateHelper ->
                        vibrateHelper.vibrate(2)
                    }
                }
            }
            // isPartyCapturing stays true for these 900 ms, so capture() keeps ignoring flash
            // shutter presses until CAPTURE_FINISH.
            ThreadManager.runOnMainThreadDelayed({
                isPartyFirstCapture.set(true)
                captureStateProvider.set(PartyFlashCaptureState.CAPTURE_FINISH)
                isPartyCapturing = false
            }, 900)
        }
    }

    /**
     * Re-enables the auto-level that capture() may have turned off for a flash shot, and shows the
     * flash animation in eye mode.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        realTimeAutoLevelAdjustRender?.isEnabled = true
        if (eyeSwitchProvider.get()!!) {
            cameraActivity.captureImageMoment.flashShow()
        }
    }

    /**
     * A null result in eye mode ends an eye capture: the hint is hidden only while the lifecycle
     * is at least CREATED, and the shutter returns to mode 1. In flash capture the shot count from
     * the request is logged.
     */
    override fun onConvergedImageCaptureCompleted(
        result: MCaptureResult?, failure: MCaptureFailure?
    ) {
        super.onConvergedImageCaptureCompleted(result, failure)
        if (eyeSwitchProvider.get()!! && result == null) {
            Logger.d(tag(), "onConvergedImageCaptureCompleted from eye mode capture")
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.hideEyeRepairingHint()
            }
            setShutterButtonMode(1)
        }

        if (isFlashCaptureEnabled.get()!! && result != null) {
            val shotTimes = result.request[MCaptureRequest.MEITU_PARTY_SHOT_TIMES]
            Logger.d(tag(), "onConvergedImageCaptureCompleted: shotTimes = $shotTimes")
        }
    }

    /**
     * Posts to the main thread so callers on camera or worker threads can change the shutter view.
     */
    override fun setShutterButtonMode(mode: Int) {
        ThreadManager.runOnMainThread {
            view.setShutterButtonMode(mode)
        }
    }

    /**
     * Does nothing for an unchanged ratio. Otherwise it notifies the activity, resizes the frame
     * provider, closes the camera and reopens it so the new sizes are published through
     * openCameraWithProp.
     */
    override fun setAspectRatio(newAspectRatio: AspectRatio) {
        if (aspectRatio.get() == newAspectRatio) {
            return
        }
        aspectRatio.set(newAspectRatio)
        cameraActivity.onAspectRatioChanged(newAspectRatio)

        frameInfoProvider?.setSize(getFrameDataSize(newAspectRatio))

        Logger.d(tag(), "setAspectRatio camera:$camera")
        partyFlashCamera?.close()
        partyFlashCamera = null
        openCameraWithProp(cameraId)
    }

    /**
     * Sizes come from the party table and depend on the flash-capture switch as well as ratio and
     * facing.
     */
    override fun getAspectRatioInfo(
        aspectRatio: AspectRatio, cameraFacing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Party.getAspectRatioInfo(
            aspectRatio, cameraFacing, isFlashCaptureEnabled.get()!!
        )
    }

    /**
     * Ignored in flash capture. Type 1 sets the filter alpha and filterParams[1], and type 2 sets
     * the makeup alpha and curFilterMakeupAlpha. filterParams[2] becomes level × makeupAlpha,
     * written only when the renderer exists, for example 60 × 0.5 = 30. Other types change
     * nothing.
     */
    override fun setMakeupFilterLevel(level: Int, type: Int) {
        if (isFlashCaptureEnabled.get()!!) {
            return
        }
        if (type == 1) {
            realTimeMakeupFilterRender?.setFilterAlpha(level)
            filterParams[1] = level
        } else if (type == 2) {
            realTimeMakeupFilterRender?.setMakeupAlpha(level)
            realTimeMakeupFilterRender?.let {
                filterParams[2] = (level * (realTimeMakeupFilterRender?.makeupAlpha
                    ?: 1.0f)).toInt()
            }
            curFilterMakeupAlpha = level
        }
    }

    /**
     * Reads the id and camera before clearing the field, so callbacks see no camera during the
     * reopen. Nothing is reopened when no camera was held. The local curCameraId holds the string
     * id and hides the integer field of the same name.
     */
    fun reopenCamera() {
        Logger.d(tag(), "reopenCamera enter")
        val curCameraId = cameraId
        val currentCamera = partyFlashCamera
        Logger.d(tag(), "reopenCamera curCameraId = $curCameraId,currentCamera = $currentCamera")

        partyFlashCamera = null
        currentCamera?.let {
            // Keeps isInFlight true until onFirstFrameAvailable of the reopened camera.
            isCameraReopening = true
            cameraActivity.onReopenCamera(aspectRatio.get()!!)
            it.close()
            openCameraWithProp(curCameraId)
        }
        Logger.d(tag(), "reopenCamera exit")
    }

    /**
     * Ignored while no camera is open. It records face presence for eye capture and updates the
     * face UI on the main thread only when the focus view is hidden and the first frame is out. It
     * also forwards the faces to the GL manager, tracks the makeup prompt in normal capture,
     * copies the faces, updates the gender-based filter selector, sets MB018 by face presence and
     * syncs the segment detector.
     */
    fun onFaceDetection(timestamp: Long, faces: List<FaceData>?) {
        if (partyFlashCamera == null) {
            return
        }
        isFaceDetected = faces != null && faces.isNotEmpty()
        ThreadManager.runOnMainThread {
            if (cameraActivity.focusView.visibility != View.VISIBLE
                && cameraActivity.previewRenderer?.isFirstFrameAvailable == true
            ) {
                view.onFaceDetection(faces)
            }
        }
        glRendererManager.onFaceDetection(timestamp, faces)
        if (!isFlashCaptureEnabled.get()!!) {
            // Starts prompting only when the makeup renderer is enabled and accepts face updates,
            // and a face suits the makeup. A makeup filter above id 400 with makeup progress above
            // 0 must also be active.
            if (!isMakeupPrompting && realTimeMakeupFilterRender != null && realTimeMakeupFilterRender!!.isEnabled && realTimeMakeupFilterRender!!.faceUpdateEnable && faces != null && faces.isNotEmpty() && canPromptForMakeup(
                    faces
                ) && filterParams[0] > 400 && curFilterMakeupAlpha > 0
            ) {
                isMakeupPrompting = true
            } else {
                // Keep prompting while a prompt-worthy face and makeup filter are still present
                val isStillPrompting = faces != null && faces.isNotEmpty() && filterParams[0] > 400 && curFilterMakeupAlpha > 0
                        && realTimeMakeupFilterRender?.isEnabled == true
                        && realTimeMakeupFilterRender?.faceUpdateEnable != false
                        && canPromptForMakeup(faces)
                // Prompting ends only once the same conditions fail; it never turns on from this
                // branch.
                if (!isStillPrompting && isMakeupPrompting) {
                    isMakeupPrompting = false
                }
            }
        }

        // A new list is built on each call, so readers holding the previous faceData are not
        // affected by the copy.
        faceData = ArrayList(faces?.size ?: 0)
        faces?.forEach { face -> faceData.add(face) }

        switchMakeupProgress(faces ?: ArrayList())

        // MB018 is sent to the renderer at its profile value while a face is present and at 0 when
        // there is none.
        if (faces != null && faces.isNotEmpty()) {
            realTimeFaceARRender?.setParams(
                "MB018", BeautyProfileManager.getCurrentValueByModeId("MB018")
            )
        } else {
            realTimeFaceARRender?.setParams("MB018", 0)
        }

        // 更新segment
        segmentDetector?.isEnabled = realTimeFaceARRender?.isSegmentOpen() ?: false
    }

    /**
     * Scans faces in order: a gender-1 face sets isMale false and stops, and gender-0 faces set it
     * true. For example [0, 1] gives false, [0] gives true, and an empty list or other gender
     * values keep the previous value. The result is then ANDed with the male-makeup switch and
     * switches the filter selector between its male and female variants on the main thread.
     */
    private fun switchMakeupProgress(faces: List<FaceData>) {
        for (face in faces) {
            if (face.gender.toInt() == 1) {
                isMale = false
                break
            } else if (face.gender.toInt() == 0) {
                isMale = true
            }
        }

        isMale = isMale && isMaleMakeupEnabled.get()!!

        if (isMale) {
            if (!needChangeToFemale) {
                ThreadManager.runOnMainThread {
                    if (view.partyView?.filterSelector == null) {
                        return@runOnMainThread

                    }
                    // Set on the main thread only when the selector exists, so a missing selector
                    // means the switch is tried again on a later detection.
                    needChangeToFemale = true
                    view.partyView?.filterSelector!!.updateInfoAsFacingAndSex(true)
                }
            }
        } else if (needChangeToFemale) {
            ThreadManager.runOnMainThread {
                if (view.partyView?.filterSelector == null) {
                    return@runOnMainThread
                }
                needChangeToFemale = false
                view.partyView?.filterSelector!!.updateInfoAsFacingAndSex(false)
            }
        }
    }

    /**
     * Any gender-1 face allows a prompt; otherwise, including for an empty list, the male-makeup
     * switch decides.
     */
    private fun canPromptForMakeup(faces: List<FaceData>): Boolean {
        for (face in faces) {
            if (face.gender.toInt() == 1) {
                return true
            }
        }
        return isMaleMakeupEnabled.get()!!
    }

    /**
     * Feeds the expression-index ratio to both makeup renderers, then rebuilds filterParams[2] and
     * the makeup byte slots from the profile. In flash capture the scale is 1.0 and MB013 gets a
     * 1.7 gain, so MB013 = 50 gives 85. In normal capture the face AR renderer's makeupAlpha
     * scales every slot.
     */
    fun onFrameExpindexDetection(value: Float) {
        val ratio = ArHelper.getMakeupAlphaRatioFromExpindex(value)
        realTimeMakeupFilterRender?.setMakeupAlphaFromExpindex(ratio)
        realTimeFaceARRender?.setMakeupAlphaFromExpindex(ratio)

        var makeupAlphaScale = (realTimeFaceARRender?.makeupAlpha ?: 1.0f)
        var mb013Gain = 1.0f
        if (isFlashCaptureEnabled.get()!!) {
            mb013Gain = 1.7f
            makeupAlphaScale = 1.0f
        }

        realTimeMakeupFilterRender?.let {
            filterParams[2] = (curFilterMakeupAlpha * (realTimeMakeupFilterRender?.makeupAlpha
                ?: 1.0f)).toInt()
        }

        realTimeFaceARRender?.let {
            if (!realTimeFaceARRender!!.mFilterMakeupIsOpening) {
                faceBeautyParams[6] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB006") * makeupAlphaScale).toInt().toByte()
                faceBeautyParams[13] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB013") * mb013Gain * makeupAlphaScale).toInt()
                        .toByte()
            }
            if (!realTimeFaceARRender!!.mTurnOffWoCan) {
                faceBeautyParams[16] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB016") * makeupAlphaScale).toInt().toByte()
            }
            faceBeautyParams[17] =
                (BeautyProfileManager.getCurrentValueByModeId("MB017") * makeupAlphaScale).toInt().toByte()
            faceBeautyParams[22] =
                (if (realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else BeautyProfileManager.getCurrentValueByModeId(
                    "MB020"
                ) * makeupAlphaScale).toInt().toByte()
            faceBeautyParams[23] =
                (if (realTimeFaceARRender!!.mFilterMakeupIsOpening) 0 else BeautyProfileManager.getCurrentValueByModeId(
                    "MB021"
                ).toByte() * makeupAlphaScale).toInt().toByte()
            faceBeautyParams[25] =
                (BeautyProfileManager.getCurrentValueByModeId("CATCH_LIGHT").toByte() * makeupAlphaScale).toInt().toByte() // 眼神光
        }
    }

    /**
     * A debug flag forces bright; otherwise bright means lux under 250, so 200 is bright and the
     * default 340 is dark.
     */
    private fun checkIsBrightFlashCapture(currentAecLux: Float): Boolean {
        return DebugInfo.IS_PARTY_FLASH_BRIGHT_ENABLE || currentAecLux < 250
    }

    /**
     * Stores the lux for later decisions and optionally shows it. In flash capture outside a
     * capture it switches the party filter only when the bright/dark decision changes, so repeated
     * readings on the same side do not reload the filter and a running capture keeps its filter.
     */
    fun onAECLuxDetection(value: Float) {
        currentAecLux = value
        if (DebugInfo.IS_LUX_SHOW_ENABLED) {
            ThreadManager.mainHandler.post {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.showAECLuxValue(value)
                }
            }
        }
        if (isFlashCaptureEnabled.get()!! && !isPartyCapturing) {
            val isBrightFlashCaptureNew = checkIsBrightFlashCapture(value)
            if (isBrightFlashCapture != isBrightFlashCaptureNew) {
                isBrightFlashCapture = isBrightFlashCaptureNew
                glRendererManager.handler?.post {
                    if (isBrightFlashCaptureNew) {
                        realTimeFilterRender?.switchFilter("PD1302", 1302)
                        realTimeFilterRender?.setFilterAlpha(100)
                    } else {
                        realTimeFilterRender?.switchFilter("PD1301", 1301)
                        realTimeFilterRender?.setFilterAlpha(100)
                    }
                }
            }
        }
    }

    /**
     * Rewrites the switch flags and watermark flag exactly as prepareBeautyParams and
     * prepareBlurParams do. It then re-sends the male-makeup flag to both makeup renderers, and
     * leaves faceBeautyParams untouched.
     */
    fun restoreAlgoParams() {
        faceAlgoParams[0] = (if (isDarkCircleEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[1] = (if (isToothWhitenEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[2] = (if (isCleanAcneEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[3] = (if (isDistortionCorrectionEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[4] = 0
        faceAlgoParams[5] = (if (isMaleMakeupEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[6] = (if (isRemoveNevusEnabled.get()) 1 else 0).toByte()
        faceAlgoParams[7] = (if (isSmileLinesEnabled.get()) 1 else 0).toByte()
        portraitParams[2] = (if (PartyFlashPreferences.isWaterMarkEnabled.get()) 1 else 0).toByte()

        realTimeMakeupFilterRender?.setIsMaleMakeup(
            isMaleMakeupEnabled.get(), glRendererManager.handler
        )
        realTimeFaceARRender?.setIsMaleMakeup(
            isMaleMakeupEnabled.get(), glRendererManager.handler
        )
    }

    /**
     * The segment detector receives the new orientation together with the current camera id.
     */
    override fun onDeviceOrientationChanged(currentOrientation: Int) {
        curOrientation = currentOrientation
        segmentDetector?.updateCameraInfo(curCameraId, curOrientation)
    }

    /**
     * Drives the shake steps from gyroscope events. The first event in WAITING_FOR_SHAKE moves to
     * SHAKE_PREPARE and stamps the time. After more than 1500 ms there, two consecutive readings
     * above 0.5 move to SHAKE_START, fill brightParams and complete the waiting future. Events are
     * recorded for the shake type only while waiting or preparing.
     */
    override fun onDeviceSensorChanged(event: SensorEvent?) {
        super.onDeviceSensorChanged(event)
        if (event != null) {
            val sensor = event.sensor
            if (sensor != null && sensor.type == Sensor.TYPE_GYROSCOPE) {
                val gyroscopeSqrt = MCameraUtils.getGYSqrt(event.values)
                if (captureStateProvider.get() == PartyFlashCaptureState.WAITING_FOR_SHAKE) {
                    captureStateProvider.set(PartyFlashCaptureState.SHAKE_PREPARE)
                    shakePrepareTime = SystemClock.uptimeMillis()
                } else if (captureStateProvider.get() == PartyFlashCaptureState.SHAKE_PREPARE
                    && SystemClock.uptimeMillis() - shakePrepareTime > 1500L
                    && lastGyroscopeSqrt > 0.5f && gyroscopeSqrt > 0.5f
                ) {
                    captureStateProvider.set(PartyFlashCaptureState.SHAKE_START)
                    if (isBrightFlashCapture) {
                        Logger.d(tag(), "onDeviceSensorChanged: gyroscopeSqrt = $gyroscopeSqrt")
                        // Shake strength in the range 1..100
                        val round = Math.round(100 * gyroscopeSqrt)
                        val strength = when {
                            round == 0 -> 1
                            round <= 100 -> round
                            else -> 100
                        }
                        brightParams[0] = 1
                        brightParams[1] = shakeRecorder.getShakeType().toByte()
                        brightParams[2] = strength.toByte()
                    } else {
                        brightParams[0] = 0
                        brightParams[1] = 0
                        brightParams[2] = 0
                    }
                    Logger.d(tag(), "onDeviceSensorChanged: brightParams = ${Arrays.toString(brightParams)}")
                    shakeSettableFuture?.set(true)
                }
                // Updated after the checks so the next event compares against this reading.
                lastGyroscopeSqrt = gyroscopeSqrt
            }
        }
        // Checked after the transitions, so the event that reaches SHAKE_START is not recorded.
        if (captureStateProvider.get() == PartyFlashCaptureState.WAITING_FOR_SHAKE
            || captureStateProvider.get() == PartyFlashCaptureState.SHAKE_PREPARE
        ) {
            shakeRecorder.recordSensorEvent(event)
        }
    }

    /**
     * After the base handling, the new exposure also rescales the makeup values.
     */
    override fun onAEExposureChanged(exposure: Int) {
        super.onAEExposureChanged(exposure)
        changeMakeupAlphaByAE(exposure)
    }

    /**
     * Normal capture only. It sets the AE ratio on both makeup renderers, then rebuilds
     * filterParams[2] and slots 6, 13, 16 and 17 from the profile times the updated makeupAlpha.
     * For example, MB006 = 60 with makeupAlpha 0.5 gives 30. Slots 6 and 13 are skipped while
     * filter makeup is opening, and slot 16 while woCan is turned off.
     */
    fun changeMakeupAlphaByAE(exposure: Int) {
        if (isFlashCaptureEnabled.get()!!) {
            return
        }
        val ratio = ArHelper.getMakeupAlphaRatioFromAE(exposure)
        realTimeMakeupFilterRender?.let {
            it.setMakeupAlphaFromAE(ratio)
            filterParams[2] =
                (curFilterMakeupAlpha * (realTimeMakeupFilterRender?.makeupAlpha ?: 1.0f)).toInt()
        }
        realTimeFaceARRender?.let {
            realTimeFaceARRender!!.setMakeupAlphaFromAE(ratio)
            if (!realTimeFaceARRender!!.mFilterMakeupIsOpening) {
                faceBeautyParams[6] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB006") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1.0f)).toInt().toByte()
                faceBeautyParams[13] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB013") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1.0f)).toInt().toByte()
            }
            if (!realTimeFaceARRender!!.mTurnOffWoCan) {
                faceBeautyParams[16] =
                    (BeautyProfileManager.getCurrentValueByModeId("MB016") * (realTimeFaceARRender?.makeupAlpha
                        ?: 1.0f)).toInt().toByte()
            }
            faceBeautyParams[17] =
                (BeautyProfileManager.getCurrentValueByModeId("MB017") * (realTimeFaceARRender?.makeupAlpha
                    ?: 1.0f)).toInt().toByte()
        }
    }

    // Not used in this mode
    fun onADRCGainDetection(value: Float) {}

    // Not used in this mode
    fun onFlashStateDetection(isFlashOn: Boolean) {}

    // Not used in this mode
    fun onLutWeightDetection(value: FloatArray) {}
}
