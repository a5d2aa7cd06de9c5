/*
 * Runs the camera screen and routes everything to whichever mode is current. onCreate builds the
 * shared renderers in two halves joined by a latch, wires the shared views, picks the first mode
 * from the intent action and commits it through setMainMode. onResume and onPause pair up the
 * receivers, the orientation observer and the auto-exit timer. The camera opens and closes as
 * stages queued on CameraStageManager: each openCamera makes a fresh CameraStateCallback whose
 * barriers the close path reuses, and that callback writes the volatile camera fields before
 * posting the mode's work to the main or mode thread. Touches, keys, gestures, Bluetooth keys and
 * renderer events are forwarded to currentMode; several forwards reach only modes that are
 * CameraMode.
 */
package com.elletia.camera

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.CompoundButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralvilia.cam.R
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.broadcast.BatteryReceiver
import com.elletia.camera.broadcast.BluetoothControlReceiver
import com.elletia.camera.broadcast.FlushThumbnailReceiver
import com.elletia.camera.broadcast.ThermalReceiver
import com.elletia.camera.media.ContinuousImageCaptureSaver
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.BaseMode
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.photo.PhotoMode
import com.elletia.camera.mode.profession.ProfessionMode
import com.elletia.camera.mode.video.VideoMode
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.CameraBrightness
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ImagePool
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.MediaThumbnailManager
import com.elletia.camera.util.PriorityStorageUtil
import com.elletia.camera.util.SoundPlayer
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.widget.FaceView
import com.elletia.camera.widget.FilmShade
import com.elletia.camera.widget.FocusView
import com.elletia.camera.widget.MAlertDialog
import com.elletia.camera.widget.MainModeSelector
import com.elletia.camera.widget.MomentView
import com.elletia.camera.widget.PhotoGuideHintView
import com.elletia.camera.widget.SplashScreenView
import com.elletia.camera.widget.ZoomControlBar
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.render.FaceRectRender
import com.elletia.feature.render.FpsSampler
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.PreviewRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.DeviceOrientationObserver
import com.elletia.library.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Also used by the nested CameraStateCallback, whose log lines carry this same tag.
 */
private const val TAG = "CameraActivity"

/**
 * The camera screen. It holds the preview and the views every mode shares, shows one main mode
 * (profession, photo or video; the capture modes for other apps; the tuning mode) in
 * camera_mode_container, and opens and closes the camera for the modes through the camera stages.
 * Touches, keys and system broadcasts go to the current mode.
 */
open class CameraActivity : BaseActivity() {

    companion object {
        /**
         * onCreate checks all four together; if any is not granted, checkRequiredPermissions asks
         * only for the missing ones.
         */
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Matched in onRequestPermissionsResult; a result carrying this code marks permissions as
         * requested, whatever was granted.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
        /**
         * Matched in onActivityResult: a result with this code and a "needClear" extra of true
         * clears the secure photos.
         */
        private const val REQUEST_CODE_SETTING = 2000

        /**
         * With no touch and no recording for this long, the camera closes itself.
         */
        private const val DELAY_EXIT_MILLIS = 3 * 60 * 1000L
    }

    // Views every mode shares, from activity_camera.
    var faceView: FaceView? = null
        /**
         * Nullable, so every use goes through ?.; it is assigned once in onCreate from
         * R.id.face_view.
         */
        private set
    /**
     * Assigned in onCreate after the renderer latch; reading it earlier throws, and both
     * startPreviewTransition and the orientation listener use it.
     */
    lateinit var focusView: FocusView
        private set
    lateinit var zoomControlBar: ZoomControlBar
        private set
    lateinit var previewShade: FilmShade
        private set
    lateinit var mainModeSelector: MainModeSelector
        private set
    lateinit var captureImageMoment: MomentView
        private set
    lateinit var captureImageSplashScreen: SplashScreenView
        private set
    /**
     * Stays null until inflatePhotoGuideHintView inflates its stub, so the orientation fan-out,
     * onCaptureStart and isShowWideTip all tolerate null.
     */
    var photoGuideHintView: PhotoGuideHintView? = null
        private set

    /**
     * The activity holds no inflated mode layouts: the photo and classic views inflate their own.
     */
    val photoView: View? = null
    val classicView: View? = null

    // Preview geometry, in pixels of the window.
    var previewArea: Rect = AspectRatioInfo.PREVIEW_AREA_4_3
        private set
    /**
     * Width and height come from resources.displayMetrics, while screenHeight comes from
     * getRealMetrics, which counts the system bars, so screenHeight can exceed previewHeight.
     */
    var previewWidth = 0
        private set
    var previewHeight = 0
        private set
    var screenHeight = 0
        private set
    /**
     * Written only by OnDeviceOrientationListener, which only delivers while the observer is
     * enabled between onResume and onPause.
     */
    var currentOrientation = 0
        private set
    lateinit var deviceOrientationObserver: DeviceOrientationObserver
        private set

    /**
     * Areas (such as the shutter button) where a touch starts no preview gesture.
     */
    val safeTouchAreas: MutableList<Provider<RectF>> = CopyOnWriteArrayList()

    // Shared by every mode; InitManagersAndRenderersTask creates the renderers.
    lateinit var glRendererManager: GLRendererManager
    lateinit var detectorManager: DetectorManager
    /**
     * A MediaThumbnailManager built after the latch; it follows resume, pause and release with the
     * activity and also takes the brightness callback.
     */
    lateinit var thumbnailManager: ThumbnailManager
        private set
    /**
     * Every call goes through ?., so a missing renderer quietly skips preview area, surface and
     * blur updates.
     */
    var previewRenderer: PreviewRender? = null
    /**
     * Played with index 0 only from onTouchAFScanSuccess.
     */
    lateinit var soundPlayer: SoundPlayer.Companion.Player
    var facePoint: FaceRectRender? = null
    var fpsSampler: FpsSampler? = null

    /**
     * Burst buffers, kept here so they outlive the camera of one mode. The saver queues at most six.
     */
    val continuousImagePools = ImagePool<ContinuousImageCaptureSaver.ImageDetail>(6)

    // The camera, opened and closed through the camera stages.
    @Volatile
    var cameraDevice: MCameraDevice? = null
    @Volatile
    var cameraStateAware: CameraStateAware? = null
    /**
     * Replaced by every openCamera before its stage runs; closeCamera takes the closeCameraBarrier
     * of whichever callback is here then.
     */
    @Volatile
    var cameraStateCallback: CameraStateCallback? = null
    /**
     * CameraStateCallback.onOpened clears this, along with resetting the failure count to 0.
     */
    @Volatile
    var isOpeningCamera = false
    @Volatile
    var numOfOpenCameraFailed = 0
    /**
     * Set true in onOpened and false in onClosed; a disconnect or an error alone leaves it as it
     * was.
     */
    @Volatile
    var isCameraOpened = false

    /**
     * Changes as soon as setMainMode is called, while the fragment transaction commits later, so
     * events can reach a mode whose fragment is not yet attached.
     */
    var currentMode: BaseMode<*, *>? = null
        private set
    /**
     * Holds whatever was current before the last setMainMode, even when the same mode is set
     * again.
     */
    var lastMode: BaseMode<*, *>? = null
        private set

    /**
     * The modes can keep the camera through the first resume or pause of a cold start. The activity
     * leaves these off: every mode opens the camera in onResume and closes it in onPause.
     */
    val skipFirstResume = false
    val skipFirstPause = false
    val skipFirstStart = false
    val skipFirstStop = false
    var speedUpOpenCamera = false

    /**
     * True once all permissions are granted at create, or after any permission result comes back,
     * even a denial.
     */
    var isPermissionRequested = false
        private set
    /**
     * Set only by initRealtimeRenderer on a worker thread; onRequestPermissionsResult reads it on
     * the main thread so the library is not loaded twice from there.
     */
    @Volatile
    var isBeautyReady = false
        private set
    /**
     * True from the first preview frame until the camera's onClosed.
     */
    @Volatile
    var isPreviewing = false
        private set

    /**
     * Built eagerly and reused: picking a mode again in the selector shows the same fragment
     * instance.
     */
    private val professionMode = ProfessionMode()
    private val photoMode = PhotoMode()
    private val videoMode = VideoMode()
    /**
     * These three are built only when the start action or the tuning flag asks for them.
     */
    private val intentPhotoMode by lazy(IntentPhotoModeFactory)
    private val intentVideoMode by lazy(IntentVideoModeFactory)
    private val tuningMode by lazy(TuningModeFactory)

    /**
     * Decided once in onCreate; it drives show-when-locked, the thumbnail's secure and lock flags,
     * and the clearing of secure photos on pause.
     */
    private var isSecureCamera = false
    /**
     * While true, touches and capture starts leave the auto-exit timer alone, and the mode
     * selector holds its touches.
     */
    private var recordingState = false
    /**
     * These two flags are reported by onStop and then reset, so each stop reports only how that
     * stop came about.
     */
    private var isAutoExit = false
    private var isBackPressed = false
    /**
     * Example: resumed at 10000 ms and paused at 70000 ms gives 60000 ms of use reported in
     * onPause.
     */
    private var resumeTime = 0L
    /**
     * Cleared on the first key down (repeatCount 0), set by onKeyLongPress, and read by onKeyUp to
     * pick which mode handler ends the press.
     */
    private var isKeyLongPressed = false
    /**
     * Decided on each ACTION_DOWN and kept for the rest of that gesture.
     */
    private var isGestureEnabled = true
    /**
     * The only dialog tracked; showDialog dismisses the previous one before it shows a new one.
     */
    private var dialog: AlertDialog? = null

    private lateinit var gestureDetector: GestureDetector
    private val cameraBrightness = CameraBrightness()
    private val batteryReceiver = BatteryReceiver()
    private val thermalReceiver = ThermalReceiver()
    private val flushThumbnailReceiver = FlushThumbnailReceiver()
    private lateinit var bluetoothControlReceiver: BluetoothControlReceiver

    /**
     * Posted on the main handler by resetDelayExit; the isAutoExit flag lets onStop report this
     * exit as automatic.
     */
    private val delayExit = Runnable {
        Logger.d(TAG, "No use for ${DELAY_EXIT_MILLIS}ms, exit")
        isAutoExit = true
        finish()
    }

    /**
     * The order matters: the renderers must exist before the views and the modes, and the selector
     * must be ready before setMainMode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.action
        // Example: a plain ACTION_IMAGE_CAPTURE start in this class gives false;
        // SecureCameraActivity, or the secure still-image action, gives true.
        isSecureCamera = this is SecureCameraActivity || action == MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (isSecureCamera) {
            // Lets the window show over the keyguard, and only for secure starts.
            setShowWhenLocked(true)
        }
        setContentView(R.layout.activity_camera)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        screenHeight = metrics.heightPixels
        previewWidth = resources.displayMetrics.widthPixels
        previewHeight = resources.displayMetrics.heightPixels

        AnalyticsHelper.setStartWayParamsAnalytics(isSecureCamera, action == MediaStore.ACTION_VIDEO_CAPTURE,
            action == MediaStore.ACTION_IMAGE_CAPTURE, false)
        AnalyticsHelper.onEventStartWay()

        // The modes copy the renderers and managers in their onCreate, so both halves finish first.
        val latch = CountDownLatch(2)
        // One half runs on a parallel worker while the other runs on this thread; await returns
        // only after both have counted down, and it blocks the main thread until then.
        ThreadManager.runOnParallelWorkerThread(InitRealtimeRendererTask(latch, this))
        InitManagersAndRenderersTask(latch, this)()
        latch.await()

        // Built after the latch because it needs the activity's renderers and managers to be in
        // place.
        thumbnailManager = MediaThumbnailManager(this)
        thumbnailManager.setSecure(isSecureCamera)
        thumbnailManager.setIsLock(isSecureCamera)
        cameraBrightness.setBrightnessCallback(thumbnailManager)
        // Built here but only enabled in onResume.
        deviceOrientationObserver = DeviceOrientationObserver(this, 90, OnDeviceOrientationListener())
        bluetoothControlReceiver = BluetoothControlReceiver(this)
        // The storage as the mount receiver reads it: the volumes (the thumbnail's buckets), then the
        // save folder on the chosen one, before the folder is checked.
        MediaManager.flushStorageState(this)
        MediaManager.flushCameraDir(PriorityStorageUtil.isPriorityStorage(this))
        // Queued on the serial worker after the two synchronous flush calls, so the check sees the
        // storage state they just set.
        ThreadManager.runOnSerialWorkerThread(CameraDirectoryCheck)

        // Hands the surface and its size to the renderer on every change, and null with 0 by 0
        // when the surface is destroyed.
        findViewById<SurfaceView>(R.id.camera_preview).holder.addCallback(PreviewSurfaceCallback())
        // The renderer starts from the default 4:3 area until setPreviewAspectRatioInfo replaces
        // it.
        previewRenderer?.setPreviewAreaParams(previewArea)
        previewShade = findViewById(R.id.preview_shade)
        faceView = findViewById(R.id.face_view)
        // Face area changes reach the mode only when it is a CameraMode; other modes ignore them.
        faceView?.masterFaceExistCallback = object : FaceView.MasterFaceExistCallback {
            override fun onFaceAreaChange(count: Int, ratio: Float) {
                (currentMode as? CameraMode<*, *, *>)?.onFaceAreaChange(count, ratio)
            }
        }
        focusView = findViewById(R.id.focus_view)
        zoomControlBar = findViewById(R.id.camera_zoom_control)
        zoomControlBar.setOnZoomChangeListener(object : ZoomControlBar.OnZoomChangedListener {
            override fun onZoomValueChanged(index: Float) {
                (currentMode as? CameraMode<*, *, *>)?.onZoomChanged(index)
            }

            override fun onSliderDown() {
            }

            override fun onSliderUp() {
            }
        })
        captureImageMoment = findViewById(R.id.capture_image_moment)
        captureImageSplashScreen = findViewById(R.id.capture_image_splash_screen)
        // Fed only from dispatchTouchEvent, and only while isGestureEnabled.
        gestureDetector = GestureDetector(this, PreviewGestureListener())

        // The when is checked in order: an image capture intent picks intentPhotoMode even with
        // tuning on, and tuning applies only to plain starts.
        val initialMode: BaseMode<*, *> = when {
            action == MediaStore.ACTION_IMAGE_CAPTURE -> intentPhotoMode
            action == MediaStore.ACTION_VIDEO_CAPTURE -> intentVideoMode
            DebugInfo.IS_TUNING_ENABLED -> tuningMode
            else -> photoMode
        }
        mainModeSelector = findViewById(R.id.camera_mode_selector)
        val modeItems = listOf(
            MainModeSelector.ModeItem(getString(R.string.main_mode_profession), professionMode.tag()),
            MainModeSelector.ModeItem(getString(R.string.main_mode_photo), photoMode.tag()),
            MainModeSelector.ModeItem(getString(R.string.main_mode_video), videoMode.tag())
        )
        // The photo item (modeItems[1]) is preselected; setMainMode then moves the selector to the
        // tag of the mode actually shown.
        mainModeSelector.init(modeItems, modeItems[1], OnMainModeChangeListener())

        // When something is missing, isPermissionRequested stays false until the permission result
        // arrives.
        if (REQUIRED_PERMISSIONS.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            isPermissionRequested = true
        } else {
            checkRequiredPermissions(REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
        // This must come after mainModeSelector is assigned, because the commit calls travelByTag
        // on it.
        setMainMode(initialMode)
    }

    /**
     * Each registration here is paired with an unregister in onPause, so receivers live only while
     * the screen is resumed.
     */
    override fun onResume() {
        super.onResume()
        resumeTime = SystemClock.elapsedRealtime()
        deviceOrientationObserver.enable()
        thumbnailManager.resume()
        cameraBrightness.onResume(this)
        batteryReceiver.registerReceiver(this, object : BatteryReceiver.BatteryChangeCallback {
            override fun onBatteryChange(batteryLevel: Int) {
                currentMode?.onBatteryChange(batteryLevel)
                AnalyticsHelper.setBatteryParamsAnalytics(batteryLevel)
            }
        })
        thermalReceiver.registerReceiver(this, object : ThermalReceiver.TemperatureChangeCallback {
            override fun onTemperatureChange(temperature: Int) {
                // true: the change comes from the thermal broadcast, so the views show the hint.
                currentMode?.onTemperatureChange(temperature, true)
            }
        })
        bluetoothControlReceiver.registerReceiver(OnBluetoothControlListener())
        flushThumbnailReceiver.registerReceiver(this, object : FlushThumbnailReceiver.ExternalStateCallback {
            override fun onStateChanged() {
                thumbnailManager.updateThumbnailAndPreview()
            }
        })
        // Starts the auto-exit countdown afresh on every resume.
        resetDelayExit()
    }

    override fun onPause() {
        super.onPause()
        deviceOrientationObserver.disable()
        thumbnailManager.pause()
        cameraBrightness.onPause(this)
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(thermalReceiver)
        bluetoothControlReceiver.unRegisterReceiver()
        unregisterReceiver(flushThumbnailReceiver)
        // No auto exit can fire while paused.
        removeDelayExit()
        dismissDialog()
        AnalyticsHelper.onEventCamUsetime(SystemClock.elapsedRealtime() - resumeTime)
        // The gallery and the settings keep the photos taken over the lock screen while they show.
        if (isSecureCamera && !CameraApplication.isKeepSecureList) {
            thumbnailManager.clearSecurePhoto()
        }
        // Reset on every pause, so a keep request covers only the pause that follows it.
        CameraApplication.isKeepSecureList = false
    }

    override fun onStop() {
        super.onStop()
        AnalyticsHelper.setStopWayParamsAnalytics(isAutoExit, isBackPressed)
        AnalyticsHelper.onEventStopWay()
        isAutoExit = false
        isBackPressed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close stage goes in before ReleaseGlStage, which waits behind the close barrier.
        closeCamera()
        // Queued after the close barrier, so the GL objects go once the camera has closed.
        CameraStageManager.enqueueing { enqueue(ReleaseGlStage(this@CameraActivity)) }
        thumbnailManager.release()
        LocationManager.unregisterLifecycle(lifecycle)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // The resume that follows the permission dialog lets the mode open the camera.
            isPermissionRequested = true
            // Loads the engine only if it is not loaded yet, the algorithm flag is on, and storage
            // reading has just been granted.
            if (!isBeautyReady && DebugInfo.IS_MEITU_ALGORITHM_ENABLED && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ThreadManager.runOnParallelWorkerThread { initRealtimeRenderer() }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent, or one without the extra, counts as false and clears nothing.
        if (requestCode == REQUEST_CODE_SETTING && data?.getBooleanExtra("needClear", false) == true) {
            thumbnailManager.clearSecurePhoto()
        }
    }

    /**
     * Every touch goes to the views; a gesture that does not start in a safe area also goes to the
     * current mode.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Example: a down inside any provided rect turns gestures off until the next down;
            // moves and ups of that touch skip the detector.
            isGestureEnabled = safeTouchAreas.none { it.get().contains(event.x, event.y) }
            if (!recordingState) {
                resetDelayExit()
            }
        }
        if (isGestureEnabled) {
            gestureDetector.onTouchEvent(event)
        }
        // Always called, so the views get every touch whether or not the mode saw it.
        return super.dispatchTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Tracking is needed for the framework to call onKeyLongPress for this key.
        event.startTracking()
        if (event.repeatCount == 0) {
            isKeyLongPressed = false
        }
        // The mode is asked first; the default handling runs when there is no mode or the mode
        // returns false.
        return currentMode?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        isKeyLongPressed = true
        return currentMode?.onKeyLongPress(keyCode, event) == true || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // After a long press, the release goes to onKeyLongPressStop instead of onKeyUp.
        val handled = if (isKeyLongPressed) {
            currentMode?.onKeyLongPressStop(keyCode, event)
        } else {
            currentMode?.onKeyUp(keyCode, event)
        }
        isKeyLongPressed = false
        return handled == true || super.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        // The mode can consume back, for example to leave a sub screen; only otherwise is the exit
        // recorded and the activity closed.
        if (currentMode?.onBackPressed() == true) {
            return
        }
        isBackPressed = true
        super.onBackPressed()
    }

    /**
     * Shows main mode [mode] in camera_mode_container. Unless [replace], it is added over the mode
     * shown now, which keeps running under it (the photo confirm screen of a capture for another
     * app). [animation] fades the modes.
     */
    fun setMainMode(mode: BaseMode<*, *>, replace: Boolean = true, animation: Boolean = false) {
        Logger.d(TAG, "setMainMode: ${mode.tag()}")
        // Both fields change at once on the calling thread, even when the commit itself is posted.
        lastMode = currentMode
        currentMode = mode
        // commitAllowingStateLoss lets a mode change go through after the state has been saved
        // instead of throwing.
        val commit = {
            val transaction = supportFragmentManager.beginTransaction()
            if (animation) {
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            if (replace) {
                transaction.replace(R.id.camera_mode_container, mode, mode.tag())
            } else {
                transaction.add(R.id.camera_mode_container, mode, mode.tag())
            }
            transaction.commitAllowingStateLoss()
            mainModeSelector.travelByTag(mode.tag())
        }
        // Fragment transactions run on the main thread, so calls from other threads are posted
        // there.
        if (ThreadManager.isMainThread) commit() else ThreadManager.runOnMainThread(commit)
    }

    fun openCamera(cameraId: String, cameraStateAware: CameraStateAware?) {
        // A new callback, with its own barriers, for each open.
        val callback = CameraStateCallback(this, cameraId)
        cameraStateCallback = callback
        // The stage and its callback go to CameraStageManager together, inside the manager's
        // enqueueing.
        CameraStageManager.enqueueing(OpenCameraAction(OpenCameraStage(this, cameraId, cameraStateAware, callback), callback))
    }

    fun closeCamera() {
        // The close callback opens the barrier of the callback that opened the camera; with no
        // camera open the stage opens it itself.
        val barrier = cameraStateCallback?.closeCameraBarrier ?: CameraStageManager.Barrier("CloseCameraBarrier")
        // Close stage and barrier are queued in one block, so anything queued later waits until
        // the camera has closed.
        CameraStageManager.enqueueing {
            enqueue(CloseCameraStage(this@CameraActivity, barrier))
            enqueue(barrier)
        }
    }

    /**
     * Asks for those of [permissions] not granted yet. Any thread.
     */
    fun checkRequiredPermissions(permissions: Array<String>, requestCode: Int) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When all are granted, no dialog is shown and no result comes back.
        if (missing.isNotEmpty()) {
            ThreadManager.runOnMainThread {
                ActivityCompat.requestPermissions(this, missing.toTypedArray(), requestCode)
            }
        }
    }

    /**
     * Loads the beauty, makeup and filter engine; the modes add their beauty renderers once it is
     * ready. Runs on a worker thread.
     */
    fun initRealtimeRenderer() {
        // If the native library fails to load, the call throws and isBeautyReady stays false.
        System.loadLibrary("mtmakeup")
        isBeautyReady = true
    }

    fun setPreviewAspectRatioInfo(aspectRatioInfo: AspectRatioInfo) {
        previewArea = aspectRatioInfo.previewArea
        previewRenderer?.setPreviewAreaParams(previewArea)
        // Captured in a local so the posted lambda uses this call's area, not one set by a later
        // call.
        val area = previewArea
        ThreadManager.runOnMainThread { (currentMode as? CameraMode<*, *, *>)?.onPreviewAreaChanged(area) }
    }

    /**
     * These four events all lead to the same blur transition.
     */
    fun onCameraModeChanged(aspectRatio: AspectRatio) {
        startPreviewTransition(aspectRatio)
    }

    fun onSwitchCamera(aspectRatio: AspectRatio) {
        startPreviewTransition(aspectRatio)
    }

    fun onReopenCamera(aspectRatio: AspectRatio) {
        startPreviewTransition(aspectRatio)
    }

    fun onAspectRatioChanged(aspectRatio: AspectRatio) {
        startPreviewTransition(aspectRatio)
    }

    /**
     * The preview blurs until the first frame of the new camera, mode or ratio arrives.
     */
    private fun startPreviewTransition(aspectRatio: AspectRatio) {
        // The blur runs on the renderer straight away; the view clearing is posted to the main
        // thread.
        previewRenderer?.startGaussianBlurTranslation(aspectRatio.value)
        ThreadManager.runOnMainThread {
            focusView.clear()
            faceView?.clear()
        }
    }

    fun onCaptureStart() {
        photoGuideHintView?.dismiss()
        if (!recordingState) {
            resetDelayExit()
        }
    }

    fun onTouchAFScanSuccess() {
        // Index 0 is the only sound played from this class.
        soundPlayer.play(0)
    }

    /**
     * While recording the main mode does not change.
     */
    fun setRecordingState(recording: Boolean) {
        recordingState = recording
    }

    fun resetDelayExit() {
        // Removing before posting keeps at most one exit pending; example: a touch at time t moves
        // the exit to t plus 180000 ms.
        ThreadManager.mainHandler.removeCallbacks(delayExit)
        ThreadManager.mainHandler.postDelayed(delayExit, DELAY_EXIT_MILLIS)
    }

    fun removeDelayExit() {
        ThreadManager.mainHandler.removeCallbacks(delayExit)
    }

    /**
     * The wide-camera tip waits while a photo guide is shown.
     */
    fun isShowWideTip(): Boolean = photoGuideHintView?.visibility != View.VISIBLE

    fun inflatePhotoGuideHintView(): PhotoGuideHintView? {
        // A ViewStub leaves the hierarchy once inflated, so the view is cached here and the stub
        // is looked up only once.
        if (photoGuideHintView == null) {
            photoGuideHintView = findViewById<ViewStub>(R.id.stub_photo_guide_hint)?.inflate() as PhotoGuideHintView?
        }
        return photoGuideHintView
    }

    /**
     * Shows the one camera dialog, replacing the one on screen.
     */
    fun showDialog(
        titleId: Int,
        messageId: Int?,
        message: String? = null,
        view: View? = null,
        positiveTextId: Int = 0,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeTextId: Int? = null,
        negativeListener: DialogInterface.OnClickListener? = null,
        checkBoxTextId: Int? = null,
        checkBoxListener: CompoundButton.OnCheckedChangeListener? = null,
        dismissListener: DialogInterface.OnDismissListener? = null,
        cancelable: Boolean = true
    ) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing) {
            return
        }
        dismissDialog()
        val builder = MAlertDialog.Builder(this)
        builder.setTitle(titleId)
        messageId?.let { builder.setMessage(it) }
        // When both are given, setMessage is called with the id first and then with the string.
        message?.let { builder.setMessage(it) }
        view?.let { builder.setView(it) }
        // A positive id of 0 means no positive button.
        if (positiveTextId != 0) {
            builder.setPositiveButton(positiveTextId, positiveListener)
        }
        negativeTextId?.let { builder.setNegativeButton(it, negativeListener) }
        checkBoxTextId?.let { builder.setCheckBox(it) }
        checkBoxListener?.let { builder.setCheckBoxListener(it) }
        dismissListener?.let { builder.setOnDismissListener(it) }
        builder.setCancelable(cancelable)
        dialog = builder.create()
        dialog?.show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
        // Cleared so the next showDialog or onPause dismisses nothing stale.
        dialog = null
    }

    private inner class PreviewSurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            previewRenderer?.setPreviewSurface(holder.surface, width, height)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // A null surface with 0 by 0 tells the renderer there is nothing to draw on.
            previewRenderer?.setPreviewSurface(null, 0, 0)
        }
    }

    private inner class OnDeviceOrientationListener : DeviceOrientationObserver.DeviceOrientationListener {
        override fun onDeviceOrientationChanged(orientation: Int) {
            // The new orientation goes to GL, the mode, then each shared view; the views animate
            // the turn (true).
            currentOrientation = orientation
            glRendererManager.setOrientation(orientation)
            currentMode?.onDeviceOrientationChanged(orientation)
            focusView.onDeviceOrientationChanged(orientation, true)
            faceView?.onDeviceOrientationChanged(orientation, true)
            zoomControlBar.onDeviceOrientationChanged(orientation, true)
            photoGuideHintView?.onDeviceOrientationChanged(orientation)
        }
    }

    private inner class PreviewGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Each forward returns the mode's answer, and false when there is no mode.
         */
        override fun onMajorFingerDown(downEvent: MotionEvent) = currentMode?.onDown(downEvent) == true

        override fun onMajorFingerUp(upEvent: MotionEvent) = currentMode?.onMajorFingerUp(upEvent) == true

        override fun onMinorFingerUp(upEvent: MotionEvent) = currentMode?.onMinorFingerUp(upEvent) == true

        override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent) = currentMode?.onTap(downEvent, upEvent) == true

        override fun onSingleTap(downEvent: MotionEvent, upEvent: MotionEvent) {
            currentMode?.onSingleTap(downEvent, upEvent)
        }

        override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float) =
            currentMode?.onScroll(downEvent, moveEvent, distanceX, distanceY) == true

        override fun onFling(downEvent: MotionEvent, upEvent: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val mode = currentMode ?: return false
            val dx = upEvent.x - downEvent.x
            val dy = upEvent.y - downEvent.y
            // Example: dx of -200 and dy of 50 gives right to left; when |dx| equals |dy|, the
            // vertical branch is taken.
            return if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) mode.onFlingFromLeftToRight(downEvent, upEvent, velocityX, velocityY)
                else mode.onFlingFromRightToLeft(downEvent, upEvent, velocityX, velocityY)
            } else {
                if (dy > 0) mode.onFlingFromTopToBottom(downEvent, upEvent, velocityX, velocityY)
                else mode.onFlingFromBottomToTop(downEvent, upEvent, velocityX, velocityY)
            }
        }

        override fun onPinchBegin(detector: GestureDetector, event: MotionEvent) =
            currentMode?.onPinchBegin(detector, event) == true

        override fun onPinch(detector: GestureDetector) = currentMode?.onPinch(detector) == true

        override fun onPinchEnd(detector: GestureDetector) {
            currentMode?.onPinchEnd(detector)
        }
    }

    private inner class OnMainModeChangeListener : MainModeSelector.OnMainModeChangeListener {
        /**
         * Holds the touches while the camera is starting or switching, or recording.
         */
        override fun onTouchEvent() = recordingState || (currentMode as? CameraMode<*, *, *>)?.isInFlight == true

        override fun onMainModePressed(modeItem: MainModeSelector.ModeItem) {
        }

        override fun onMainModeChanged(modeItem: MainModeSelector.ModeItem) {
            AnalyticsHelper.onEventSwitchShoot()
            // A tag that matches none of the three main modes is ignored.
            when (modeItem.tag) {
                professionMode.tag() -> setMainMode(professionMode)
                photoMode.tag() -> setMainMode(photoMode)
                videoMode.tag() -> setMainMode(videoMode)
            }
        }
    }

    private inner class OnBluetoothControlListener : BluetoothControlReceiver.BluetoothControlCallback {
        override fun onBleKeyDown() {
            currentMode?.onBleKeyDown()
        }

        override fun onBleKeyLongPress() {
            currentMode?.onBleKeyLongPress()
        }

        override fun onBleKeyUp() {
            currentMode?.onBleKeyUp()
        }

        override fun onBleKeyLongPressUp() {
            currentMode?.onBleKeyLongPressUp()
        }

        override fun onReceiveAction(action: String) {
        }
    }

    /**
     * The preview surface of the current mode's camera (GL thread of the mode's call).
     */
    inner class OnCameraSurfaceChangeListener : GLRendererManager.StateCallback {
        /**
         * Forwarded only to a CameraMode, which binds the new surface to its camera.
         */
        override fun onMajorCameraSurfaceChanged(cameraSurface: android.view.Surface, width: Int, height: Int) {
            (currentMode as? CameraMode<*, *, *>)?.onMajorPreviewSurfaceChanged(cameraSurface, width, height)
        }

        override fun onMinorCameraSurfaceChanged(cameraSurface: android.view.Surface, width: Int, height: Int) {
            (currentMode as? CameraMode<*, *, *>)?.onMinorPreviewSurfaceChanged(cameraSurface, width, height)
        }

        override fun onReleased() {
        }
    }

    /**
     * The first frame of a camera preview is on screen (main thread).
     */
    inner class PreviewStateCallback : PreviewRender.PreviewStateCallback {
        override fun onFirstFrameAvailable() {
            // Set before the mode is told, so the mode already sees isPreviewing as true.
            isPreviewing = true
            (currentMode as? CameraMode<*, *, *>)?.onFirstFrameAvailable()
        }
    }

    inner class OnFpsUpdateListener : FpsSampler.OnFpsUpdateListener {
        override fun onFpsUpdate(fps: Int) {
            (currentMode as? CameraMode<*, *, *>)?.onPreviewFpsUpdate(fps)
        }
    }

    /**
     * The camera device's state, for one open of [cameraId] (camera callback thread).
     */
    class CameraStateCallback(val activity: CameraActivity, val cameraId: String) : MCameraDevice.StateCallback {
        /**
         * One pair for each open, shared with the close path through activity.cameraStateCallback.
         */
        val openCameraBarrier = CameraStageManager.Barrier("OpenCameraBarrier")
        val closeCameraBarrier = CameraStageManager.Barrier("CloseCameraBarrier")

        /**
         * The app holding the camera when it is in use; the device does not report it.
         */
        val cameraOccupiedAppName: String? = null

        override fun onOpened(device: MCameraDevice) {
            Logger.d(TAG, "onOpened: cameraId = ${device.id}")
            // The activity fields are written here, on the callback thread, before the mode's work
            // is posted to the main and mode threads.
            activity.cameraDevice = device
            activity.isCameraOpened = true
            activity.isOpeningCamera = false
            activity.numOfOpenCameraFailed = 0
            activity.previewRenderer?.isCameraPreview = true
            AnalyticsHelper.setCameraStatusAnalytics(device.cameraInfo)
            ThreadManager.runOnMainThread(CameraStateCallbackOnOpenedZoomLambda(this, device))
            ThreadManager.runOnModeThread(CameraStateCallbackOnOpenedLambda(this, device))
        }

        override fun onDisconnected(device: MCameraDevice) {
            Logger.w(TAG, "onDisconnected: cameraId = ${device.id}")
            // The identity check keeps a newer device from being cleared by the callback of an
            // older one.
            if (activity.cameraDevice === device) {
                activity.cameraDevice = null
            }
            device.close()
            ThreadManager.runOnModeThread(CameraStateCallbackOnDisconnectedLambda(this))
        }

        override fun onError(device: MCameraDevice, error: Int) {
            Logger.e(TAG, "onError: cameraId = ${device.id}, error = $error")
            // A new open waits for this device to close.
            if (activity.cameraDevice === device) {
                activity.cameraDevice = null
            }
            device.close()
            // Errors are handled on the main thread, while disconnects and closes go to the mode
            // thread.
            ThreadManager.runOnMainThread(CameraStateCallbackOnErrorLambda(this, error))
        }

        override fun onClosed(device: MCameraDevice) {
            Logger.d(TAG, "onClosed: cameraId = ${device.id}")
            // These flags fall even when the close followed an error or a disconnect.
            activity.isCameraOpened = false
            activity.isPreviewing = false
            activity.previewRenderer?.isCameraPreview = false
            ThreadManager.runOnModeThread(CameraStateCallbackOnClosedLambda(this))
        }
    }

    class OpenCameraStage(
        val activity: CameraActivity,
        val cameraId: String,
        val cameraStateAware: CameraStateAware?,
        val cameraStateCallback: CameraStateCallback
    ) : CameraStageManager.CameraStage() {
        override fun onExecute() {
            // onExecute only posts; the open itself runs on the mode thread.
            ThreadManager.runOnModeThread(OpenCameraStageOnExecuteLambda(this))
        }

        /**
         * Used in the stage manager's logs.
         */
        override fun toString() = "OpenCameraStage($cameraId)"
    }

    class CloseCameraStage(
        val activity: CameraActivity,
        val closeCameraBarrier: CameraStageManager.Barrier
    ) : CameraStageManager.CameraStage() {
        override fun onExecute() {
            ThreadManager.runOnModeThread(CloseCameraStageOnExecuteLambda(this))
        }

        override fun toString() = "CloseCameraStage"
    }

    class ReleaseGlStage(val activity: CameraActivity) : CameraStageManager.CameraStage() {
        override fun onExecute() {
            // Unlike the open and close stages, this one runs on the thread that executes the
            // stage.
            ReleaseGlStageOnExecuteLambda(this)()
        }

        override fun toString() = "ReleaseGlStage"
    }
}
