/*
 * Runs the time-lapse shooting mode: it opens the front or back camera, sets up the preview and
 * optional beauty and white-balance renderers, and records silent time-lapse video through a
 * texture-based VideoRecorder. Lifecycle callbacks drive the flow: onCreate builds the recorder,
 * onResume opens the camera, onCameraOpened sizes the preview and calls initCameraAlgo, and
 * onPause tears the algorithms and camera down. In this code camera id "1" is treated as front and
 * "0" as back. Finished recordings come back through OnRecordListener, which inserts them into the
 * media store and refreshes the thumbnail.
 */
package com.elletia.camera.mode.profession.timelapse

import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import android.view.View
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.createThumbnailFromVideo
import com.elletia.camera.mode.profession.ProfessionChildMode
import com.elletia.camera.preference.profession.TimeLapsePreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.animateInAndOut
import com.elletia.feature.media.VideoRecorder
import com.elletia.feature.media.VideoRecorderRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.util.Logger

class TimeLapseMode : ProfessionChildMode<TimeLapseMode, TimeLapseView, TimeLapseCamera>() {

    private val timeLapseView = TimeLapseView(this, lifecycle)
    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null

    /**
     * Set by uninitCameraAlgo when no beauty renderer existed, so the next initCameraAlgo skips
     * creating the renderers; initCameraAlgo always clears it again, so the skip lasts for one
     * call.
     */
    @Volatile
    private var skipAlgorithmInit = false

    private var timeLapseCamera: TimeLapseCamera? = null

    val fdSettingsParams: ByteArray = byteArrayOf(1, 0, 0, 0, 0, 0, 0)

    private var videoRecorder: VideoRecorder? = null
    private var recorderRender: VideoRecorderRender
    private var recordingStartTime: Long = 0

    init {
        recorderRender = VideoRecorderRender()
    }

    override fun getType(): String {
        return "202"
    }

    override fun provideView(): TimeLapseView {
        return timeLapseView
    }

    override fun tag(): String {
        return "TimeLapseMode"
    }

    override fun isZoomControlEnable(): Boolean {
        return false
    }

    override fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
        return AspectRatioInfo.TimeLapse.getAspectRatioInfo(aspectRatio,cameraFacing)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoRecorder = VideoRecorder.Builder()
            .setRecordType(VideoRecorder.RecorderType.TEXTURE)
            .setOnVideoRecordListener(OnRecordListener())
            .build()
        recorderRender!!.setRenderType(VideoRecorderRender.RENDER_TYPE_TIME_LAPSE)
    }

    /**
     * When the activity asks to skip the first resume, neither the camera nor the global recorder
     * renderer is set up here.
     */
    override fun onResume() {
        super.onResume()
        if (cameraActivity.skipFirstResume) {
            return
        }
        openCamera(if (TimeLapsePreferences.cameraFacing.get() === CameraFacing.FRONT) "1" else "0")
        glRendererManager!!.addGlobalRenderer(recorderRender)
    }

    /**
     * The AWB filter and beauty renderers are created only once while their fields are null, so
     * repeated calls reuse them; the AWB filter is switched on only for a front-facing camera.
     */
    override fun initCameraAlgo() {
        Logger.d(tag(), "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        super.initCameraAlgo()
        val characteristics = camera!!.cameraInfo.cameraCharacteristics
        glRendererManager!!.setFrontCamera(characteristics.isFacingFront())
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit && cameraActivity.isBeautyReady) {
            if (realTimeFrontAWBFilterRender == null) {
                realTimeFrontAWBFilterRender = RealTimeFrontAWBFilterRender()
                glRendererManager!!.addLocalRenderer(realTimeFrontAWBFilterRender!!)
            }
            realTimeFrontAWBFilterRender!!.isEnabled = characteristics.isFacingFront()
            if (realTimeBeautyRender == null) {
                realTimeBeautyRender = RealTimeBeautyRender().apply {
                    isEnabled = TimeLapsePreferences.isBeautyEnabled().get()
                    setGlobalBeautify(true)
                }
                glRendererManager!!.addLocalRenderer(realTimeBeautyRender!!)
                glRendererManager!!.handler?.post { realTimeBeautyRender?.setBeautyAlpha(43) }
            }
        }
        glRendererManager!!.enableTextureRotate(true)

        skipAlgorithmInit = false
        Logger.d(tag(), "initCameraAlgo end")
    }

    /**
     * Records whether beauty was absent before the renderers are removed and nulled, so the next
     * initCameraAlgo can build fresh ones.
     */
    override fun uninitCameraAlgo() {
        Logger.d(tag(), "uninitCameraAlgo start")
        super.uninitCameraAlgo()
        skipAlgorithmInit = realTimeBeautyRender == null
        if (realTimeFrontAWBFilterRender != null) {
            glRendererManager!!.removeLocalRenderer(realTimeFrontAWBFilterRender!!)
            realTimeFrontAWBFilterRender = null
        }
        if (realTimeBeautyRender != null) {
            glRendererManager!!.removeLocalRenderer(realTimeBeautyRender!!)
            realTimeBeautyRender = null
        }
        Logger.d(tag(), "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    /**
     * Order matters: algorithms are removed and the camera closed before an active recording is
     * stopped; the field is nulled so later callbacks see no camera.
     */
    override fun onPause() {
        super.onPause()
        if (cameraActivity.skipFirstPause) {
            return
        }
        uninitCameraAlgo()
        timeLapseCamera?.close()
        timeLapseCamera = null
        if (videoRecorder?.state == VideoRecorder.State.STATE_RECORDING) {
            videoRecorder?.stopRecord()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraFacing.clearListeners()
        videoRecorder?.release()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): TimeLapseCamera {
        return TimeLapseCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    override fun onCameraOpened(camera: TimeLapseCamera) {
        super.onCameraOpened(camera)
        timeLapseCamera = camera
        // Facing is derived from the id, e.g. id "1" gives FRONT; the aspect info for that facing
        // then sets the preview size and the recorder's preview area and mirroring before
        // initCameraAlgo runs.
        val cameraFacing = if (timeLapseCamera!!.cameraId == "1") CameraFacing.FRONT else CameraFacing.BACK
        val info = getAspectRatioInfo(aspectRatio.get(), cameraFacing)
        this.cameraFacing.set(cameraFacing)
        setPreviewSurfaceSize(info.previewSize)
        setPreviewAspectRatioInfo(info)
        recorderRender.setPreviewAreaParams(info.previewArea)
        recorderRender.setMirrorEnable(isFrontMirrorEnabled.get())
        initCameraAlgo()
    }

    /**
     * The capture session starts only once a preview surface exists; if no camera is open yet,
     * nothing starts.
     */
    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        timeLapseCamera?.startSession(surface)
    }

    /**
     * The field is cleared before the old camera closes so face and surface callbacks find no
     * camera during the switch; the new id is computed from the old camera before closing it, and
     * nothing happens if no camera was open.
     */
    override fun switchCamera() {
        super.switchCamera()
        val prevCamera = timeLapseCamera
        timeLapseCamera = null
        if (prevCamera != null) {
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val cameraId = switchCameraId(prevCamera)
            prevCamera.close()
            openCamera(cameraId)
        }
    }

    /**
     * Toggles between the two ids: "1" becomes "0", and any other id becomes "1".
     */
    private fun switchCameraId(camera: TimeLapseCamera): String {
        val cameraId = camera.cameraId
        return if (cameraId == "1") "0" else "1"
    }


    fun resetFrontMirror() {
        recorderRender.setMirrorEnable(isFrontMirrorEnabled.get())
    }

    fun resetRealTimeBeauty() {
        realTimeBeautyRender!!.isEnabled = false
    }

    /**
     * Runs on the main thread; if a face view exists but is hidden, it returns before faceData is
     * touched. Faces are drawn only for camera "1" while the focus view is hidden, and faceData
     * becomes a new copy of the list, or an empty list when data is null.
     */
    fun onFaceDetection(data: List<FaceData>?) {
        ThreadManager.runOnMainThread {
            val faceView = cameraActivity.faceView
            if (faceView != null && faceView.visibility != View.VISIBLE) {
                return@runOnMainThread
            }
            if (timeLapseCamera != null && timeLapseCamera!!.cameraId == "1" && cameraActivity.focusView.visibility != View.VISIBLE) {
                cameraActivity.faceView?.setFaces(data)
            }
            faceData = ArrayList(data?.size?:0)
            if (data != null) {
                for (face in data) {
                    faceData.add(face)
                }
            }
        }
    }

    fun onLutWeightDetection(value: FloatArray) {
        realTimeFrontAWBFilterRender?.setAWBWeight(value)
    }

    fun setBeautyState(enable: Boolean) {
        realTimeBeautyRender!!.isEnabled = enable
    }

    /**
     * Keeps the stored orientation and the recorder's rotation in step, so a recording picks up
     * turns made while it runs.
     */
    override fun onDeviceOrientationChanged(orientation: Int) {
        curOrientation = orientation
        if (videoRecorder != null) {
            videoRecorder!!.updateCurrentRecordRotation(orientation)
        }
    }


    /**
     * True only between startVideoRecording and stopVideoRecording; it decides whether preview fps
     * samples go to analytics.
     */
    private var recordingStart = false

    /**
     * Prepares a new recording with audio off and time-lapse on, using the current orientation,
     * the last known location and the recorder renderer that onResume added.
     */
    fun startVideoRecording() {
        videoRecorder!!.prepare(VideoRecorder.RecordParams(
            recordAudio = false,
            rotation = getCurrentDeviceOrientation(),
            recorderRender = recorderRender,
            timeLapseMode = true,
            location = LocationManager.getLocation(),
            videoNameFormat = "'TIME_LAP'_yyyyMMdd_HHmmss"
        ))

        // 1 shl 32 is 4294967296 bytes, the size cap handed to the recorder.
        videoRecorder!!.setMaxFileSize((1L shl 32))

        if (TimeLapsePreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(2)
        }
        cameraActivity.onCaptureStart()
        videoRecorder?.startRecord()
        // Marked after startRecord; stopVideoRecording and onRecordError measure elapsed time from
        // this value.
        recordingStartTime =  SystemClock.uptimeMillis()
        recordingStart = true
        AnalyticsHelper.updateVideoFocusWay()
    }

    /**
     * The sound plays before recording stops. Elapsed time is uptime now minus the start time,
     * e.g. a start at 10000 ms and a stop at 70000 ms report 60000 ms.
     */
    fun stopVideoRecording() {
        // add sound
        if (TimeLapsePreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.soundPlayer.play(3)
        }

        videoRecorder?.stopRecord()
        val videoRecordTime = SystemClock.uptimeMillis() - recordingStartTime
        AnalyticsHelper.setVideoParamsAnalytics(videoRecordTime)
        AnalyticsHelper.onEventVideo()
        camera?.cancelAutoFocus()
        recordingStart = false
        videoRecorder?.release()
    }

    override fun onPreviewFpsUpdate(fps: Int) {
        super.onPreviewFpsUpdate(fps)
        if (recordingStart) {
            AnalyticsHelper.addVideoF(fps)
        }
    }


    /**
     * Only gyroscope events count. The autofocus lock is released when the motion differs enough
     * from the last sample, AF is locked, unlocking is allowed and no recording runs; the first
     * three values are always kept as the new baseline.
     */
    override fun cancelAutoFocus(event: SensorEvent?) {
        if(event != null && event.sensor != null) {
            if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
                val gyroscope = event.values
                if (gyroscope != null) {
                    if(MCameraUtils.isGYChangedEnough(gyroscopes,gyroscope)) {
                        if(cameraActivity.focusView.isAFLock && isUnlockEnable && !view.shutterButton.isRecording) {
                            camera?.cancelAutoFocus()
                        }
                    }
                    for (i in 0..2) {
                        gyroscopes[i] = gyroscope[i]
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Receives recorder callbacks and turns them into UI updates, media-store inserts and
     * analytics.
     */
    inner class OnRecordListener :VideoRecorder.OnVideoRecordListener{
        override fun onRecordUpdate(time: Long) {
            // Falls back to an empty string when the recorder is gone, so the time label is
            // cleared instead of left stale.
            val timeString = videoRecorder?.getSecondFormatString(time,true)?:""
            view.setRecordingTime(timeString)
        }

        override fun onRecordStart() {

        }

        /**
         * Recordings smaller than 300000 bytes are dropped without being inserted. Otherwise the
         * video is added to the media store, the thumbnail manager gets the new uri even if no
         * thumbnail could be built, and the bitmap is applied only when one exists.
         */
        override fun onRecordFinish(videoInfo: VideoRecorder.VideoInfo, status: Int) {
            if (videoInfo.size < 300000L) {
                return
            }
            val uri = MediaManager.insertVideo(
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
                val thumbnail = createThumbnailFromVideo(videoInfo.data!!,200,uri)
                thumbnailManager.updateUri(uri)
                val bitmapThumb: Bitmap? = thumbnail?.bitmapThumb
                if (bitmapThumb != null) {
                    thumbnailManager.updateThumbnail(bitmapThumb)
                }
            }
        }

        /**
         * Only positive error indexes are handled: the view is told on the main thread to stop
         * recording, and the elapsed time is reported as for a normal stop. Index 2 also animates
         * the bottom hint.
         */
        override fun onRecordError(errorIndex: Int) {
            if (errorIndex > 0) {
                ThreadManager.runOnMainThread {
                    view.autoStopVideoRecord(errorIndex)
                }
                val videoRecordTime = SystemClock.uptimeMillis() - recordingStartTime
                AnalyticsHelper.setVideoParamsAnalytics(videoRecordTime)
                AnalyticsHelper.onEventVideo()
                if (errorIndex == 2) {
                    Logger.d(tag(), "MEDIA_RECORDER_INFO_MAX_FILE_SIZE_REACHED")
                    ThreadManager.runOnMainThread {
                        val bottomStateHint = view.bottomStateHint
                        bottomStateHint?.animateInAndOut()
                    }
                }
            }
        }
    }
}
