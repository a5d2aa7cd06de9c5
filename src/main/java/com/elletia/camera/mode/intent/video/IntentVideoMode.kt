/*
 * Runs the camera mode used when another app asks, through an intent, for a video: it reads the
 * caller's quality, duration and size extras, opens the camera, prepares one recorder and, when
 * recording finishes, hands the file to a confirmation mode. Lifecycle drives the flow: onCreate
 * builds the recorder and picks quality and aspect ratio, onResume opens the camera,
 * onCameraOpened prepares the recorder and preview size, and onPause stops or resets recording and
 * closes the camera. Facing and aspect ratio persist in VideoIntentPreferences, while flash mode
 * lives only in this object. Camera id "1" counts as front and any other id as back.
 */
package com.elletia.camera.mode.intent.video

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.media.AudioManager
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.intent.confirm.ConfirmMediaMode
import com.elletia.camera.preference.intent.VideoIntentPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.VibrateHelper
import com.elletia.feature.media.VideoRecorder
import com.elletia.feature.media.VideoRecorderNormal
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger

class IntentVideoMode(): CameraMode<IntentVideoMode, IntentVideoView, IntentVideoCamera>() {

    private val modeView: IntentVideoView = IntentVideoView(this, lifecycle)
    override fun provideView() = modeView

    private val confirmMediaMode: ConfirmMediaMode by lazy { ConfirmMediaMode() }
    private var videoRecorder: VideoRecorder? = null
    /**
     * Input surface of the recorder; null until onCreate builds the recorder.
     */
    val surface: Surface? get() = videoRecorder?.surface
    private var intentVideoCamera: IntentVideoCamera? = null

    override val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun set(value: AspectRatio) {
            VideoIntentPreferences.aspectRatio.set(value)
        }

        override fun get(): AspectRatio {
            return VideoIntentPreferences.aspectRatio.get()
        }
    })

    /**
     * Held only in memory, so each new instance starts with flash off.
     */
    var flashMode: FlashMode = FlashMode.OFF
    override val flashModeProvider = ObservableProvider(object : SettableProvider<FlashMode> {
        override fun set(value: FlashMode) {
            flashMode = value
        }

        override fun get(): FlashMode {
            return flashMode
        }
    })

    override val cameraFacing = ObservableProvider(object : SettableProvider<CameraFacing> {
        override fun set(value: CameraFacing) {
            VideoIntentPreferences.cameraFacing.set(value)
        }

        override fun get(): CameraFacing {
            return VideoIntentPreferences.cameraFacing.get()
        }
    })

    /**
     * Stays 1080P when the caller passes no quality extra.
     */
    private var quality = CamcorderProfile.QUALITY_1080P
    private var audioManager: AudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        videoRecorder = VideoRecorder.Builder()
            .setRecordType(VideoRecorder.RecorderType.NORMAL)
            .setOnVideoRecordListener(OnRecordListener())
            .build()

        if (activity!!.intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
            // A positive EXTRA_VIDEO_QUALITY gives 1080P and 0 or below gives QUALITY_LOW; the
            // standard value 1 yields 1080P.
            quality = if (activity!!.intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0) > 0) {
                CamcorderProfile.QUALITY_1080P
            } else {
                CamcorderProfile.QUALITY_LOW
            }
        }
        // Low quality is paired with 4:3 and anything else with 16:9; getAspectRatioInfo later
        // turns this into preview sizes.
        aspectRatio.set(if (quality == CamcorderProfile.QUALITY_LOW) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        })
    }

    override fun onResume() {
        super.onResume()

        // Reads the persisted facing, so a camera switched to front stays front across pause and
        // resume.
        val cameraId = if (cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
        openCamera(cameraId)
    }

    override fun onPause() {
        super.onPause()

        // A live recording is stopped and a prepared but unstarted one is reset; other states are
        // left alone.
        if (videoRecorder?.state == VideoRecorder.State.STATE_RECORDING) {
            videoRecorder?.stopRecord()
        } else if (videoRecorder?.state == VideoRecorder.State.STATE_PREPARE) {
            videoRecorder?.reset()
        }
        intentVideoCamera?.close()
        // Cleared so onMajorPreviewSurfaceChanged and switchCamera do not act on the closed
        // camera.
        intentVideoCamera = null
    }

    override fun onDestroy() {
        super.onDestroy()

        videoRecorder?.release()
        // Resets the persisted facing so the next intent capture starts with the back camera.
        VideoIntentPreferences.cameraFacing.set(CameraFacing.BACK)
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): IntentVideoCamera {
        return IntentVideoCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    override fun onCameraOpened(camera: IntentVideoCamera) {
        super.onCameraOpened(camera)

        intentVideoCamera = camera
        // Writes the facing actually opened back to preferences, keeping it in step after a switch
        // reopens the other camera.
        val openedFacing = if (camera.cameraId == "1") CameraFacing.FRONT else CameraFacing.BACK
        cameraFacing.set(openedFacing)
        val orientation = MCameraUtils.getJpegOrientation(camera.cameraInfo.cameraCharacteristics, getCurrentDeviceOrientation())

        val intent: Intent = activity!!.intent
        val extras = intent.extras
        // An absent bundle or key gives 0, which the cap below turns into 30 seconds; 60 also
        // becomes 30, while 10 stays 10 and gives a 10000 ms limit.
        maxTime = if (extras != null) extras.getInt(MediaStore.EXTRA_DURATION_LIMIT) else 0
        // Duration limit in seconds, capped at 30
        if (maxTime > 30 || maxTime <= 0) {
            maxTime = 30
        }
        val durationLimit = (maxTime * 1000).toLong()
        // 0 when the caller gave no size limit.
        val sizeLimit = if (extras != null) extras.getLong(MediaStore.EXTRA_SIZE_LIMIT) else 0L
        // Prepared as soon as the camera opens, so startVideoRecording only has to start it.
        videoRecorder!!.prepare(
            VideoRecorder.RecordParams(
                quality, recordAudio = true, 0, 0, durationLimit.toInt(),
                sizeLimit, 0.0, orientation, null, null, null,
                false, LocationManager.getLocation(), VideoRecorder.VIDEO_NAME_FORMAT)
        )

        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), openedFacing)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        glRendererManager.enableTextureRotate(false)
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        // Each new preview surface restarts the camera session on it; nothing happens while no
        // camera is open.
        intentVideoCamera?.startSession(surface)
    }

    override fun cancelAutoFocus(event: SensorEvent?) {
        if (event != null) {
            val sensor = event.sensor
            if (sensor != null && sensor.type == Sensor.TYPE_GYROSCOPE) {
                val values = event.values
                // Cancels autofocus only when rotation since the stored sample is large enough,
                // focus is locked and unlocking is enabled.
                if (values != null
                    && MCameraUtils.isGYChangedEnough(this.gyroscopes, values)
                    && cameraActivity.focusView.isAFLock
                    && isUnlockEnable) {
                    camera?.cancelAutoFocus()
                }
                // The first three values become the new baseline whether or not focus was
                // cancelled.
                for (i in 0..2) {
                    gyroscopes[i] = values[i]
                }
            }
        }
    }

    override fun switchCamera() {
        super.switchCamera()

        cameraActivity.onSwitchCamera(aspectRatio.get())
        // The target id is stored before closing so afterCloseCamera can reopen it.
        switchCameraId = switchCameraId(intentVideoCamera!!.cameraId)
        intentVideoCamera!!.close()
        intentVideoCamera = null
    }

    private var switchCameraId: String? = null
    override fun afterCloseCamera() {
        super.afterCloseCamera()

        // Reopens only if the mode is still resumed; the id is cleared either way, so a close from
        // onPause reopens nothing.
        ThreadManager.runOnMainThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (switchCameraId != null) {
                    openCamera(switchCameraId!!)
                }
            }
            switchCameraId = null
        }
    }

    fun getAspectRatioInfo(ratio: AspectRatio, facing: CameraFacing): AspectRatioInfo {
        when (ratio) {
            AspectRatio.RATIO_4_3 -> {
                // The 4:3 preview size comes from the QUALITY_LOW profile frame, matching the
                // quality onCreate pairs with 4:3.
                val cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW)
                AspectRatioInfo.IntentVideo.Front.RATIO_4_3.previewSize = Size(cpHigh.videoFrameWidth, cpHigh.videoFrameHeight)
                // Area height follows the frame's aspect from the preset width: right 1080 with a
                // 640x480 frame gives 1080 * 640 / 480 = 1440. The shared Front.RATIO_4_3 object
                // is mutated and returned for both facings.
                AspectRatioInfo.IntentVideo.Front.RATIO_4_3.previewArea = (
                    Rect(
                        AspectRatioInfo.PREVIEW_AREA_4_3.left,
                        AspectRatioInfo.PREVIEW_AREA_4_3.top,
                        AspectRatioInfo.PREVIEW_AREA_4_3.right,
                        AspectRatioInfo.PREVIEW_AREA_4_3.top + (AspectRatioInfo.PREVIEW_AREA_4_3.right * cpHigh.videoFrameWidth / cpHigh.videoFrameHeight)
                    )
                )
                return AspectRatioInfo.IntentVideo.Front.RATIO_4_3
            }
            AspectRatio.RATIO_16_9 -> {
                return if (facing == CameraFacing.FRONT) {
                    AspectRatioInfo.IntentVideo.Front.RATIO_16_9
                } else AspectRatioInfo.IntentVideo.Back.RATIO_16_9
            }
            else -> {
                // onCreate only ever sets 4:3 or 16:9, so another stored ratio ends here.
                throw IllegalArgumentException(
                    "Illegal arguments: aspectRatio = " + ratio + "; cameraFacing = " + facing
                )
            }
        }
    }

    private fun switchCameraId(cameraId: String?): String? {
        // Any id other than "1", null included, maps to "1"; "1" maps to "0".
        return if ("1" == cameraId) "0" else "1"
    }

    fun onFaceDetection(faces: List<FaceData>?) {
        ThreadManager.runOnMainThread {
            val faceView = cameraActivity.faceView
            // Skips when the face view exists but is hidden; a null view still lets faces be
            // collected.
            if (faceView != null
                && faceView.visibility != View.VISIBLE
            ) {
                return@runOnMainThread
            }
            if (faces != null) {
                for (f in faces)
                    // Faces are appended, so faceData keeps every batch received.
                    faceData.add(f)
            }

            cameraActivity.faceView?.setFaces(faces)
        }
    }

    fun startVideoRecording() {
        VibrateHelper.getInstance(context!!)?.vibrate(2)

        videoRecorder?.startRecord()
        // Start time and flag feed the duration and fps analytics.
        recordingStartTime = SystemClock.uptimeMillis()
        recordingStart = true
        AnalyticsHelper.updateVideoFocusWay()
    }

    fun stopVideoRecording() {
        videoRecorder?.stopRecord()
        // Elapsed uptime since startVideoRecording is reported as the recording length.
        AnalyticsHelper.setVideoParamsAnalytics(SystemClock.uptimeMillis() - recordingStartTime)
        AnalyticsHelper.onEventVideo()
        recordingStart = false
    }

    var pictureBitmap: Bitmap? = null
        private set

    private var recordingStartTime: Long = 0L
    private var recordingStart = false
    override fun onPreviewFpsUpdate(fps: Int) {
        super.onPreviewFpsUpdate(fps)
        // Fps samples are collected only between start and stop of a recording.
        if (recordingStart) {
            AnalyticsHelper.addVideoF(fps)
        }
    }

    override fun getType(): String {
        return "0"
    }

    override fun tag(): String {
        return "IntentVideoMode"
    }

    private var maxTime = 0
    inner class OnRecordListener: VideoRecorder.OnVideoRecordListener {

        override fun onRecordStart() {
            // Audio focus is held for the recording and given up in onRecordFinish.
            audioManager?.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        override fun onRecordUpdate(duration: Long) {
            Logger.d("IntentVideoMode", "onRecordUpdate: $duration")

            // Shows remaining seconds: with maxTime 30 and duration 12500 ms, 30 - 12 = 18.
            val time = if (maxTime > 0) {
                maxTime - duration / 1000
            } else {
                duration / 1000
            }
            val timeStr = videoRecorder?.getSecondFormatString(time, false) ?: ""
            modeView.setRecordingTime(timeStr)
        }

        override fun onRecordFinish(videoInfo: VideoRecorder.VideoInfo, code: Int) {
            Logger.d("IntentVideoMode", "onRecordFinish: $videoInfo")
            audioManager?.abandonAudioFocus(null)

            // The cast holds because onCreate builds the recorder with RecorderType.NORMAL.
            val path = (videoRecorder as VideoRecorderNormal).path
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            // The frame at time 0 becomes the image exposed through pictureBitmap.
            pictureBitmap = retriever.getFrameAtTime(0)
            retriever.release()

            val bundle = Bundle()
            val intent: Intent = activity!!.intent
            val extras = intent.extras
            // A media store entry is made only when the caller gave no output location; otherwise
            // the bundle carries no uri.
            if (extras == null || extras.getParcelable<Parcelable>(MediaStore.EXTRA_OUTPUT) == null) {
                val uri: Uri? = MediaManager.insertVideo(
                    context!!, videoInfo.title!!, videoInfo.dateTaken, videoInfo.size,
                    videoInfo.data!!, videoInfo.width, videoInfo.height,
                    getVideoDuration(videoInfo.duration), videoInfo.location
                )
                bundle.putParcelable("key_bundle_uri", uri)
            }
            bundle.putInt("key_bundle_type", 2)
            bundle.putString("key_bundle_path", path)
            bundle.putInt("key_bundle_facing", cameraFacing.get().value)
            // The bundle becomes the arguments of the lazily created confirm mode, which then
            // replaces this mode with an animation.
            confirmMediaMode.arguments = bundle
            cameraActivity.setMainMode(confirmMediaMode, animation = true)
            cameraActivity.setRecordingState(false)
        }

        override fun onRecordError(errorCode: Int) {
            Logger.d("IntentVideoMode", "[onRecordError] errorCode = $errorCode")
            if (errorCode == 101
                || errorCode == 101
            ) {
                ThreadManager.runOnMainThread { modeView.autoStopVideoRecord(errorCode) }
            }
            // 801: output file size limit reached
            if (errorCode == 801) {
                ThreadManager.runOnMainThread { modeView.showFileSizeOutToast() }
            }
        }

        private fun getVideoDuration(durationMs: Long): Long {
            // Trims one second from durations of at least a second: 5400 ms is stored as 4400,
            // while 800 stays 800.
            return if (durationMs >= 1000) durationMs - 1000 else durationMs
        }
    }
}
