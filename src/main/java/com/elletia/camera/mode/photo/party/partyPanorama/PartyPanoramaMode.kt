/*
 * Runs a panoramic selfie capture mode inside the party mode, with the camera fixed to the front
 * facing. Lifecycle calls open the camera, and onCameraOpened sets the preview sizes and calls
 * initCameraAlgo. That call stacks GL renderers on the preview: beauty, front AWB filter and
 * makeup filter when beauty is ready, then the panorama renderer. onPause calls uninitCameraAlgo
 * and closes the camera. Gyroscope and linear acceleration events feed the panorama renderer,
 * which reports a finished sweep through panoTakenCallback. That callback reads the stitched JPEG
 * back, saves it with EXIF and GPS on the save-image thread, inserts it into the media store and
 * clears the recording and saving flags on the main thread.
 */
package com.elletia.camera.mode.photo.party.partyPanorama

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Bundle
import android.os.Trace
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import com.elletia.camera.mode.photo.party.PartyChildMode
import com.elletia.camera.preference.photo.MakeupSharedDataCenter
import com.elletia.camera.preference.photo.PartyPanoramaPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.render.PanoSelfieRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.MeituHidlClient
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import com.elletia.pano.SelfiePanoTakenCallback
import com.elletia.camera.media.MediaManager
import com.elletia.camera.util.LocationManager
import com.elletia.camera.analytics.AnalyticsHelper
import java.io.File
import java.io.IOException
import java.util.TimeZone

class PartyPanoramaMode : PartyChildMode<PartyPanoramaMode, PartyPanoramaView, PartyPanoramaCamera>() {

    /**
     * Backing field for isRecording. cancelAutoFocus also reads it directly and never cancels
     * focus while it is true.
     */
    var recording = false
    /**
     * Backing field for isSaving. It is set true when a save starts and false on the main thread
     * once the save has finished, and on each non-skipped resume.
     */
    var save = false
    private var isCameraSwitching = false
    /**
     * Set true while the face beauty effect is hidden for comparison (onBeautyDisappear). Reset by
     * onBeautyDisplay and on every resume.
     */
    private var isComparing = false

    /**
     * When true, initCameraAlgo builds no renderers. It is volatile, so a write from another
     * thread is seen by the next init, and both initCameraAlgo and uninitCameraAlgo reset it.
     */
    @Volatile
    private var skipAlgorithmInit = false
    /**
     * Mirrors the beauty renderer's enabled state as read during initCameraAlgo.
     */
    private var isFaceBeautyRenderEnable = true
    /**
     * Index 1 holds the latest beauty level written by onBeautyLevelChanged.
     */
    private val faceBeautyParams = ByteArray(27)
    val fdSettingsParams = byteArrayOf(1, 0, 0, 1, 0, 0, 0)
    /**
     * -1 until a camera opens, then 1 for camera id "1" and 0 otherwise. initCameraAlgo enables
     * the AWB filter only when this is 1.
     */
    private var curCameraId = -1

    /**
     * Created eagerly with this mode's lifecycle and handed out by provideView.
     */
    private val modeView = PartyPanoramaView(this, lifecycle)

    override fun provideView() = modeView

    /**
     * Wraps the recording field in an ObservableProvider, so every change made through set goes
     * through the provider rather than straight to the field.
     */
    val isRecording = ObservableProvider(object : SettableProvider<Boolean> {
        override fun set(value: Boolean) {
            recording = value
        }

        override fun get(): Boolean = recording
    })

    val isSaving = ObservableProvider(object : SettableProvider<Boolean> {
        override fun set(value: Boolean) {
            save = value
        }

        override fun get(): Boolean = save
    })

    /**
     * Holds no copy of its own: reads and writes go straight to PartyPanoramaPreferences, so the
     * stored ratio is what onCameraOpened uses to size the preview.
     */
    override val aspectRatio: ObservableProvider<AspectRatio> =
        ObservableProvider(object : SettableProvider<AspectRatio> {
            override fun set(value: AspectRatio) {
                PartyPanoramaPreferences.aspectRatio.set(value)
            }

            override fun get(): AspectRatio = PartyPanoramaPreferences.aspectRatio.get()
        })

    /**
     * Read anew on every get. The panorama renderer therefore receives the current mirror setting
     * both at creation and at each recording start.
     */
    private val isMirrorEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean = isFrontMirrorEnabled.get()
    }

    /**
     * Because get always returns FRONT, cameraId below always resolves to "1" and curCameraId to 1
     * after an open.
     */
    override val cameraFacing: ObservableProvider<CameraFacing> =
        ObservableProvider(object : SettableProvider<CameraFacing> {
            override fun get(): CameraFacing = DEFAULT_CAMERA_FACING

            // The facing is fixed in this mode.
            override fun set(value: CameraFacing) {
            }
        })

    /**
     * Null until initCameraAlgo creates them and null again after uninitCameraAlgo. Safe calls on
     * these fields therefore do nothing while the algorithms are down.
     */
    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null
    private var panoRender: PanoSelfieRender? = null

    /**
     * Set in onCameraOpened and cleared in onPause and setAspectRatio. onFaceDetection ignores
     * results while it is null.
     */
    private var partyPanoramaCamera: PartyPanoramaCamera? = null

    /**
     * Builds a new list on each read, with exactly the two sensor types that onDeviceSensorChanged
     * forwards to the panorama renderer.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() = ArrayList<DeviceSensorObserver.SensorInfo>().apply {
            this.add(
                DeviceSensorObserver.SensorInfo(
                    Sensor.TYPE_GYROSCOPE,
                    0
                )
            )
            this.add(
                DeviceSensorObserver.SensorInfo(
                    Sensor.TYPE_LINEAR_ACCELERATION,
                    0
                )
            )
        }

    override val isContinuousCaptureEnabled: Boolean
        get() = false

    override val counting: Int?
        get() = 0

    /**
     * Maps the front facing to "1" and any other facing to "0", the same id that isFrontCameraId
     * tests.
     */
    private val cameraId: String
        get() {
            return if (cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
        }

    /**
     * Only wraps the superclass call in AppProfile timing and nested systrace sections. Each
     * beginSection has its endSection in a finally block, so the sections stay balanced even if
     * super throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyPanoramaMode.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyPanoramaMode.onViewCreated()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onViewCreated()")
                    }
                    super.onViewCreated(view, savedInstanceState)
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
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
     * Each renderer is created only while its field is null, so repeated calls, one per camera
     * open, do not register duplicates with glRendererManager. The beauty-related renderers need
     * cameraActivity.isBeautyReady, while the panorama renderer needs only the debug algorithm
     * flag and a false skip flag.
     */
    override fun initCameraAlgo() {
        Logger.d("PartyPanoramaMode", "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            val profile = AppProfile("InitAlgo")
            try {
                profile.start()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("InitAlgo")
                    }
                    if (cameraActivity.isBeautyReady) {
                        if (null == realTimeBeautyRender) {
                            realTimeBeautyRender = RealTimeBeautyRender()
                            realTimeBeautyRender?.setIsBlurEveryFrame(1)
                            realTimeBeautyRender?.setGlobalBeautify(true)
                            glRendererManager.addLocalRenderer(realTimeBeautyRender!!)
                        }
                        // Re-enabled on every init, even for an existing renderer, which undoes a
                        // disable left by onBeautyDisappear.
                        realTimeBeautyRender!!.isEnabled = true
                        isFaceBeautyRenderEnable = realTimeBeautyRender!!.isEnabled
                        BeautyProfileManager.getGuestDefaultParams()
                        if (null == realTimeFrontAWBFilterRender) {
                            realTimeFrontAWBFilterRender = RealTimeFrontAWBFilterRender()
                            glRendererManager.addLocalRenderer(realTimeFrontAWBFilterRender!!)
                        }
                        // Depends on curCameraId, which onCameraOpened sets before calling this
                        // method. With the fixed front facing this evaluates to true.
                        realTimeFrontAWBFilterRender?.isEnabled = (curCameraId == 1)
                        if (null == realTimeMakeupFilterRender) {
                            realTimeMakeupFilterRender = RealTimeMakeupFilterRender()
                            // The enable flag and the male-makeup setting are applied only when
                            // the renderer is first built, not on later inits.
                            realTimeMakeupFilterRender!!.isEnabled = true
                            glRendererManager.addLocalRenderer(realTimeMakeupFilterRender!!)
                            realTimeMakeupFilterRender?.setIsMaleMakeup(
                                false,
                                glRendererManager.handler
                            )
                        }
                        // Posts the initial beauty alpha and filter onto the GL handler once the
                        // renderers above exist.
                        prepareRenderParam()
                    }
                    if (panoRender == null) {
                        panoRender = PanoSelfieRender()
                        panoRender!!.isEnabled = true
                        Logger.e("PartyPanoramaMode", "isMirrorEnabled.get() = ${isMirrorEnabled.get()}")
                        // Uses the same mirror flag and dimensions that startPanoRecording applies
                        // again before each recording.
                        panoRender!!.setPanoSelfieMirror(
                            isMirrorEnabled.get(), 1440, 1080
                        )
                        // The view's panorama callback and panoTakenCallback, which saves the
                        // finished picture, are wired once, when the renderer is created.
                        panoRender!!.setPanoCallback(view.panoramaCallback, panoTakenCallback)
                        glRendererManager.addLocalRenderer(panoRender!!)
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
        // Cleared even when init was skipped, so a skip request covers one call only.
        skipAlgorithmInit = false
        Logger.d("PartyPanoramaMode", "initCameraAlgo end")
    }

    /**
     * Removes and nulls all four renderers, so the next initCameraAlgo builds fresh ones. It also
     * turns off the face data sync that onCameraOpened turns on.
     */
    override fun uninitCameraAlgo() {
        Logger.d("PartyPanoramaMode", "uninitCameraAlgo start")
        super.uninitCameraAlgo()
        // Cleared here because every renderer is removed below, so the next initCameraAlgo must
        // build them again.
        skipAlgorithmInit = false
        if (null != panoRender) {
            glRendererManager.removeLocalRenderer(panoRender!!)
            panoRender = null
        }
        if (null != realTimeFrontAWBFilterRender) {
            glRendererManager.removeLocalRenderer(realTimeFrontAWBFilterRender!!)
            realTimeFrontAWBFilterRender = null
        }
        if (null != realTimeMakeupFilterRender) {
            glRendererManager.removeLocalRenderer(realTimeMakeupFilterRender!!)
            realTimeMakeupFilterRender = null
        }
        if (null != realTimeBeautyRender) {
            glRendererManager.removeLocalRenderer(realTimeBeautyRender!!)
            realTimeBeautyRender = null
        }
        glRendererManager.enableFaceDataSync(false)
        Logger.d("PartyPanoramaMode", "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    /**
     * Wraps the superclass call in timing and trace sections. If the activity asked for a faster
     * camera open, the flag is cleared first, so one request opens the camera once, and then the
     * camera opens here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val profile = AppProfile("PartyPanoramaMode.onCreate()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyPanoramaMode.onCreate()")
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
                cameraActivity.apply {
                    if (speedUpOpenCamera) {
                        speedUpOpenCamera = false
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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val profile = AppProfile("PartyPanoramaMode.onCreateView()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyPanoramaMode.onCreateView()")
                }
                return super.onCreateView(inflater, container, savedInstanceState)
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            profile.stop()
        }
    }

    override fun onResume() {
        val profile = AppProfile("PartyPanoramaMode.onResume()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("PartyPanoramaMode.onResume()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onResume()")
                    }
                    super.onResume()
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                // Comparison state does not survive a pause, so the beauty effect is treated as
                // shown again.
                isComparing = false
                // On the skipped first resume, the camera is neither opened nor is the saving flag
                // cleared.
                if (cameraActivity.skipFirstResume) {
                    Logger.w("PartyPanoramaMode", "Skip first onResume()")
                } else {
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
                    glRendererManager.enableTextureRotate(false)
                    isSaving.set(false)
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
     * Runs on the GL handler. If the handler is null, nothing is applied. The beauty alpha comes
     * from the profile's current SKIN value, and the filter from the shared makeup filter mode.
     */
    private fun prepareRenderParam() {
        val handler = glRendererManager.handler
        handler?.post {
            realTimeBeautyRender?.apply {
                setBeautyAlpha(BeautyProfileManager.getCurrentValueByModeId(PhotoBeautyFaceModel.SKIN.modelId))
            }
            setFilterMode(MakeupSharedDataCenter.makeupFilterMode)
        }
    }

    /**
     * A null mode returns without change. The filter is switched right away, while the alpha is
     * posted to the makeup renderer's load thread. If that thread or its handler is null, only the
     * switch takes effect.
     */
    fun setFilterMode(filterMode: CameraFilterSelector.FilterMode?) {
        if (filterMode == null) {
            return
        }
        realTimeMakeupFilterRender?.switchMakeupFilter(filterMode.nameCn, filterMode.algorithmId)
        realTimeMakeupFilterRender?.mGLLoadThread?.handler?.post {
            realTimeMakeupFilterRender?.setFilterAlpha(filterMode.getCurrentFilterProgress())
        }
    }

    /**
     * toByte keeps the low 8 bits, so a level of 200 is stored as -56 in the array. The renderer
     * still receives the int 200.
     */
    fun onBeautyLevelChanged(level: Int) {
        faceBeautyParams[1] = level.toByte()
        realTimeBeautyRender?.setBeautyAlpha(level)
    }

    /**
     * Only typeId "MB" with modelId "MB001" reaches the renderer. Other "MB" models are only
     * logged, and other type ids are ignored.
     */
    fun onBeautyModeSeekBarChanged(mode: CameraBeautySelector.BeautyMode?) {
        mode?.let {
            if (it.typeId == "MB") {
                Logger.d("PartyPanoramaMode", "Face beauty mode: ${it.modelId}")
                when (it.modelId) {
                    "MB001" -> {
                        realTimeBeautyRender?.setBeautyAlpha(it.currentValue)
                    }
                }
            }
        }
    }

    /**
     * isComparing is set for any beauty type, but the renderer is disabled only for the FACE type.
     */
    fun onBeautyDisappear(beautyType: CameraBeautySelector.BeautyType) {
        isComparing = true
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.isEnabled = false
        }
    }

    fun onBeautyDisplay(beautyType: CameraBeautySelector.BeautyType) {
        isComparing = false
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.isEnabled = true
        }
    }

    /**
     * Unless the activity asks to skip the first pause, it clears the recording flag and removes
     * the renderers before closing the camera. It also resets isBeingReplaced after passing it to
     * close.
     */
    override fun onPause() {
        super.onPause()
        cameraActivity.apply {
            if (skipFirstPause) {
                Logger.w("PartyPanoramaMode", "Skip first onPause()")
            } else {
                isRecording.set(false)
                uninitCameraAlgo()
                partyPanoramaCamera?.close(isBeingReplaced)
                isBeingReplaced = false
                partyPanoramaCamera = null
            }
        }
    }

    override fun onStop() {
        super.onStop()
        cameraActivity.apply {
            if (skipFirstStop) {
                Logger.w("PartyPanoramaMode", "Skip first onStop()")
                return
            }
        }
    }

    /**
     * Drops the listeners of the flash, facing and aspect ratio providers.
     */
    override fun onDestroy() {
        super.onDestroy()
        flashModeProvider.clearListeners()
        cameraFacing.clearListeners()
        aspectRatio.clearListeners()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): PartyPanoramaCamera {
        // The camera gets this mode, the device's camera info, the shared mode handler and the
        // device itself.
        return PartyPanoramaCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    /**
     * Order matters: curCameraId must be set before initCameraAlgo for the AWB filter, and the
     * panorama renderer gets its preview rect and orientation only after init has created it. If
     * the renderer was not created, those two calls do nothing.
     */
    override fun onCameraOpened(camera: PartyPanoramaCamera) {
        super.onCameraOpened(camera)
        partyPanoramaCamera = camera
        isCameraSwitching = false
        val cameraId = camera.cameraId
        // Persists the current facing, which is always FRONT in this mode.
        PartyPanoramaPreferences.cameraFacing.set(cameraFacing.get())

        // The preview size and area come from the party table for the stored aspect ratio and
        // facing.
        val ratio = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
        setPreviewSurfaceSize(ratio.previewSize, Size(3264, 2448))
        setPreviewAspectRatioInfo(ratio)

        curCameraId = if (isFrontCameraId(cameraId)) 1 else 0
        Logger.e("PartyPanoramaMode", "onCameraOpened  initCameraAlgo")
        initCameraAlgo()
        panoRender?.setPreviewRect(ratio.previewArea)
        panoRender?.setDetection(getCurrentDeviceOrientation())
        glRendererManager.enableFaceDataSync(true)
        System.gc()
    }

    override fun onStart() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("PartyPanoramaMode.onStart()")
            }
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("super.onStart()")
                }
                super.onStart()
            } finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        } finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        cameraActivity.apply {
            if (skipFirstStart) {
                Logger.w("PartyPanoramaMode", "Skip first onStart()")
                return
            }
        }
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        // Starts the capture session on the new surface. Nothing happens if no camera has opened
        // yet.
        partyPanoramaCamera?.startSession(surface)
    }

    override fun getType(): String = "15"

    override val isAEControlEnable: Boolean
        get() = false

    override fun isZoomControlEnable(): Boolean = false

    /**
     * Sets the recording flag before the renderer and camera start. AE is locked here and unlocked
     * by stopPanoRecording or panoTakenCallback. The renderer's mirror and size are set again so a
     * mirror change since init applies. The recording system property is set to "0".
     */
    fun startPanoRecording() {
        isRecording.set(true)
        cameraActivity.onCaptureStart()
        camera?.lockAE()
        panoRender?.setPanoSelfieMirror(
            isMirrorEnabled.get(), 1440, 1080
        )
        panoRender?.onStartPanoRecording()
        MeituHidlClient.getInstance().setPropertyExpose("sys.meitu.panoself.startrecording", "0")
        camera?.startPartPanoRecording()
    }

    /**
     * Undoes the recording setup and sets the recording system property to "1", but leaves the
     * recording flag as it is. The flag is cleared after a save or on pause.
     */
    fun stopPanoRecording() {
        camera?.unlockAE()
        panoRender?.onStopPanoRecording()
        camera?.cancelAutoFocus()
        MeituHidlClient.getInstance().setPropertyExpose("sys.meitu.panoself.startrecording", "1")
        camera?.startPartPanoPreview()
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
    }

    /**
     * Returns early when the ratio is unchanged, which avoids a pointless camera reopen. Otherwise
     * it persists and announces the ratio, then reopens the camera so onCameraOpened applies the
     * new preview size.
     */
    override fun setAspectRatio(ratio: AspectRatio) {
        if (aspectRatio.get() == ratio) return
        aspectRatio.set(ratio)
        cameraActivity.onAspectRatioChanged(ratio)

        // Close camera and open again to apply preview size change.
        partyPanoramaCamera?.close()
        partyPanoramaCamera = null
        openCamera(cameraId)
    }

    override fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        facing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Party.getAspectRatioInfo(aspectRatio, facing)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun isFrontCameraId(cameraId: String) = cameraId == "1"

    /**
     * Drops results until a camera is open. The view is updated on the main thread only while the
     * focus view is hidden and the first preview frame has arrived. faceData is replaced with a
     * new list, empty when faces is null, so later changes to the caller's list do not reach it.
     */
    fun onFaceDetection(timestamp: Long, faces: List<FaceData>?) {
        partyPanoramaCamera ?: return
        ThreadManager.runOnMainThread {
            if (cameraActivity.focusView.visibility != View.VISIBLE && cameraActivity.previewRenderer
                    ?.isFirstFrameAvailable == true
            ) {
                view.onFaceDetection(faces)
            }
        }
        glRendererManager.onFaceDetection(timestamp, faces)

        faceData = ArrayList(faces?.size ?: 0)
        faces?.forEach { face ->
            faceData.add(face)
        }
    }

    /**
     * Passes AWB weights to the front AWB filter. This does nothing while the filter is not built.
     */
    fun onLutWeightDetection(weight: FloatArray) {
        realTimeFrontAWBFilterRender?.setAWBWeight(weight)
    }

    /**
     * Passes face points to the panorama renderer.
     */
    fun onFacePointDetection(points: FloatArray) {
        panoRender?.setFacePointAngle(points)
    }

    /**
     * Stores the orientation and passes it to the panorama renderer at once. The hint layout is
     * re-inflated on the main thread.
     */
    override fun onDeviceOrientationChanged(orientation: Int) {
        curOrientation = orientation
        panoRender?.setDetection(curOrientation)
        ThreadManager.runOnMainThread {
            view.inflaterPanoHintLayout()
        }
    }

    /**
     * Invoked by the panorama renderer when a sweep ends. It asks glRendererManager for the
     * stitched JPEG via SelfiePictureCallback. It then restores AE, autofocus, the system property
     * and panorama preview right away, without waiting for the save.
     */
    private var panoTakenCallback: SelfiePanoTakenCallback =
        object : SelfiePanoTakenCallback {
            override fun onPictureTaken(width: Int, height: Int, angle: Int) {
                glRendererManager.setPanoSelfTextureSize(width, height, angle,
                    object : SelfiePictureCallback {
                        override fun saveselfiePanoPicture(jpegData: ByteArray) {
                            Logger.d("PartyPanoramaMode", "readyTakePictureClick: panoTakenCallback start")
                            // All file and media work runs on the save-image thread, with isSaving
                            // raised first.
                            ThreadManager.runOnSaveImageThread {
                                isSaving.set(true)
                                val options = BitmapFactory.Options()
                                // The fully decoded bitmap becomes the gallery thumbnail, and the
                                // options give the width and height recorded in the media store.
                                val thumb = BitmapFactory.decodeByteArray(
                                    jpegData,
                                    0,
                                    jpegData.size,
                                    options
                                )
                                val w = options.outWidth
                                val h = options.outHeight
                                val size = jpegData.size
                                val date = System.currentTimeMillis()
                                val title = MediaManager.generatePanoImageName(date)
                                val path = MediaManager.generateImagePath(title)

                                // A null location means neither EXIF pass writes GPS position
                                // tags.
                                var location = LocationManager.getLocation()
                                val exif = ExifInterface()
                                // Read exif from the buffer.
                                try {
                                    exif.readExif(jpegData)
                                } catch (e: IOException) {
                                    Logger.w("PartyPanoramaMode", "Failed to read Exif data", e)
                                }
                                writePanoExif(location, date, exif)

                                try {
                                    exif.writeExif(jpegData, path)
                                } catch (e: Exception) {
                                    // If exif write failed, we assume that there are some problems of file
                                    // path. So we just use `File.write()` to finish the image saving.
                                    Logger.w("PartyPanoramaMode", "Failed to write data by Exif", e)
                                    File(path).writeBytes(jpegData)
                                }
                                // A second pass with the androidx ExifInterface writes GPS info
                                // into the saved file. A failure is only logged and keeps the
                                // image.
                                location?.let {
                                    try {
                                        val file = androidx.exifinterface.media.ExifInterface(path)
                                        file.setGpsInfo(it)
                                        file.saveAttributes()
                                    } catch (e: IOException) {
                                        Logger.w("PartyPanoramaMode", "Failed to write GPS info", e)
                                    }
                                }
                                // The decoded width and height and the location go into the media
                                // store entry with the path written above.
                                val uri: Uri? = MediaManager.insertImage(
                                    cameraActivity.applicationContext,
                                    title,
                                    date,
                                    0,
                                    size,
                                    path,
                                    w,
                                    h,
                                    location,
                                    3
                                )
                                // Without a media store entry, the file is deleted.
                                uri?.let {
                                    // The thumbnail manager gets the new URI and the decoded
                                    // bitmap.
                                    thumbnailManager.updateUri(it)
                                    thumbnailManager.updateThumbnail(thumb)
                                } ?: File(path).delete()

                                // Flag resets and hint updates run on the main thread, after the
                                // media store insert has finished.
                                ThreadManager.runOnMainThread {
                                    Logger.d("PartyPanoramaMode", "readyTakePictureClick: panoTakenCallback end")
                                    view.showPanoselfHint()
                                    isRecording.set(false)
                                    isSaving.set(false)
                                    view.updatePartyPanoramaHint()
                                }
                                // Only the picture width is reported.
                                AnalyticsHelper.setSmallPanoParamsAnalytics(w) // 行为分析
                            }
                            // Runs on the callback's thread as soon as the save is posted, not
                            // when the save finishes.
                            AppProfile("save panoself image end").stop()
                        }
                    })
                // These steps match stopPanoRecording apart from the renderer stop, which the
                // renderer handles itself when it reports a finished sweep.
                camera?.unlockAE()
                camera?.cancelAutoFocus()
                MeituHidlClient.getInstance()
                    .setPropertyExpose("sys.meitu.panoself.startrecording", "1")
                camera?.startPartPanoPreview()
            }
        }

    override fun onBeautyEyeChange(catchLightEnum: CatchLightEnum, mode: CameraBeautySelector.BeautyMode?) {
    }

    override fun onAEExposureChanged(exposure: Int) {
        super.onAEExposureChanged(exposure)
    }

    override fun onFaceTypeChange(
        faceType: CameraBeautySelector.BeautyMode,
        currentModeList: ArrayList<CameraBeautySelector.BeautyMode>
    ) {
    }

    /**
     * Only pressType 1 applies the progress to the makeup filter. Other press types are ignored.
     */
    override fun setMakeupFilterLevel(progress: Int, pressType: Int) {
        if (pressType == 1) {
            realTimeMakeupFilterRender?.setFilterAlpha(progress)
        }
    }

    /**
     * The GPS timestamp and date-time come from the save time even without a location. Orientation
     * is written for rotation 0, and make and model come from android.os.Build. Latitude,
     * longitude and the provider name are added only when location is non-null.
     */
    private fun writePanoExif(location: Location?, date: Long, exif: ExifInterface) {
        exif.addGpsDateTimeStampTag(date)
        exif.addDateTime(date, TimeZone.getDefault())
        val orientationTag = exif.buildTag(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.getOrientationValueForRotation(0)
        )
        val makeTag = exif.buildTag(ExifInterface.TAG_MAKE, android.os.Build.BRAND)
        val modelTag = exif.buildTag(ExifInterface.TAG_MODEL, android.os.Build.MODEL)
        val mtType = exif.buildTag(ExifInterface.TAG_MT_TYPE, 3.toShort())
        exif.setTag(orientationTag)
        exif.setTag(makeTag)
        exif.setTag(modelTag)
        exif.setTag(mtType)
        if (location != null) {
            exif.addGpsTags(location.latitude, location.longitude)
            exif.setTag(exif.buildTag(ExifInterface.TAG_GPS_PROCESSING_METHOD, location.provider))
        }
    }

    /**
     * Implemented inside panoTakenCallback and passed to glRendererManager.setPanoSelfTextureSize,
     * which delivers the stitched JPEG bytes.
     */
    interface SelfiePictureCallback {
        fun saveselfiePanoPicture(jpegData: ByteArray)
    }

    companion object {
        private val DEFAULT_CAMERA_FACING = CameraFacing.FRONT
    }

    override fun tag(): String {
        return "PartyPanoramaMode"
    }

    /**
     * Acts on gyroscope events only. While unlocking is allowed, no recording runs and autofocus
     * is locked, a large enough change from the stored baseline cancels autofocus. The first three
     * values are then always stored as the baseline for the next event.
     */
    override fun cancelAutoFocus(event: SensorEvent?) {
        when (event?.sensor?.type) {
            Sensor.TYPE_GYROSCOPE -> {
                val values = event.values ?: return
                if (isUnlockEnable && !recording && cameraActivity.focusView.isAFLock) {
                    if (MCameraUtils.isGYChangedEnough(gyroscopes, values)) {
                        camera?.cancelAutoFocus()
                    }
                }
                for (i in 0..2) {
                    gyroscopes[i] = values[i]
                }
            }

            else -> {
                // don't care
            }
        }
    }

    /**
     * After the superclass runs, gyroscope and linear acceleration readings go with their
     * timestamps to the panorama renderer. Other sensor types are ignored.
     */
    override fun onDeviceSensorChanged(event: SensorEvent?) {
        super.onDeviceSensorChanged(event)
        when (event?.sensor?.type) {
            Sensor.TYPE_GYROSCOPE -> panoRender?.onGySensorChanged(
                event.timestamp,
                event.values
            )

            Sensor.TYPE_LINEAR_ACCELERATION -> panoRender?.onAccSensorChanged(
                event.timestamp,
                event.values
            )
        }
    }
}
