/*
 * Ties one VideoRecorder to the camera lifecycle: onCreate builds the recorder, onResume opens the
 * camera chosen by the stored facing, onCameraOpened stores that facing and sizes the preview, and
 * each major preview surface change starts a camera session on it. startVideoRecording and
 * stopVideoRecording drive the recorder and keep the recordingStart flag, which isRecordingState
 * and the fps analytics read. OnRecordListener adds each finished video to the media store and
 * updates the thumbnail, and positive error codes stop recording through the view. onPause closes
 * the camera and stops or resets the recorder.
 */
package com.elletia.camera.mode.profession.slowmotion

import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.createThumbnailFromVideo
import com.elletia.camera.mode.profession.ProfessionChildMode
import com.elletia.camera.preference.profession.SlowMotionPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.media.VideoRecorder
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider

/**
 * Slow motion: a 120 fps constrained high-speed session (SlowMotionCamera) that writes straight
 * into the recorder's persistent input surface, recorded at a capture rate of 120.
 */
class SlowMotionMode : ProfessionChildMode<SlowMotionMode, SlowMotionView, SlowMotionCamera>() {

    private val slowMotionView = SlowMotionView(this, lifecycle)

    /**
     * Set in onCameraOpened and cleared on pause, ratio change and switch; while null, the safe
     * calls on it do nothing.
     */
    private var slowMotionCamera: SlowMotionCamera? = null

    /**
     * Built in onCreate and released in onDestroy; startVideoRecording uses it with !!, so it must
     * run after onCreate.
     */
    private var videoRecorder: VideoRecorder? = null

    /**
     * Uptime at recording start; stop and error pass elapsed time to analytics, e.g. start 5000
     * and stop 8000 give 3000.
     */
    private var recordingStartTime: Long = 0

    /**
     * True from startVideoRecording until stop, a handled error or a pause that stops the
     * recorder.
     */
    private var recordingStart = false

    val fdSettingsParams: ByteArray = byteArrayOf(1, 0, 0, 0, 0, 0, 0)

    /** The recorder's input surface, a target of every slow motion request. */
    val surface: Surface? get() = videoRecorder?.surface

    /**
     * Reads recordingStart on each get, so callers always see the current value.
     */
    val isRecordingState: Provider<Boolean> = object : Provider<Boolean> {
        override fun get() = recordingStart
    }

    // 4:3 and 16:9 are offered, kept in the slow motion preferences.
    override val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun set(value: AspectRatio) {
            SlowMotionPreferences.aspectRatio.set(value)
        }

        override fun get(): AspectRatio = SlowMotionPreferences.aspectRatio.get()
    })

    override fun getType(): String = "203"

    override fun provideView(): SlowMotionView = slowMotionView

    override fun tag(): String = "SlowMotionMode"

    override fun getAspectRatioInfo(aspectRatio: AspectRatio, facing: CameraFacing): AspectRatioInfo =
        AspectRatioInfo.SlowMotion.getAspectRatioInfo(aspectRatio, facing)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoRecorder = VideoRecorder.Builder()
            .setRecordType(VideoRecorder.RecorderType.NORMAL)
            .setOnVideoRecordListener(OnRecordListener())
            .build()
    }

    override fun onResume() {
        super.onResume()
        // When the activity sets this flag, the camera is not opened on this resume.
        if (cameraActivity.skipFirstResume) {
            return
        }
        // FRONT maps to id "1" and any other facing to "0"; onCameraOpened maps the id back the
        // same way.
        openCamera(if (SlowMotionPreferences.cameraFacing.get() === CameraFacing.FRONT) "1" else "0")
    }

    override fun onPause() {
        super.onPause()
        // When the activity sets this flag, the camera and recorder are left as they are on this
        // pause.
        if (cameraActivity.skipFirstPause) {
            return
        }
        slowMotionCamera?.close()
        slowMotionCamera = null
        // A running recording is stopped and the flag cleared; a recorder that is only prepared is
        // reset; in any other state it is left alone.
        if (videoRecorder?.state == VideoRecorder.State.STATE_RECORDING) {
            videoRecorder?.stopRecord()
            recordingStart = false
        } else if (videoRecorder?.state == VideoRecorder.State.STATE_PREPARE) {
            videoRecorder?.reset()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraFacing.clearListeners()
        videoRecorder?.release()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): SlowMotionCamera {
        return SlowMotionCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    override fun onCameraOpened(camera: SlowMotionCamera) {
        super.onCameraOpened(camera)
        slowMotionCamera = camera
        // Stored so that later resumes and ratio changes reopen the same camera.
        val cameraFacing = if (camera.cameraId == "1") CameraFacing.FRONT else CameraFacing.BACK
        SlowMotionPreferences.cameraFacing.set(cameraFacing)
        val info = getAspectRatioInfo(aspectRatio.get(), cameraFacing)
        setPreviewSurfaceSize(info.previewSize)
        setPreviewAspectRatioInfo(info)
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        slowMotionCamera?.startSession(surface)
    }

    /**
     * A new ratio reopens the camera with the stored facing, as the session's sizes follow it.
     */
    fun setAspectRatio(aspectRatio: AspectRatio) {
        // An unchanged ratio returns early, so the camera is not reopened needlessly.
        if (this.aspectRatio.get() == aspectRatio) {
            return
        }
        this.aspectRatio.set(aspectRatio)
        cameraActivity.onAspectRatioChanged(aspectRatio)
        slowMotionCamera?.close()
        slowMotionCamera = null
        openCamera(if (SlowMotionPreferences.cameraFacing.get() === CameraFacing.FRONT) "1" else "0")
    }

    override fun switchCamera() {
        super.switchCamera()
        // The field is cleared first; if no camera was open nothing is switched, otherwise the id
        // flips between "1" and "0" and the other camera opens.
        val prevCamera = slowMotionCamera
        slowMotionCamera = null
        if (prevCamera != null) {
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val cameraId = if (prevCamera.cameraId == "1") "0" else "1"
            prevCamera.close()
            openCamera(cameraId)
        }
    }

    fun startVideoRecording() {
        // The rotation comes from the open camera's characteristics and the device orientation,
        // and falls back to 90 when no camera is open.
        val orientation = slowMotionCamera?.let {
            MCameraUtils.getJpegOrientation(it.cameraInfo.cameraCharacteristics, getCurrentDeviceOrientation())
        } ?: 90
        // The recorder surface takes the session's size, like the preview surface.
        val size = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get()).previewSize
        // Audio is off; prepare has to run before startRecord below.
        videoRecorder!!.prepare(VideoRecorder.RecordParams(
            recordAudio = false,
            videoWidth = size.width,
            videoHeight = size.height,
            captureRate = VideoRecorder.SLOW_MOTION_CAPTURE_RATE,
            rotation = orientation,
            location = LocationManager.getLocation(),
            videoNameFormat = VideoRecorder.SLOW_MO_NAME_FORMAT
        ))
        if (SlowMotionPreferences.isTakePictureSoundEnabled.get()) {
            cameraActivity.soundPlayer.play(2)
        }
        cameraActivity.onCaptureStart()
        videoRecorder?.startRecord()
        // The start time and flag are set only after startRecord is called.
        recordingStartTime = SystemClock.uptimeMillis()
        recordingStart = true
        AnalyticsHelper.updateVideoFocusWay()
    }

    fun stopVideoRecording() {
        if (SlowMotionPreferences.isTakePictureSoundEnabled.get()) {
            cameraActivity.soundPlayer.play(3)
        }
        videoRecorder?.stopRecord()
        AnalyticsHelper.setVideoParamsAnalytics(SystemClock.uptimeMillis() - recordingStartTime)
        AnalyticsHelper.onEventVideo()
        camera?.cancelAutoFocus()
        recordingStart = false
    }

    override fun onPreviewFpsUpdate(fps: Int) {
        super.onPreviewFpsUpdate(fps)
        if (recordingStart) {
            AnalyticsHelper.addVideoF(fps)
        }
    }

    inner class OnRecordListener : VideoRecorder.OnVideoRecordListener {
        /**
         * The duration is in milliseconds and is turned into whole seconds, e.g. 65000 becomes 65;
         * an empty string is shown when there is no recorder.
         */
        override fun onRecordUpdate(duration: Long) {
            view.setRecordingTime(videoRecorder?.getSecondFormatString(duration / 1000, false) ?: "")
        }

        override fun onRecordStart() {
        }

        override fun onRecordFinish(videoInfo: VideoRecorder.VideoInfo, resultType: Int) {
            // The !! on context, title and data throws if any of them is null.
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
            // The URI and a 200-size thumbnail are updated only when the insert returned a URI,
            // and the thumbnail only when a bitmap was made.
            if (uri != null) {
                thumbnailManager.updateUri(uri)
                val bitmapThumb: Bitmap? = createThumbnailFromVideo(videoInfo.data!!, 200, uri).bitmapThumb
                if (bitmapThumb != null) {
                    thumbnailManager.updateThumbnail(bitmapThumb)
                }
            }
        }

        override fun onRecordError(error: Int) {
            // Only positive codes are handled: the view stops recording on the main thread,
            // analytics get the elapsed time and the flag is cleared; zero or negative codes are
            // ignored.
            if (error > 0) {
                ThreadManager.runOnMainThread { view.autoStopVideoRecord(error) }
                AnalyticsHelper.setVideoParamsAnalytics(SystemClock.uptimeMillis() - recordingStartTime)
                AnalyticsHelper.onEventVideo()
                recordingStart = false
            }
        }
    }
}
