/*
 * Runs a night-shot photo mode on the back camera. onResume sets up the beauty renderer, opens
 * camera "0" and fills the byte parameter arrays. onCameraOpened sizes the image and preview and
 * registers the camera's renderers with the shared GL renderer manager. onPause undoes these steps
 * in reverse order. Callbacks from the camera side (shutter, process start, completion, faces,
 * lux) are relayed to NightShotView, with UI work posted to the main thread. A start time and a
 * capture orientation are held between the start of a shot and its completion callback so
 * analytics are reported at most once for each recorded start.
 */
package com.elletia.camera.mode.photo.nightshot

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.view.Surface
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.preference.photo.NightPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.render.FrameTexProvide
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.util.DebugInfo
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
import java.util.ArrayList

class NightShotMode : CameraMode<NightShotMode, NightShotView, NightShotCamera>(),
    FrameTexProvide.OnScreenFameTexAvailableListener {

    /**
     * Uptime in milliseconds when setStartNightCaptureAnalytics ran; 0 means no start is pending,
     * and it is reset to 0 once the stop analytics have been sent.
     */
    private var startTimeInMillis = 0L
    /**
     * Camera id to reopen after the current camera closes; afterCloseCamera consumes it and clears
     * it.
     */
    private var switchCameraId: String? = null

    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    /**
     * Set by uninitCameraAlgo when no renderer existed at that point; the next initCameraAlgo call
     * is then skipped once and clears the flag.
     */
    private var skipAlgorithmInit = false




    private val modeView = NightShotView(this, lifecycle)

    override fun provideView() = modeView

    /**
     * These providers read the preference on every get(), so prepareBeautyParams and
     * restoreAlgoParams always pick up the current setting rather than a cached one.
     */
    private val isToothWhitenEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isToothWhitenEnabled().get()
        }
    }
    private val isDistortionCorrectionEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isDistortionCorrectionEnabled().get()
        }
    }
    private val isMaleMakeupEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isMaleMakeupEnabled().get()
        }
    }
    private val isCleanAcneEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isCleanAcneEnabled().get()
        }
    }
    val isDarkCircleEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isDarkCircleEnabled().get()
        }
    }
    val isSmileLinesEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return PhotoChildPreferences.isSmileLinesEnabled().get()
        }
    }
    /**
     * Returns the last value pushed through onAECLuxDetection, or 0 before any detection has
     * arrived.
     */
    val aecLuxProvider: Provider<Float> = object : Provider<Float> {
        override fun get(): Float {
            return aecLuxValue
        }
    }
    private var aecLuxValue: Float = 0f

    val isWaterMarkEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return NightPreferences.isWaterMarkEnabled().get()
        }
    }
    /**
     * Fixed-size byte buffers that are exposed publicly and filled in place by
     * prepareBeautyParams, restoreAlgoParams and prepareBlurParams; slots this class never writes
     * keep their initial value.
     */
    val fdSettingsParams = byteArrayOf(1,0,0,0,0,0,0)

    val faceBeautyParams = ByteArray(27)

    val faceAlgoParams = ByteArray(8)
    val portraitParams = ByteArray(5)


    // Night shot always uses the back camera; setting the facing has no effect.
    override val cameraFacing: ObservableProvider<CameraFacing> =
        ObservableProvider<CameraFacing>(object : SettableProvider<CameraFacing> {
            override fun get(): CameraFacing {
                return CameraFacing.BACK
            }

            override fun set(value: CameraFacing) {

            }
        })
    /**
     * Device orientation latched when startNightShotCapture runs, so later rotation does not
     * change what deviceOrientationProvider reports for the shot in progress.
     */
    private var captureOrientation: Int = 0
    val deviceOrientationProvider: Provider<Int> = object : Provider<Int> {
        override fun get(): Int {
            return captureOrientation
        }
    }


    override fun getType(): String = "21"

    override val isAEControlEnable: Boolean
        get() = false

    private var nightShotCamera: NightShotCamera? = null

    /**
     * Wraps the superclass call in a systrace section; the finally block ends the section even if
     * super throws, provided isSystraceEnabled has the same value at both checks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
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
    }

    /**
     * A new list is built on every read and holds only the gyroscope entry that cancelAutoFocus
     * reacts to.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() = ArrayList<DeviceSensorObserver.SensorInfo>().apply {
            add(DeviceSensorObserver.SensorInfo(Sensor.TYPE_GYROSCOPE, 0))
        }


    fun getAspectRatioInfo(aspectRatio: AspectRatio, cameraFacing: CameraFacing): AspectRatioInfo {
        return AspectRatioInfo.NightShot.getAspectRatioInfo(aspectRatio, cameraFacing)
    }

    /**
     * Returns early when the ratio is unchanged, so repeated taps do not restart the session. The
     * stored ratio is updated last, so getAspectRatioInfo is computed from the requested value
     * while aspectRatio still holds the old one. In this class the session is only started again
     * from onMajorPreviewSurfaceChanged.
     */
    fun setAspectRatio(aspectRatio: AspectRatio) {
        if (this.aspectRatio.get() == aspectRatio) {
            return
        }
        val aspectRatioInfo = getAspectRatioInfo(aspectRatio, cameraFacing.get())
        cameraActivity.onAspectRatioChanged(aspectRatio)
        // Autofocus is cancelled and the session stopped before the sizes change, so the camera
        // does not keep streaming at the old sizes.
        camera?.cancelAutoFocus()
        camera?.stopSession()
        camera?.setImageSize(aspectRatioInfo.imageSize, aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        this.aspectRatio.set(aspectRatio)
    }

    override fun onScreenFrameTexAvailable(detectorParams: DetectorManager.DetectorParams) {
        detectorManager.updateMiniTexture(detectorParams)
    }

    /**
     * When the activity asks to skip the first resume, nothing past super.onResume runs, so no
     * camera is opened on that pass.
     */
    override fun onResume() {
        Logger.d(TAG, "onResume enter")

        super.onResume()

        if (cameraActivity.skipFirstResume) {
            Logger.w(TAG, "Skip first onResume()")
            return
        }

        // The algorithm and beauty renderer are set up before the camera is opened, so the
        // renderer is already registered when frames start arriving.
        initCameraAlgo()
        openCamera("0")


        prepareBeautyParams()

        prepareBlurParams()
        glRendererManager.enableFaceDataSync(false)
        glRendererManager.enableTextureRotate(true)

        Logger.d(TAG, "onResume exit")
    }

    /**
     * Algorithm slots hold 0/1 flags read from the preferences. Slot 4 is forced to 1, and slot 6
     * of faceAlgoParams is left untouched. Beauty slots 2 to 18 that are assigned take the current
     * profile value for the matching id, truncated to a byte. The others are fixed constants.
     */
    private fun prepareBeautyParams() {
        faceAlgoParams[0] = if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        faceAlgoParams[3] = if (isDistortionCorrectionEnabled.get()) 1 else 0
        faceAlgoParams[4] = 1
        faceAlgoParams[5] = if (isMaleMakeupEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0
        faceBeautyParams[0] = 1
        faceBeautyParams[21] = 4
        faceBeautyParams[1] = 43
        faceBeautyParams[2] = BeautyProfileManager.getCurrentValueByModeId("MB002").toByte()
        faceBeautyParams[3] = BeautyProfileManager.getCurrentValueByModeId("MB003").toByte()
        faceBeautyParams[4] = BeautyProfileManager.getCurrentValueByModeId("MB004").toByte()
        faceBeautyParams[5] = BeautyProfileManager.getCurrentValueByModeId("MB005").toByte()
        faceBeautyParams[6] = BeautyProfileManager.getCurrentValueByModeId("MB006").toByte()
        faceBeautyParams[7] = BeautyProfileManager.getCurrentValueByModeId("MB007").toByte()
        faceBeautyParams[10] = BeautyProfileManager.getCurrentValueByModeId("MB010").toByte()
        faceBeautyParams[13] = BeautyProfileManager.getCurrentValueByModeId("MB013").toByte()
        faceBeautyParams[15] = BeautyProfileManager.getCurrentValueByModeId("MB015").toByte()
        faceBeautyParams[16] = BeautyProfileManager.getCurrentValueByModeId("MB016").toByte()
        faceBeautyParams[17] = BeautyProfileManager.getCurrentValueByModeId("MB017").toByte()
        faceBeautyParams[18] = BeautyProfileManager.getCurrentValueByModeId("MB018").toByte()
        faceBeautyParams[19] = 2

        faceBeautyParams[20] = 0


        // The alpha is applied on the GL handler's thread. If that handler is null nothing is
        // posted, and if the renderer has been released by the time the task runs, the safe call
        // makes it a no-op.
        glRendererManager.handler?.post {
            realTimeBeautyRender?.setBeautyAlpha(43);
        }

    }

    /**
     * Refreshes the feature flags and the watermark flag in the same way as prepareBeautyParams
     * and prepareBlurParams, but leaves faceBeautyParams as they are.
     */
    fun restoreAlgoParams() {
        faceAlgoParams[0] = if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        faceAlgoParams[3] = if (isDistortionCorrectionEnabled.get()) 1 else 0
        faceAlgoParams[4] = 1
        faceAlgoParams[5] = if (isMaleMakeupEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0
        portraitParams[2] = if (NightPreferences.isWaterMarkEnabled().get()) 1 else 0
    }

    /**
     * Writes the watermark preference as a 0/1 flag into slot 2 of portraitParams.
     */
    private fun prepareBlurParams() {
        portraitParams[2] = if (NightPreferences.isWaterMarkEnabled().get()) 1 else 0
    }

    /**
     * The renderer is created and registered at most once while a reference is held.
     * skipAlgorithmInit is cleared whether or not this call did any work, so a skip lasts only one
     * call.
     */
    override fun initCameraAlgo() {
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit) {
            super.initCameraAlgo()
            if (realTimeBeautyRender == null) {
                realTimeBeautyRender = RealTimeBeautyRender()
                realTimeBeautyRender!!.isEnabled = true
                glRendererManager.addLocalRenderer(realTimeBeautyRender!!)
            }
        }
        skipAlgorithmInit = false
    }

    /**
     * If no renderer existed here, the next initCameraAlgo call is skipped. After a normal pause
     * with a renderer, skip is false and the next resume rebuilds the renderer.
     */
    override fun uninitCameraAlgo() {
        super.uninitCameraAlgo()
        skipAlgorithmInit = realTimeBeautyRender == null

        realTimeBeautyRender?.let {
            glRendererManager.removeLocalRenderer(it)
            realTimeBeautyRender = null
        }
    }

    /**
     * Teardown mirrors onCameraOpened in reverse. The camera's renderers are removed before the
     * algorithm is released and the session stopped, and isBeingReplaced is handed to close and
     * then reset for the next cycle.
     */
    override fun onPause() {
        Logger.d(TAG, "onPaused enter")
        super.onPause()

        if (cameraActivity.skipFirstPause) {
            Logger.w(TAG, "Skip first onPause()")
            return
        }

        nightShotCamera?.renderers?.forEach {
            glRendererManager.removeLocalRenderer(it)
        }

        uninitCameraAlgo()

        nightShotCamera?.stopSession()
        nightShotCamera?.close(isBeingReplaced)
        nightShotCamera = null
        isBeingReplaced = false

        Logger.d(TAG, "onPaused exit")
    }

    override fun tag(): String {
        return TAG
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): NightShotCamera {
        return NightShotCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)
    }

    /**
     * The facing set here is ignored by cameraFacing, and BACK is used directly for sizing. The
     * camera's renderers are added here and removed again in onPause.
     */
    override fun onCameraOpened(camera: NightShotCamera) {
        super.onCameraOpened(camera)
        nightShotCamera = camera
        val savedCameraFacing = CameraFacing.BACK
        cameraFacing.set(savedCameraFacing)
        val aspectRatioInfo = AspectRatioInfo.NightShot.getAspectRatioInfo(this.aspectRatio.get(), savedCameraFacing)
        camera.setImageSize(aspectRatioInfo.imageSize, aspectRatioInfo.previewSize,
                aspectRatioInfo.thumbnailSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)

        nightShotCamera?.renderers?.forEach {
            glRendererManager.addLocalRenderer(it)
        }

    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        nightShotCamera?.startSession(surface)
    }

    /**
     * Reopens the pending camera only if the mode is still resumed. The id is cleared in every
     * case, so a stale request is never replayed on a later close.
     */
    override fun afterCloseCamera() {
        super.afterCloseCamera()

        ThreadManager.runOnMainThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                switchCameraId?.let {
                    openCamera(it)
                }
            }
            switchCameraId = null
        }
    }

    override fun onDeviceSensorChanged(event: SensorEvent?) {
        super.onDeviceSensorChanged(event)
    }

    /**
     * The orientation is read before capture() is called, so deviceOrientationProvider reflects
     * the device's pose at the moment the shutter was pressed.
     */
    fun startNightShotCapture() {
        cameraActivity.onCaptureStart()


        captureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation

        nightShotCamera?.capture()
    }

    fun stopNightShotCapture() {
        cameraActivity.faceView?.visibility = View.VISIBLE
        nightShotCamera?.stopCaptureSafety()
    }

    fun isNightShotCapture(): Boolean {
        return nightShotCamera?.isCapture ?: false
    }

    fun onCaptureShutter() {
        view.onCaptureShutter()
    }

    /**
     * Runs on the main handler. Analytics are sent only for a shot with a recorded start time and
     * not on a direct quit; the stop analytics then zero startTimeInMillis, so a second completion
     * sends nothing.
     */
    fun onNightShotCompleted(quitCaptureDirectly: Boolean = false) {
        ThreadManager.mainHandler.post {
            cameraActivity.faceView?.visibility = View.VISIBLE
            Logger.d(TAG, "onNightShotCompleted.")
            view.stopNightShot()
            if (!quitCaptureDirectly && startTimeInMillis != 0L) {
                setStopNightCaptureAnalytics()
            }
        }
    }

    fun onNightShotProcessStart(){
        ThreadManager.mainHandler.post {
            Logger.d(TAG, "onNightShotProcessStart.")
            view.prepareNightCapture()
        }
    }

    fun startNightShot(expectedTime: Int, handMode: Boolean) {
        ThreadManager.runOnMainThread {
            Logger.d(TAG, "startNightShot.")
            view.startNightShot(expectedTime, handMode)
        }
    }

    /**
     * Ignored when no camera is open. The face overlay is updated only while the focus view is
     * hidden and the face view is visible. Faces go to the GL renderer on the calling thread, and
     * the view receives only whether the list is non-empty.
     */
    fun onFaceDetection(value: List<FaceData>?) {
        if (nightShotCamera == null) return
        if (cameraActivity.focusView.visibility != View.VISIBLE) {
            ThreadManager.runOnMainThread {
                if (cameraActivity.faceView?.visibility == View.VISIBLE) {
                    cameraActivity.faceView?.setFaces(value)
                }
            }
        }
        glRendererManager.onFaceDetection(0, value)

        ThreadManager.runOnMainThread {
            view.onFaceDetection(!value.isNullOrEmpty())
        }

    }

    override fun onDeviceOrientationChanged(orientation: Int) {
        curOrientation = orientation
    }

    /**
     * Autofocus is cancelled only when the gyroscope change is large enough, AF is locked and
     * unlocking is allowed. The three axis values are then stored as the baseline for the next
     * comparison.
     */
    override fun cancelAutoFocus(event: SensorEvent?) {
        if (event != null) {
            val sensor = event.sensor
            if (sensor != null && sensor.type == Sensor.TYPE_GYROSCOPE) {
                val values = event.values
                if (values != null && MCameraUtils.isGYChangedEnough(gyroscopes, values)
                        && cameraActivity.focusView.isAFLock && isUnlockEnable) {
                    camera?.cancelAutoFocus()
                }
                for (i in 0..2) {
                    gyroscopes[i] = values[i]
                }
            }
        }
    }

    fun setShutterWaiting(waiting: Boolean) {
        ThreadManager.runOnMainThread {
            view.setShutterWaiting(waiting)
        }
    }


    /**
     * Records the start time that the completion callback later checks, and sends shoot parameters
     * for camera "0".
     */
    fun setStartNightCaptureAnalytics() {
        startTimeInMillis = SystemClock.uptimeMillis()
        AnalyticsHelper.setShootParamsAnalytics(mode = this, cameraId = "0")
    }

    private fun setStopNightCaptureAnalytics() {
        AnalyticsHelper.setPendingCaptures(nightShotCamera?.getCounting())

        // EVENT_SHOOT
        AnalyticsHelper.onEventShoot()

        // EVENT_NIGHT_SHOT
        val totalTime = SystemClock.uptimeMillis() - startTimeInMillis
        // Whole seconds plus the fractional part, rounded to one decimal. For example, 12345 ms
        // gives 12 + 0.345 = 12.345; times 10 and rounded that is 123, which becomes 12.3.
        Analytics.putDouble("night_time", Math.round(
                (totalTime / 1000 + totalTime % 1000 / 1000.0) * 10.0) / 10.0)
        // Orientations that are multiples of 180 (0 or 180) get the first label, and all others
        // (such as 90 or 270) get the second.
        if (deviceOrientationProvider.get() % 180 == 0) {
            Analytics.putString("night_rotate", "竖屏")
        } else {
            Analytics.putString("night_rotate", "横屏")
        }
        AnalyticsHelper.onEventNightShot()

        startTimeInMillis = 0L
    }

    /**
     * Stores the value that aecLuxProvider hands out; it is overwritten on every call, and no
     * history is kept.
     */
    fun onAECLuxDetection(aecLuxValue: Float) {
        this.aecLuxValue = aecLuxValue
    }


    companion object {
        const val TAG = "NightShotMode"
    }
}
