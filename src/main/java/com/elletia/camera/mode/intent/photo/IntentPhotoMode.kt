/*
 * Runs a single-photo capture for an intent. onResume opens camera "1" when the stored facing is
 * FRONT and "0" otherwise. onCameraOpened sizes the image and preview from the fixed 4:3 ratio
 * info. capture() shoots once per opened camera, guarded by isCaptured. onTakePictureSuccess
 * decodes the JPEG into pictureBitmap and opens ConfirmMediaMode with the orientation and facing
 * in a Bundle. A camera switch closes the current camera in switchCamera and reopens the other id
 * in afterCloseCamera.
 */
package com.elletia.camera.mode.intent.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Bundle
import android.view.Surface
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.orientation
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.intent.confirm.ConfirmMediaMode
import com.elletia.camera.preference.intent.PhotoIntentPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.util.ThreadManager
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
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

/**
 * Camera mode that takes a single photo for a capture intent and
 * hands it over to the confirm mode.
 */
class IntentPhotoMode : CameraMode<IntentPhotoMode, IntentPhotoView, IntentPhotoCamera>() {

    override fun getType() = "0"

    /**
     * Created with this mode's lifecycle; provideView hands out this same instance every time.
     */
    private val modeView = IntentPhotoView(this, this.lifecycle)

    override fun provideView() = modeView

    /**
     * Written only by onTakePictureSuccess; BitmapFactory yields null when the bytes cannot be
     * decoded.
     */
    var pictureBitmap: Bitmap? = null
        private set

    private var intentPhotoCamera: IntentPhotoCamera? = null

    /**
     * Target id carried from switchCamera to afterCloseCamera; null means a close should not
     * reopen anything.
     */
    private var switchCameraId: String? = null

    private var isCaptured = false

    /**
     * Lazily built once and reused for every capture; only its arguments are replaced each time.
     */
    private val showMediaMode: ConfirmMediaMode by lazy {
        ConfirmMediaMode()
    }

    private var currentCCTState = CCTState.UNKNOWN

    private var currentLightState = LightState.UNKNOWN

    /**
     * get always returns RATIO_4_3 and set discards its value, so the ratio passed to
     * getAspectRatioInfo here never reaches its throwing branch.
     */
    override val aspectRatio = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun get(): AspectRatio {
            return AspectRatio.RATIO_4_3
        }

        override fun set(value: AspectRatio) {
        }
    })

    /**
     * Backing value for flashModeProvider and read by screenFlash; it starts as AUTO.
     */
    var flashMode: FlashMode = FlashMode.AUTO
    override val flashModeProvider = ObservableProvider(object : SettableProvider<FlashMode> {
        override fun set(value: FlashMode) {
            flashMode = value
        }

        override fun get(): FlashMode {
            return flashMode
        }
    })

    val deviceOrientation = object : Provider<Int> {
        override fun get() = cameraActivity.deviceOrientationObserver.deviceOrientation
    }

    val cctStateProvider = object : Provider<CCTState> {
        override fun get() = currentCCTState
    }

    /**
     * Screen flash applies only to the front camera, e.g. FRONT with AUTO and a DARK light state
     * gives true, and FRONT with TORCH gives false. The BACK camera is always false, whatever the
     * flash mode.
     */
    val screenFlash = object : Provider<Boolean> {
        override fun get(): Boolean {
            when (cameraFacing.get()) {
                CameraFacing.FRONT ->
                    return when (flashModeProvider.get()) {
                        FlashMode.AUTO -> currentLightState == LightState.DARK
                        FlashMode.ON -> true
                        FlashMode.TORCH,
                        FlashMode.OFF ->
                            false
                    }
                else ->
                    return false
            }
        }
    }

    /**
     * Facing lives in PhotoIntentPreferences rather than a field, so it survives camera reopening
     * within the session.
     */
    override val cameraFacing = ObservableProvider(object : SettableProvider<CameraFacing> {
        override fun set(value: CameraFacing) {
            PhotoIntentPreferences.cameraFacing.set(value)
        }

        override fun get(): CameraFacing {
            return PhotoIntentPreferences.cameraFacing.get()
        }
    })

    override fun onResume() {
        super.onResume()
        openCamera(if (cameraFacing.get() == CameraFacing.FRONT) {
            "1"
        } else {
            "0"
        })
    }

    override fun onPause() {
        super.onPause()
        // Clearing the reference makes later capture() and startSession calls no-ops until a
        // camera opens again.
        intentPhotoCamera?.close()
        intentPhotoCamera = null
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraFacing.clearListeners()
        // Resets the stored facing so a later instance does not inherit this session's choice.
        PhotoIntentPreferences.cameraFacing.reset()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice) =
            IntentPhotoCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler,
                    cameraDevice)

    override fun onCameraOpened(camera: IntentPhotoCamera) {
        super.onCameraOpened(camera)
        // Each newly opened camera accepts one capture again. The flag is set once a converged
        // capture completes without a failure.
        isCaptured = false
        intentPhotoCamera = camera
        // The facing is derived from the id that actually opened and written back, so the
        // preference matches the live camera.
        val cameraFacing = if (camera.cameraId == "1")
            CameraFacing.FRONT else CameraFacing.BACK
        this.cameraFacing.set(cameraFacing)
        val aspectRatioInfo =
                this.getAspectRatioInfo(aspectRatio.get(), cameraFacing)
        camera.setImageSize(aspectRatioInfo.imageSize, aspectRatioInfo.thumbnailSize)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        glRendererManager.enableTextureRotate(false)
    }


    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        // If no camera is open yet, the surface is ignored here.
        intentPhotoCamera?.startSession(surface)
    }

    fun capture() {
        // Storage is checked before the capture flag; the view reports the error and the shot is
        // dropped.
        if (view.onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        if (!isCaptured) {
            AnalyticsHelper.setShootParamsAnalytics(false, this,
                    false,
                    if (cameraFacing.get() == CameraFacing.FRONT) "1" else "0")
            AnalyticsHelper.setDelayCaptureParamsAnalytics(DelayCapture.DELAY_0)
            AnalyticsHelper.setPendingCaptures(0)
            AnalyticsHelper.onEventShoot()
            intentPhotoCamera?.capture()
        }
    }

    fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo =
            when (aspectRatio) {
                AspectRatio.RATIO_4_3 -> {
                    if (cameraFacing == CameraFacing.FRONT) {
                        AspectRatioInfo.IntentPhoto.Front.RATIO_4_3
                    } else {
                        AspectRatioInfo.IntentPhoto.Back.RATIO_4_3
                    }
                }
                else -> {
                    throw IllegalArgumentException("Illegal arguments: " +
                            "aspectRatio = $aspectRatio; cameraFacing = $cameraFacing")
                }
            }

    override fun switchCamera() {
        super.switchCamera()
        // The local holds the camera object, not an id; the field is cleared first so nothing else
        // reaches the camera being closed.
        val cameraId = this.intentPhotoCamera
        intentPhotoCamera = null
        cameraId?.let {
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val currentCameraId = it.cameraId
            // The opposite id is remembered; afterCloseCamera opens it.
            switchCameraId = switchCameraId(currentCameraId)
            it.close()
        }
    }

    override fun afterCloseCamera() {
        super.afterCloseCamera()
        // Reopening happens on the main thread and only while still RESUMED. Otherwise onResume
        // later opens by stored facing. The id is cleared either way, so a plain close does not
        // reopen.
        ThreadManager.runOnMainThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                switchCameraId?.let {
                    openCamera(it)
                }
            }
            switchCameraId = null
        }
    }

    /**
     * "1" maps to "0"; "0", null or any other id maps to "1".
     */
    private fun switchCameraId(curCameraId: String?): String {
        return when (curCameraId) {
            "1" -> "0"
            else -> "1"
        }
    }

    /**
     * Callback with the faces detected in the preview.
     */
    fun onFaceDetection(faceDatas: List<FaceData>?) {
        // Face overlays are posted to the main thread and shown only while the focus view is
        // hidden.
        ThreadManager.runOnMainThread {
            if (cameraActivity.focusView.visibility != View.VISIBLE) {
                view.onFaceDetection(faceDatas)
            }
        }
        // The faces are copied into faceData on the calling thread, not the main thread.
        faceData = ArrayList(faceDatas!!.size)
        faceDatas.forEach {
            faceData.add(it)
        }
    }

    fun onTakePictureSuccess(data: ByteArray?) {
        val exifInterface = ExifInterface()
        // The orientation comes from the JPEG's EXIF; null data decodes with length 0.
        exifInterface.readExif(data)
        val orientation = exifInterface.orientation()
        pictureBitmap = BitmapFactory.decodeByteArray(data, 0, data?.size ?: 0)
        val bundle = Bundle().apply {
            putInt("key_bundle_type", 1)
            putInt("key_bundle_orientation", orientation)
            putInt("key_bundle_facing", cameraFacing.get().value)
        }
        showMediaMode.arguments = bundle
        // Control passes to the confirm mode, which receives the bundle just set.
        cameraActivity.setMainMode(showMediaMode, animation = true)
    }

    override fun cancelAutoFocus(sensorEvent: SensorEvent?) {
        sensorEvent?.apply {
            // Only gyroscope events count. The new x, y, z are compared with the previous reading
            // in gyroscopes. An AF lock is cancelled only on a large enough change while unlocking
            // is enabled.
            if (sensor?.type == Sensor.TYPE_GYROSCOPE) {
                val floats = sensorEvent.values
                if (floats != null) {
                    val isMovedViolently = MCameraUtils.isGYChangedEnough(gyroscopes, floats)
                    if (isMovedViolently) {
                        if (cameraActivity.focusView.isAFLock && isUnlockEnable) {
                            camera?.cancelAutoFocus()
                        }
                    }
                }
                (0..2).forEach {
                    // The latest three axes are stored as the baseline for the next event.
                    gyroscopes[it] = floats[it]
                }
            }
        }
    }

    fun onLightStateDetection(lightState: LightState) {
        // The latest light state feeds screenFlash's AUTO case.
        currentLightState = lightState
    }

    fun onCCTStateDetection(cctState: CCTState) {
        // The latest value is exposed through cctStateProvider.
        currentCCTState = cctState
    }

    override fun onConvergedImageCaptureCompleted(result: MCaptureResult?,
                                                  failure: MCaptureFailure?) {
        super.onConvergedImageCaptureCompleted(result, failure)
        // Only a failure-free converged capture blocks further shots; after a failure, capture()
        // may be called again.
        if (failure == null) {
            isCaptured = true
        }
    }

    fun onCCTDetection(cct: Int) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun tag(): String = "IntentPhotoMode"

}
