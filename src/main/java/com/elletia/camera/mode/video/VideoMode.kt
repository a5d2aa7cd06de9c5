/*
 * Runs the video camera mode: it opens the front or back camera from the stored preferences,
 * builds a chain of GL renderers on the shared renderer manager, and drives a texture-based
 * VideoRecorder. Preview frames are sampled by FrameInfoProvider and passed through
 * onScreenFrameInfoAvailable to the detector manager. Body contour results then go to
 * RealTimeBodyARRender, which reports tips and body length back through rendererCallbackListener.
 * The expected order is onCreate (builds the recorder), onResume (opens the camera),
 * onCameraOpened (sizes the preview and calls initCameraAlgo), and onPause (calls uninitCameraAlgo
 * and closes the camera). Recording start, stop and saving run on a worker thread, and
 * OnRecordListener writes finished files to the media store and refreshes the thumbnail.
 */
package com.elletia.camera.mode.video

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.View
import com.ralvilia.cam.R
import com.elletia.bodydetect.BodyContourInfo
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.Thumbnail
import com.elletia.camera.media.createThumbnailFromVideo
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.VibrateHelper
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.detect.BodyContourDetector
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.media.VideoRecorder
import com.elletia.feature.media.VideoRecorderRender
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFilterRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.RenderCallBackInfo
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger

/**
 * The mode implements the screen-frame listener itself, so initCameraAlgo can pass this instance
 * to FrameInfoProvider and receive the sampled frame data.
 */
class VideoMode : CameraMode<VideoMode, VideoView, VideoCamera>(),
    FrameInfoProvider.OnScreenFrameInfoAvailableListener {

    /**
     * 视频录制的controller
     */
    private val modeView: VideoView = VideoView(this, lifecycle)

    override fun provideView(): VideoView {
        return modeView
    }

    /**
     * The recorder renderer is attached as a global renderer on each initCameraAlgo and detached
     * in uninitCameraAlgo. It receives the preview area, mirror flag and film-mode bands, and is
     * handed to VideoRecorder when recording starts.
     */
    private val recorderRender: VideoRecorderRender = VideoRecorderRender()
    /**
     * The recorder is built in onCreate, released after a stop that succeeds, and released again
     * in onDestroy.
     */
    private var videoRecorder: VideoRecorder? = null
    private val recordListener: OnRecordListener = OnRecordListener()
    /**
     * This flag becomes true on the worker thread after startRecord and false after stop;
     * onPreviewFpsUpdate uses it so fps samples are counted only while recording.
     */
    private var recordingStart = false
    /**
     * The start time is taken on the calling thread when a start is requested, not when the
     * recorder actually starts, and stopVideoRecording subtracts it to get the reported duration.
     */
    private var recordingStartTime = 0L
    /**
     * Slot 0 holds the algorithm id of the current filter mode, written in setFilterMode;
     * prepareFilterParams sets slots 0 and 1 to 100 first.
     */
    private val filterParams = ByteArray(4)
    val fdSettingsParams = byteArrayOf(1, 0, 0, 0, 0, 0, 0)
    private var bodyContourDetector: BodyContourDetector? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null

    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    private var frameInfoProvider: FrameInfoProvider? = null
    private var realTimeFilterRender: RealTimeFilterRender? = null
    /**
     * The camera id is -1 until a camera opens, then 1 for the front camera and 0 for the back.
     * The AWB filter and global beautify are switched on only when it is 1.
     */
    private var curCameraId: Int = -1
    private var videoCamera: VideoCamera? = null
    private var audioManager: AudioManager? = null

    /**
     * uninitCameraAlgo sets this when any of the body, face or filter renderers was never created,
     * so the next initCameraAlgo skips the whole algorithm block once and then clears it. It is
     * volatile so a write on one thread is seen by the others.
     */
    @Volatile
    private var skipAlgorithmInit = false
    /**
     * isComparing is true between onBeautyDisappear and onBeautyDisplay. During that span, body
     * tips from the renderer go into isBodyBeautyEnable instead of the view.
     */
    private var isComparing = false
    private var isBodyBeautyEnable = true

    /**
     * Every get and set goes straight to VideoPreferences, so the stored preference is the only
     * copy of the aspect ratio.
     */
    override val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun set(value: AspectRatio) {
            VideoPreferences.aspectRatio.set(value)
        }

        override fun get(): AspectRatio {
            return VideoPreferences.aspectRatio.get()
        }
    })

    val eisEnable: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return VideoPreferences.eisEnabled.get()
        }
    }

    /**
     * Setting the same ratio again does nothing. Otherwise the ratio is stored, the activity and
     * frame sampler are resized, and the camera is closed and reopened on the same facing, which
     * runs onCameraOpened and initCameraAlgo again.
     */
    fun setAspectRatio(aspectRatio: AspectRatio) {
        if (this.aspectRatio.get() == aspectRatio) {
            return
        }
        this.aspectRatio.set(aspectRatio)
        cameraActivity.onAspectRatioChanged(aspectRatio)
        frameInfoProvider?.setSize(getFrameDataSize(aspectRatio))
        // videoCamera is cleared before openCamera, so no call made while the reopen is pending
        // reaches the closed camera.
        videoCamera?.close()
        videoCamera = null
        openCamera(if (VideoPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0")
    }

    /**
     * 用来计算 body beauty 时的 face rect 和当前 face rect 的偏差
     */
    private var curBodyLength: Int = 0

    /**
     * This returns the preview size and related info for a ratio and facing. onCameraOpened and
     * startVideoRecording both use it, so the preview and the recording size come from the same
     * table.
     */
    fun getAspectRatioInfo(
        aspectRatio: AspectRatio,
        cameraFacing: CameraFacing
    ): AspectRatioInfo {
        return AspectRatioInfo.Video.getAspectRatioInfo(aspectRatio, cameraFacing)
    }

    /**
     * This is the size of the frames sampled for detection. For example, RATIO_16_9 gives 360x640
     * and RATIO_4_3 gives 480x640, and any other ratio gives 0x0.
     */
    private fun getFrameDataSize(aspectRatio: AspectRatio): Size {
        return when (aspectRatio) {
            AspectRatio.RATIO_16_9 -> Size(360, 640)
            AspectRatio.RATIO_4_3 -> Size(480, 640)
            else -> Size(0, 0)
        }
    }

    /**
     * The body AR renderer calls back here. Body tips switch body beautify in the face renderer
     * and the view's body flag, and body-length reports are kept for shifting face rects in
     * adapterFaceRectForBodyBeauty.
     */
    private val rendererCallbackListener = object : GLRendererManager.RendererCallbackListener {
        override fun onRendererCallback(info: RenderCallBackInfo) {
            when (info.what) {
                RenderCallBackInfo.RENDER_CB_TYPE_BODY_TIPS -> {
                    realTimeBeautyRender?.setBodyBeautify(info.arg1 == 1)
                    // Only an arg1 of 0 clears the body length; a tip of 1 keeps the last length
                    // reported.
                    curBodyLength =
                        if (info.arg1 == 0) 0 else curBodyLength
                    Logger.d(
                        "VideoMode",
                        "onRendererCallback RENDER_CB_TYPE_BODY_TIPS: isComparing = $isComparing, isBeautyBodyEnable:${info.arg1 == 1}"
                    )
                    // Outside a before/after comparison, the view is updated on the main thread.
                    // During a comparison, the value is only kept so onBeautyDisplay can restore
                    // it.
                    if (!isComparing) {
                        ThreadManager.runOnMainThread {
                            view.isBeautyBodyEnable = info.arg1 == 1
                        }
                    } else
                        isBodyBeautyEnable = info.arg1 == 1
                }
                RenderCallBackInfo.RENDER_CB_TYPE_BODY_LENGTH -> {
                    curBodyLength = info.arg1
                    Logger.d(
                        "VideoMode",
                        "onRendererCallback RENDER_CB_TYPE_BODY_LENGTH curBodyLength: $curBodyLength}"
                    )
                }
            }
        }
    }

    /**
     * Body contour results from the detector are forwarded to the body AR renderer, and a detector
     * reset also clears that renderer's body info.
     */
    private val bodyContourResultCallback =
        object : DetectorManager.DetectorCallBack<BodyContourInfo> {
            override fun onDetectResult(info: BodyContourInfo?) {
                realTimeBodyARRender?.onBodyDetection(info)
            }

            override fun onDetectorReset() {
                super.onDetectorReset()
                Logger.d("VideoMode", "onDetectorReset")
                realTimeBodyARRender?.resetBodyInfo()
            }
        }

    /**
     * The algorithm renderers run only when the debug algorithm flag is on and the previous uninit
     * did not request a skip. Each renderer is created once and reused, while its enabled state
     * and settings are refreshed on every call.
     */
    override fun initCameraAlgo() {
        Logger.d("VideoMode", "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            // Frame callback
            if (frameInfoProvider == null) {
                // The sampler is sized from the current aspect ratio; setAspectRatio resizes it
                // later through setSize.
                val previewSize = getFrameDataSize(aspectRatio.get())
                frameInfoProvider = FrameInfoProvider(
                    previewSize.width, previewSize.height, this
                )
                frameInfoProvider!!.isEnabled = true
                glRendererManager.addLocalRenderer(frameInfoProvider!!)
            }
            if (bodyContourDetector == null) {
                bodyContourDetector = BodyContourDetector(BodyContourDetector.BODY_DETECTOR_TYPE_VIDEO)
                bodyContourDetector!!.setDetectorCallBack(bodyContourResultCallback)
                detectorManager.addDetector(bodyContourDetector!!)
            }
            // Camera id and orientation are pushed on every init, even when the detector already
            // existed, so a camera switch reaches it.
            bodyContourDetector!!.updateCameraInfo(curCameraId, curOrientation)
            // The detector runs only while the body beauty type is selected and the view reports
            // body beauty values as active; the body AR renderer below uses the same test.
            bodyContourDetector!!.isEnabled =
                BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
            // The face, body and filter renderers are created only after the activity reports
            // beauty data ready; otherwise they stay null and the next uninit sets
            // skipAlgorithmInit.
            if (cameraActivity.isBeautyReady) {
                if (realTimeFrontAWBFilterRender == null) {
                    realTimeFrontAWBFilterRender = RealTimeFrontAWBFilterRender()
                    glRendererManager.addLocalRenderer(realTimeFrontAWBFilterRender!!)
                }
                realTimeFrontAWBFilterRender!!.isEnabled = curCameraId == 1
                if (realTimeBeautyRender == null) {
                    realTimeBeautyRender = RealTimeBeautyRender()
                    glRendererManager.addLocalRenderer(realTimeBeautyRender!!)
                }
                realTimeBeautyRender!!.setIsBlurEveryFrame(1)
                realTimeBeautyRender!!.setGlobalBeautify(curCameraId == 1)
                realTimeBeautyRender!!.isEnabled = true
                if (realTimeBodyARRender == null) {
                    curBodyLength = 0
                    realTimeBodyARRender = RealTimeBodyARRender()
                    glRendererManager.addLocalRenderer(realTimeBodyARRender!!)
                }
                // Body info is reset and the callback listener is set again on every init, so data
                // from the previous camera session is dropped.
                realTimeBodyARRender!!.resetBodyInfo()
                realTimeBodyARRender!!.setRendererCallbackListener(rendererCallbackListener)
                realTimeBodyARRender!!.isEnabled =
                    BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState()
                BeautyProfileManager.getGuestDefaultParams()
                if (realTimeFilterRender == null) {
                    realTimeFilterRender = RealTimeFilterRender()
                    realTimeFilterRender!!.isEnabled = true
                    glRendererManager.addLocalRenderer(realTimeFilterRender!!)
                }
            }
            // Both calls post their work to the GL handler, so the renderers created above exist
            // by the time the posted code runs.
            prepareBeautyParams()
            prepareFilterParams()
        }
        // The recorder renderer is attached and the texture settings are applied on every init,
        // even when the algorithm block was skipped, so recording works without the beauty chain.
        glRendererManager.addGlobalRenderer(recorderRender)
        glRendererManager.enableFaceDataSync(false)
        glRendererManager.enableTextureRotate(true)
        skipAlgorithmInit = false
        Logger.d("VideoMode", "initCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    override fun uninitCameraAlgo() {
        Logger.d("VideoMode", "uninitCameraAlgo start")
        super.uninitCameraAlgo()
        // This is checked before anything is removed: if any beauty-chain renderer is already
        // null, the next init skips algorithm setup once.
        skipAlgorithmInit = realTimeBodyARRender == null || realTimeBeautyRender == null
                || realTimeFilterRender == null
        // Each renderer and the detector is removed from its manager and then nulled, so the next
        // initCameraAlgo builds fresh instances.
        if (realTimeBeautyRender != null) {
            glRendererManager.removeLocalRenderer(realTimeBeautyRender!!)
            realTimeBeautyRender = null
        }
        if (realTimeFrontAWBFilterRender != null) {
            glRendererManager.removeLocalRenderer(realTimeFrontAWBFilterRender!!)
            realTimeFrontAWBFilterRender = null
        }
        if (realTimeFilterRender != null) {
            glRendererManager.removeLocalRenderer(realTimeFilterRender!!)
            realTimeFilterRender = null
        }
        if (realTimeBodyARRender != null) {
            glRendererManager.removeLocalRenderer(realTimeBodyARRender!!)
            realTimeBodyARRender = null
        }
        if (frameInfoProvider != null) {
            glRendererManager.removeLocalRenderer(frameInfoProvider!!)
            frameInfoProvider = null
        }
        if (bodyContourDetector != null) {
            detectorManager.removeDetector(bodyContourDetector!!)
            bodyContourDetector = null
        }

        glRendererManager.removeGlobalRenderer(recorderRender)
        Logger.d("VideoMode", "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The audio manager is kept for the audio focus requested in onRecordStart and released in
        // onRecordFinish.
        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The recorder records from a texture and reports to recordListener; it is prepared again
        // on each start.
        videoRecorder = VideoRecorder.Builder()
            .setRecordType(VideoRecorder.RecorderType.TEXTURE)
            .setOnVideoRecordListener(recordListener)
            .build()
        // The orientation is captured here so the first detector update in initCameraAlgo has a
        // value before any orientation change arrives.
        curOrientation = cameraActivity.currentOrientation
    }

    override fun onResume() {
        super.onResume()
        isComparing = false
        // When the activity asks to skip the first resume, no camera is opened here.
        if (cameraActivity.skipFirstResume)
            return
        openCamera(if (VideoPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0")
    }

    override fun onPause() {
        super.onPause()
        // When the activity asks to skip the first pause, the renderers, camera and recorder are
        // left untouched.
        if (cameraActivity.skipFirstPause)
            return
        // Renderers are detached before the camera is closed.
        uninitCameraAlgo()
        videoCamera?.close()
        videoCamera = null
        // The recording stop is queued on the worker thread used by startVideoRecording, and runs
        // only if the recorder still reports a recording state.
        ThreadManager.runOnSerialWorkerThread {
            if (videoRecorder?.state == VideoRecorder.State.STATE_RECORDING) {
                videoRecorder?.stopRecord()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners on the flash and facing providers are cleared so none is called after this
        // mode is destroyed.
        flashModeProvider.clearListeners()
        cameraFacing.clearListeners()
        videoRecorder?.release()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): VideoCamera {
        return VideoCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    override fun onCameraOpened(camera: VideoCamera) {
        super.onCameraOpened(camera)
        videoCamera = camera
        // Camera id "1" is treated as the front camera and any other id as the back, matching the
        // ids passed to openCamera.
        val facing: CameraFacing =
            if (camera.cameraId == "1") CameraFacing.FRONT else CameraFacing.BACK
        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), facing)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        // The recorder's preview area swaps the preview width and height, so a 1920x1080 preview
        // size becomes Rect(0, 0, 1080, 1920).
        recorderRender.setPreviewAreaParams(
            Rect(
                0,
                0,
                aspectRatioInfo.previewSize.height,
                aspectRatioInfo.previewSize.width
            )
        )
        recorderRender.setMirrorEnable(isFrontMirrorEnabled.get())
        curCameraId = if (facing == CameraFacing.FRONT) 1 else 0
        // initCameraAlgo runs only after curCameraId is set, so the AWB filter and global beautify
        // see the new facing.
        initCameraAlgo()

        // Body beauty runs at a fixed 24 fps and other types at 30; onBeautyTypeSelect applies the
        // same pairing when the type changes.
        if (BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId)
            videoCamera?.setPreviewFpsRange(24, 24)
        else
            videoCamera?.setPreviewFpsRange(30, 30)
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        // The capture session starts whenever the main preview surface changes, using the new
        // surface.
        videoCamera?.startSession(surface)
    }

    fun isRecording(): Boolean {
        // The shutter button's state is the only source for this; the result is false if the
        // button is absent.
        return view.shutterButton?.isRecording ?: false
    }

    override fun cancelAutoFocus(event: SensorEvent?) {
        // Only gyroscope events are handled; a null event or any other sensor is ignored.
        if (event == null || event.sensor?.type != Sensor.TYPE_GYROSCOPE) {
            return
        }
        val gyroscopeValues = event.values
        // Autofocus is cancelled only when rotation changed enough from the stored reading, focus
        // is locked, unlocking is allowed and no recording is running.
        if (gyroscopeValues != null && MCameraUtils.isGYChangedEnough(gyroscopes, gyroscopeValues) && cameraActivity.focusView.isAFLock &&
            isUnlockEnable && !view.shutterButton!!.isRecording
        ) {
            camera?.cancelAutoFocus()
        }
        // The current reading is stored for the next comparison, whether or not focus was
        // cancelled.
        for (i in 0..2) {
            gyroscopes[i] = gyroscopeValues[i]
        }
    }

    override fun switchCamera() {
        super.switchCamera()
        // The field is cleared before closing so nothing uses the old camera during the switch. If
        // no camera was open, the switch does nothing.
        val camera: VideoCamera? = videoCamera
        videoCamera = null
        if (camera != null) {
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val targetCameraId = switchCameraId(camera)
            camera.close()
            openCamera(targetCameraId)
        }
    }

    /**
     * Flash mode is stored separately for each facing, so reads and writes follow the current
     * facing.
     */
    override val flashModeProvider = ObservableProvider(object : SettableProvider<FlashMode> {
        override fun set(value: FlashMode) {
            when (cameraFacing.get()) {
                CameraFacing.FRONT -> VideoPreferences.flashModeOfFront.set(value)
                CameraFacing.BACK -> VideoPreferences.flashModeOfBack.set(value)
            }
        }

        override fun get(): FlashMode {
            return when (cameraFacing.get()) {
                CameraFacing.FRONT -> VideoPreferences.flashModeOfFront.get()
                CameraFacing.BACK -> VideoPreferences.flashModeOfBack.get()
            }
        }
    })

    /**
     * This toggles between ids "1" and "0"; any id other than "1" switches to "1".
     */
    private fun switchCameraId(camera: VideoCamera): String {
        return if (camera.cameraId == "1") "0" else "1"
    }

    fun setFilmMode(isFilmMode: Boolean) {
        if (isFilmMode) {
            // Film mode masks a band of one eighth of the preview width on each side. For example,
            // a width of 1080 gives a band of 135, so the rects are 0..135 and 945..1080 at full
            // height.
            val bandWidth = (view.previewArea!!.width() * .125f).toInt()
            val leftBlackArea =
                Rect(0, 0, bandWidth, view.previewArea!!.height())
            val rightBlackArea = Rect(
                view.previewArea!!.width() - bandWidth, 0,
                view.previewArea!!.width(), view.previewArea!!.height()
            )
            recorderRender.setOutputArea(leftBlackArea, rightBlackArea)
        } else {
            // Passing two nulls removes the side bands from the recorder output.
            recorderRender.setOutputArea(null, null)
        }
    }

    fun resetFrontMirror() {
        // The mirror flag is read again and pushed to the recorder renderer.
        recorderRender.setMirrorEnable(isFrontMirrorEnabled.get())
    }

    override fun onDeviceOrientationChanged(orientation: Int) {
        curOrientation = orientation
        // The new orientation goes to the recorder's rotation, the body detector and the hint
        // container.
        videoRecorder?.updateCurrentRecordRotation(orientation)
        bodyContourDetector?.updateCameraInfo(curCameraId, orientation)
        view.cameraHintContainer?.onDeviceOrientationChanged(orientation)
    }

    private fun prepareBeautyParams() {
        // Body params are read on the calling thread, while the renderers are changed later on the
        // GL handler.
        val bodyBeautyParams = BeautyBodyManager.getCurrentBodyParam()
        // If the renderer manager has no handler yet, no beauty values are applied.
        val handler: Handler = glRendererManager.handler ?: return
        handler.post(Runnable {
            // A null context means the mode is detached by the time the post runs, so the
            // renderers are left alone.
            if (context == null) {
                return@Runnable
            }
            realTimeBeautyRender?.setBeautyAlpha(
                BeautyProfileManager.getCurrentValueByModeId(
                    "MB001"
                )
            )
            // Without stored body params, the three body values keep whatever the body renderer
            // already holds.
            if (bodyBeautyParams != null) {
                realTimeBodyARRender?.setParams(
                    "QS001", bodyBeautyParams.getByBeautyId(
                        "QS001"
                    )
                )
                realTimeBodyARRender?.setParams(
                    "QS002", bodyBeautyParams.getByBeautyId(
                        "QS002"
                    )
                )
                realTimeBodyARRender?.setParams(
                    "QS003", bodyBeautyParams.getByBeautyId(
                        "QS003"
                    )
                )
            }
        })
    }

    private fun prepareFilterParams() {
        // Both slots are set to 100, then slot 0 is overwritten by setFilterMode when the posted
        // task runs.
        filterParams[0] = 100
        filterParams[1] = 100
        val handler: Handler = glRendererManager.handler ?: return
        handler.post(object : Runnable {
            override fun run() {
                // The filter mode is read from the view on the GL handler thread at the time the
                // task runs.
                setFilterMode(
                    view.currentFilterMode
                )
            }
        })
    }

    fun setFilterMode(mode: CameraFilterSelector.FilterMode?) {
        // A null mode leaves both the filter and filterParams unchanged.
        if (mode == null) {
            return
        }
        if (realTimeFilterRender != null) {
            realTimeFilterRender!!.switchFilter(mode.filterId, mode.algorithmId)
        }
        // filterParams is updated even when no filter renderer exists; toByte keeps only the low 8
        // bits of the id.
        filterParams[0] = mode.algorithmId.toByte()
    }

    private fun updateBodyBeautyEnabled(showHint: Boolean) {
        // The detector and body renderer are switched on only for a request with showHint set, the
        // body type selected, body values active and fewer than two tracked faces. Otherwise both
        // are switched off, but only if the body renderer is currently enabled.
        if (showHint && BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId && view.getBodyBeautyValueState() &&
            (faceData.size < 2)
        ) {
            bodyContourDetector?.isEnabled = true
            realTimeBodyARRender?.isEnabled = true
        } else if (realTimeBodyARRender?.isEnabled == true) {
            bodyContourDetector?.isEnabled = false
            realTimeBodyARRender?.isEnabled = false
        }
    }

    fun onBeautyModeSelect(beautyMode: CameraBeautySelector.BeautyMode?) {
        // A mode with type "MB" sets the face beauty strength, and "QS" enables the body chain and
        // sets one body value. Other types do nothing, and a null mode throws at the !! check.
        if (beautyMode!!.typeId == "MB") {
            realTimeBeautyRender?.setBeautyAlpha(beautyMode.currentValue)
        } else if (beautyMode.typeId == "QS") {
            updateBodyBeautyEnabled(true)
            realTimeBodyARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
        }
    }

    /**
     * Switching to "MB" turns the body chain off and restores 30 fps. Switching to "QS" turns it
     * on and uses 24 fps, the same split as onCameraOpened.
     */
    fun onBeautyTypeSelect(beautyType: CameraBeautySelector.BeautyType?) {
        if (beautyType!!.typeId == "MB") {
            updateBodyBeautyEnabled(false)
            videoCamera?.setPreviewFpsRange(30, 30)
        } else if (beautyType.typeId == "QS") {
            updateBodyBeautyEnabled(true)
            videoCamera?.setPreviewFpsRange(24, 24)
        }
    }

    /**
     * Seek-bar drags apply values the same way as onBeautyModeSelect, with logging.
     */
    fun onBeautyModeSeekBarChanged(beautyMode: CameraBeautySelector.BeautyMode?) {
        if (beautyMode!!.typeId == "MB") {
            Logger.d("VideoMode", "beauty mode: " + beautyMode.modelId)
            realTimeBeautyRender?.setBeautyAlpha(beautyMode.currentValue)
        } else if (beautyMode.typeId == "QS") {
            updateBodyBeautyEnabled(true)
            realTimeBodyARRender?.setParams(beautyMode.modelId, beautyMode.currentValue)
            Logger.d("VideoMode", "Body beauty mode: " + beautyMode.modelId)
        }
    }

    /**
     * Clearing sets face strength or all three body values to 0 in the renderer; stored params are
     * not touched here.
     */
    fun onBeautyClearClick(beautyType: CameraBeautySelector.BeautyType) {
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.setBeautyAlpha(0)
        } else if (beautyType.typeId == PhotoBeautyType.BODY.typeId) {
            realTimeBodyARRender?.setParams("QS001", 0)
            realTimeBodyARRender?.setParams("QS002", 0)
            realTimeBodyARRender?.setParams("QS003", 0)
        }
    }

    /**
     * Restoring reads the stored values again. A missing body param set counts as 0 for each body
     * value.
     */
    fun onBeautyRecoverDefaultClick(beautyType: CameraBeautySelector.BeautyType) {
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.setBeautyAlpha(
                BeautyProfileManager.getCurrentValueByModeId(
                    "MB001"
                )
            )
        } else if (beautyType.typeId == PhotoBeautyType.BODY.typeId) {
            realTimeBodyARRender?.setParams(
                "QS001",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS001"
                ) ?: 0)
            )
            realTimeBodyARRender?.setParams(
                "QS002",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS002"
                ) ?: 0)
            )
            realTimeBodyARRender?.setParams(
                "QS003",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS003"
                ) ?: 0)
            )
        }
    }

    /**
     * Before/after comparison starts: face beauty is disabled or the body values are zeroed. The
     * view's body flag is saved and then hidden, and isComparing sends body tips to the saved flag
     * until onBeautyDisplay.
     */
    fun onBeautyDisappear(beautyType: CameraBeautySelector.BeautyType) {
        isComparing = true
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.isEnabled = false
        } else if (beautyType.typeId == PhotoBeautyType.BODY.typeId) {
            realTimeBodyARRender?.setParams("QS001", 0)
            realTimeBodyARRender?.setParams("QS002", 0)
            realTimeBodyARRender?.setParams("QS003", 0)
            isBodyBeautyEnable = view.isBeautyBodyEnable
            view.isBeautyBodyEnable = false
        }
    }

    /**
     * Comparison ends: face beauty is re-enabled or the body values are reloaded from storage, and
     * the view's body flag is restored from the saved value.
     */
    fun onBeautyDisplay(beautyType: CameraBeautySelector.BeautyType) {
        isComparing = false
        if (beautyType.typeId == PhotoBeautyType.FACE.typeId) {
            realTimeBeautyRender?.isEnabled = true
        } else if (beautyType.typeId == PhotoBeautyType.BODY.typeId) {
            realTimeBodyARRender?.setParams(
                "QS001",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS001"
                ) ?: 0)
            )
            realTimeBodyARRender?.setParams(
                "QS002",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS002"
                ) ?: 0)
            )
            realTimeBodyARRender?.setParams(
                "QS003",
                (BeautyBodyManager.getCurrentBodyParam()?.getByBeautyId(
                    "QS003"
                ) ?: 0)
            )
            view.isBeautyBodyEnable = isBodyBeautyEnable
        }
    }

    fun onFaceDetection(faceData: List<FaceData>?) {
        // The face rect shift and the face view update happen only for the front camera.
        if (cameraFacing.get() === CameraFacing.FRONT) {
            // The shift changes the first face's bounds in place, so the face view and the
            // renderer manager both receive the shifted rect.
            adapterFaceRectForBodyBeauty(faceData)
            ThreadManager.runOnMainThread {
                // Faces are drawn only while the focus view is hidden and the face view exists and
                // is visible.
                if (cameraActivity.focusView.visibility != View.VISIBLE) {
                    if (cameraActivity.faceView != null && cameraActivity.faceView!!
                            .visibility == View.VISIBLE
                    ) {
                        cameraActivity.faceView?.setFaces(faceData)
                    }
                }
            }
        }
        glRendererManager.onFaceDetection(0, faceData)
        // A fresh list is made each time. For null input it stays empty, which counts as fewer
        // than two faces in updateBodyBeautyEnabled.
        this.faceData = ArrayList(faceData?.size ?: 0)
        if (faceData != null) {
            for (it in faceData) {
                this.faceData.add(it)
            }
        }
    }

    fun onLutWeightDetection(value: FloatArray) {
        realTimeFrontAWBFilterRender?.setAWBWeight(value)
    }

    /**
     * 根据 curBodyLength 和当前方向调整第一个人脸 Rect 的偏移
     */
    private fun adapterFaceRectForBodyBeauty(faceData: List<FaceData>?) {
        // Nothing is shifted without faces or before a positive body length has been reported.
        if (faceData == null || faceData.isEmpty() || curBodyLength <= 0) {
            return
        }
        // The shift is curBodyLength * 0.0005 along the axis for the orientation. For example, a
        // length of 400 moves the rect by 0.2, up at 0, down at 180, left at 90 and right at 270.
        // Any other orientation value leaves the rect unchanged.
        when (curOrientation) {
            0 -> {
                faceData[0].viewBounds.top -= curBodyLength * 0.0005f
                faceData[0].viewBounds.bottom -= curBodyLength * 0.0005f
            }
            180 -> {
                faceData[0].viewBounds.top += curBodyLength * 0.0005f
                faceData[0].viewBounds.bottom += curBodyLength * 0.0005f
            }
            90 -> {
                faceData[0].viewBounds.left -= curBodyLength * 0.0005f
                faceData[0].viewBounds.right -= curBodyLength * 0.0005f
            }
            270 -> {
                faceData[0].viewBounds.left += curBodyLength * 0.0005f
                faceData[0].viewBounds.right += curBodyLength * 0.0005f
            }
        }
    }

    fun startVideoRecording() {
        cameraActivity.onCaptureStart()
        // The sound and vibration play only when the shutter-sound preference is on.
        if (VideoPreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(2)
            VibrateHelper.getInstance(context!!)?.vibrate(2)
        }
        // Prepare and start run on the worker thread, so recordingStart becomes true only after
        // startRecord returns.
        ThreadManager.runOnSerialWorkerThread {
            // The recording size is the preview size from the same aspect-ratio table used in
            // onCameraOpened, for the current facing and device orientation, drawn from
            // recorderRender.
            videoRecorder!!.prepare(
                VideoRecorder.RecordParams(
                    0,
                    false,
                    getAspectRatioInfo(
                        aspectRatio.get(),
                        (cameraFacing.get())
                    ).previewSize.width,
                    getAspectRatioInfo(
                        aspectRatio.get(),
                        (cameraFacing.get())
                    ).previewSize.height,
                    0,
                    0,
                    0.0,
                    getCurrentDeviceOrientation(),
                    null,
                    null,
                    recorderRender,
                    false,
                    LocationManager.getLocation(),
                    VideoRecorder.VIDEO_NAME_FORMAT
                )
            )
            // The maximum duration is set only while the body beauty type is selected.
            if (BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId)
                videoRecorder?.setMaxDuration(600000)

            videoRecorder?.startRecord()
            recordingStart = true
        }
        // This runs on the calling thread right after the worker task is queued, before recording
        // has actually begun.
        recordingStartTime = SystemClock.uptimeMillis()
        AnalyticsHelper.updateVideoFocusWay()
    }

    fun stopVideoRecording() {
        if (VideoPreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(3)
            VibrateHelper.getInstance(context!!)?.vibrate(2)
        }

        // The reported duration is uptime since the start request, with the current body beauty
        // flag.
        AnalyticsHelper.setVideoParamsAnalytics(
            (SystemClock.uptimeMillis() - recordingStartTime),
            view.isBeautyBodyEnable
        )
        AnalyticsHelper.onEventVideo()
        camera?.cancelAutoFocus()
        // The stop uses the same worker helper as the start. The recorder is released only when
        // stopRecord returns true, and recordingStart is cleared either way.
        ThreadManager.runOnSerialWorkerThread {
            if (videoRecorder != null && videoRecorder!!.stopRecord()) {
                videoRecorder?.release()
            }
            recordingStart = false
        }
    }

    /**
     * Touch on the seek bar has ended: the values it set are saved.
     */
    fun onBeautyModeSeekBarStopTouch(beautyMode: CameraBeautySelector.BeautyMode?) {
        // Only face and body types save anything; a null mode or any other type saves nothing.
        when (beautyMode?.typeId) {
            PhotoBeautyType.FACE.typeId -> BeautyProfileManager.saveGuestCurrentParams()
            PhotoBeautyType.BODY.typeId -> BeautyBodyManager.saveCurrentParams()
        }
    }

    override fun onScreenFrameInfoAvailable(detectorParams: DetectorManager.DetectorParams) {
        // Each sampled frame goes to the detector manager, which feeds the body contour detector
        // whose results reach bodyContourResultCallback.
        detectorManager.updateRGBData(detectorParams)
    }

    override fun onPreviewFpsUpdate(fps: Int) {
        super.onPreviewFpsUpdate(fps)

        // Fps samples are added to analytics only between a successful start and the stop.
        if (recordingStart) {
            AnalyticsHelper.addVideoF(fps)
        }
    }

    /**
     * This is wall-clock milliseconds set in onRecordStart, and 0 before a start or after a finish
     * or error.
     */
    fun getRecorderStartTime(): Long {
        return recordListener.startTime
    }

    override fun getType(): String {
        return "101"
    }

    override fun tag(): String {
        return "VideoMode"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Receives recorder events: it takes and releases audio focus, updates the on-screen time,
     * saves finished files and maps error codes to UI hints.
     */
    inner class OnRecordListener : VideoRecorder.OnVideoRecordListener {
        var startTime: Long = 0

        override fun onRecordStart() {
            Logger.d("VideoMode", "onRecordStart")
            startTime = System.currentTimeMillis()
            if (audioManager != null) {
                // A transient audio focus on the music stream is requested with no focus listener,
                // and given up in onRecordFinish.
                audioManager!!.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
        }

        override fun onRecordUpdate(millis: Long) {
            // The elapsed milliseconds are shown in whole seconds, so 61500 ms is formatted from
            // 61. The label is empty if the recorder is gone.
            view.setRecordingTime(
                videoRecorder?.getSecondFormatString(
                    millis / 1000,
                    false
                ) ?: ""
            )
        }

        override fun onRecordFinish(videoInfo: com.elletia.feature.media.VideoRecorder.VideoInfo, autoStopType: Int) {
            // Saving runs on the worker thread; startTime is reset first so getRecorderStartTime
            // reads 0 from here on.
            ThreadManager.runOnSerialWorkerThread {
                Logger.d("VideoMode", "onRecordFinish = $videoInfo, autoStopType = $autoStopType")
                startTime = 0
                // Files smaller than 300000 in size are not added to the media store; only audio
                // focus is released.
                if (videoInfo.size < 300000L) {
                    audioManager?.abandonAudioFocus(null)
                    return@runOnSerialWorkerThread
                }
                val uri: Uri? = MediaManager.insertVideo(
                    context!!,
                    videoInfo.title!!,
                    videoInfo.dateTaken,
                    videoInfo.size,
                    videoInfo.data!!,
                    videoInfo.width,
                    videoInfo.height,
                    videoInfo.duration,
                    videoInfo.location
                )
                if (uri != null) {
                    // The NEW_VIDEO broadcast carries the media store URI, and is sent only when
                    // the insert returned one.
                    CameraApplication.getApplication()
                        .sendBroadcast(Intent("android.hardware.action.NEW_VIDEO", uri))
                    Logger.d(
                        "VideoMode",
                        "onRecordFinish title = " + videoInfo.title + " data = " + videoInfo.data
                    )
                    // A thumbnail is built from the saved file with size argument 200. The URI is
                    // always updated, but the bitmap only when one was produced.
                    val thumbnail: Thumbnail? = createThumbnailFromVideo(
                        videoInfo.data!!,
                        200,
                        uri
                    )
                    thumbnailManager.updateUri(uri)
                    val thumbBitmap: Bitmap? = thumbnail?.bitmapThumb
                    if (thumbBitmap != null) {
                        thumbnailManager.updateThumbnail(thumbBitmap)
                    }
                }
                if (audioManager != null) {
                    audioManager!!.abandonAudioFocus(null)
                }
            }
        }

        override fun onRecordError(errorCode: Int) {
            Logger.d("VideoMode", "[onRecordError] errorCode = $errorCode")
            // Only positive codes stop the recording UI; zero or negative codes are just logged.
            if (errorCode > 0) {
                ThreadManager.runOnMainThread { view.stopVideoRecord(true) }
                // A code of 1 outside the body beauty type stops recording without any hint.
                if (errorCode == 1 && BeautyDataUtil.currentBeautyTypeId == PhotoBeautyType.BODY.typeId) //视频录制达到10分钟
                    ThreadManager.runOnMainThread {
                        view.showBottomHint(
                            R.string.video_body_style_record_limit_hint
                        )
                    }
                else if (errorCode == 2) //提示视频录制达到上限
                    ThreadManager.runOnMainThread {
                        view.showBottomHint(
                            R.string.intent_message_error_size_limit
                        )
                    }
                // The start time is reset only for positive codes, together with the UI stop.
                startTime = 0
            }
        }
    }

}
