/*
 * Base class for one camera usage mode, which may host a child mode and passes most events down
 * that chain. The device callback onCameraOpened(MCameraDevice) builds the mode's own wrapper
 * through onCreateCamera, stores it in camera and notifies the view on the main thread;
 * beforeCloseCamera and afterCloseCamera tear it down again. A mode without a child enables the
 * gyroscope observer on the serial worker thread and stays in the starting state until the first
 * frame. Touches, pinches and gyroscope motion become focus, exposure and zoom calls on the
 * wrapper, while capture, AF-scan and session callbacks are passed on to the view. The
 * isCameraStarting, isSwitchingCamera and isCommitReplacing flags are combined in isInFlight, and
 * setChildMode is refused while any of them is set.
 */
package com.elletia.camera.mode

import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Trace
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import androidx.lifecycle.Lifecycle
import com.elletia.af.AFScanStateCallback
import com.elletia.camera.CameraApplication
import com.elletia.camera.CameraStateAware
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.intent.photo.IntentPhotoCamera
import com.elletia.camera.mode.intent.video.IntentVideoMode
import com.elletia.camera.mode.photo.party.PartyMode
import com.elletia.camera.mode.profession.panorama.PanoramaMode
import com.elletia.camera.mode.profession.slowmotion.SlowMotionMode
import com.elletia.camera.mode.video.VideoMode
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.util.AppProfile
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.ThumbnailManager
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.PreviewRender
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ContinuousImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import kotlin.math.abs

/**
 * 单个相机使用模式的基类：包含相机启动/关闭、拍照等一些必备能力的封装
 *
 */
abstract class CameraMode<Mode : CameraMode<Mode, View, Camera>, View : CameraView<Mode, View, Camera>, Camera : CameraBase> @JvmOverloads constructor(needsChildCameraMode: Boolean = false) : BaseMode<Mode, View>(needsChildCameraMode), DeviceSensorObserver.DeviceSensorListener, ConvergedImageCaptureCommand.OnConvergedImageCaptureListener, ContinuousImageCaptureCommand.OnContinuousImageCaptureListener, AFScanStateCallback, PreviewRender.PreviewStateCallback, CameraStateAware {

    // 相机设备内部包装类
    var camera: Camera? = null
        private set

    // 相机所处的方向管理
    var curOrientation: Int = 0

    // 渲染管理
    lateinit var glRendererManager: GLRendererManager

    // 算法管理类
    lateinit var detectorManager: DetectorManager

    // 缩略图管理
    lateinit var thumbnailManager: ThumbnailManager

    // 人脸信息
    protected var faceData = ArrayList<FaceData>()

    // 是否被其他模式所取代
    open var isBeingReplaced: Boolean = false

    // 是否处于模式替换流程
    private var isCommitReplacing: Boolean = false

    // 触控对焦处理方式
    private var touchFocusAction = TOUCH_FACE

    // 切换相机控制
    private var isSwitchingCamera: Boolean = false

    // 相机是否正在启动（首帧到达前）
    private var isCameraStarting = false

    // 陀螺仪数据
    protected val gyroscopes = floatArrayOf(0.0f, 0.0f, 0.0f)
    // 耗时测量记录（模式启动）
    private var startupModeProfile: AppProfile? = null
    // 上次触控是否落在人脸区域
    private var lastIsTouchFace: Boolean = false

    /**
     * onCameraOpened(Camera) sets this from the lens that actually opened, and flashModeProvider
     * reads it on every call to pick the per-lens flash preference.
     */
    open val cameraFacing: ObservableProvider<CameraFacing> = ObservableProvider(CameraFacingProvider())

    open val aspectRatio: ObservableProvider<AspectRatio> = ObservableProvider(object : SettableProvider<AspectRatio> {
        override fun set(value: AspectRatio) {
            // Exposure compensation goes back to 0 on the current camera before the new ratio is
            // stored; with no camera open the reset does nothing.
            onAEExposureChanged(0)
            CameraPreferences.aspectRatio.set(value)
        }

        override fun get(): AspectRatio {
            return CameraPreferences.aspectRatio.get()
        }
    })

    /**
     * Flash mode is stored once per lens. The facing at call time picks flashModeOfFront or
     * flashModeOfBack, so after cameraFacing changes, get returns the other lens's stored mode.
     */
    open val flashModeProvider: ObservableProvider<FlashMode> = ObservableProvider(object : SettableProvider<FlashMode> {
        override fun set(value: FlashMode) {
            when (cameraFacing.get()) {
                CameraFacing.FRONT -> CameraPreferences.flashModeOfFront.set(value)
                CameraFacing.BACK -> CameraPreferences.flashModeOfBack.set(value)
            }
        }

        override fun get(): FlashMode {
            return when (cameraFacing.get()) {
                CameraFacing.FRONT -> CameraPreferences.flashModeOfFront.get()
                CameraFacing.BACK -> CameraPreferences.flashModeOfBack.get()
            }
        }
    })

    /**
     * Read-only: the value comes only from the stored preference and this mode has no setter for
     * it.
     */
    open val isFrontMirrorEnabled: Provider<Boolean> = FrontMirrorEnabledProvider()

    // 拍照声音：Intent拍照时始终开启
    val isTakePictureSoundEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return CameraPreferences.isTakePictureSoundEnabled.get() || camera is IntentPhotoCamera
        }
    }

    /**
     * Created on first access, normally from the worker task posted by onStart. sensorInfoList is
     * read only at that moment, so an override of it must be usable by then; events are delivered
     * on ThreadManager.sensorHandler.
     */
    protected val deviceSensorObserver: DeviceSensorObserver by lazy {
        DeviceSensorObserver(CameraApplication.context, this, sensorInfoList, ThreadManager.sensorHandler)
    }

    /**
     * 存在子模式时，获取子模式对应的相机模式
     */
    val childCameraMode: CameraMode<*, *, *>?
        get() = if (childMode != null) childMode as CameraMode<*, *, *> else null

    /**
     * 相机设备打开后回调
     */
    override fun onCameraOpened(cameraDevice: MCameraDevice) {
        // Device callbacks are expected only on a mode that has no child.
        assert(childCameraMode == null)
        // 避免同一相机id下非必要的相机初始化
        if (camera?.cameraId != cameraDevice.id) {
            Logger.d(tag(), "onCameraOpened() called with different camera id: ${cameraDevice.id}")
            // The wrapper is built and configured inside the ConfigCamera profile and trace
            // section. The nested finally blocks end the trace section and stop the profile even
            // when onCreateCamera throws, which its default implementation does.
            val profile = AppProfile("ConfigCamera")
            try {
                profile.start()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("ConfigCamera")
                    }
                    onCameraOpened(onCreateCamera(cameraDevice))
                } finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            } finally {
                profile.stop()
            }
        } else {
            // Same id as the wrapper already held, so the existing camera is kept and no new
            // wrapper is created.
            Logger.w(tag(), "onCameraOpened() called with the same camera id: ${cameraDevice.id}")
        }
    }

    /**
     * The outer trace section covers super.onStart() and the posting of the sensor task; the task
     * itself runs later on the serial worker thread under its own section.
     */
    override fun onStart() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("CameraMode.onStart()")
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
            // Only a mode without a child listens to device sensors, so a parent and its child do
            // not both receive the same events.
            if (!hasChildMode) {
                ThreadManager.runOnSerialWorkerThread {
                    try {
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Enable device sensor observer")
                        }
                        deviceSensorObserver.enable()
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
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This profile runs from creation until onFirstFrameAvailable stops it.
        startupModeProfile = AppProfile("StartupMode[${tag()}]")
        startupModeProfile?.start()
        // These managers come from the hosting activity; cameraActivity must already be set here,
        // or the !! throws.
        glRendererManager = cameraActivity!!.glRendererManager
        detectorManager = cameraActivity!!.detectorManager
        thumbnailManager = cameraActivity!!.thumbnailManager
        curOrientation = cameraActivity!!.currentOrientation
        // setChildMode raises this flag on an incoming child, and isInFlight reports it until it
        // is reset here.
        isCommitReplacing = false
        // Only a mode without a child enters the starting state, which keeps isInFlight true until
        // the first frame. The activity is also told about the mode change, together with the
        // stored aspect ratio.
        if (!hasChildMode) {
            isCameraStarting = true
            cameraActivity!!.onCameraModeChanged(aspectRatio.get())
        }
    }

    /**
     * 相机或子模式是否处于启动、切换或替换流程中
     */
    open val isInFlight: Boolean
        get() = camera?.isInFlight() == true
                || isCommitReplacing
                || isCameraStarting
                || childCameraMode?.isCameraStarting == true
                || isSwitchingCamera
                || childCameraMode?.isSwitchingCamera == true
                || childCameraMode?.isInFlight == true

    override fun onStop() {
        super.onStop()
        if (!hasChildMode) {
            // Posted to the same serial worker thread as the enable in onStart, so the two calls
            // run in the order they were made.
            ThreadManager.runOnSerialWorkerThread { deviceSensorObserver.disable() }
            cameraActivity!!.zoomControlBar.clear()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // 手动断开当前模式和子模式的联系
        childMode = null
        flashModeProvider.clearListeners() // 离开时清空监听
    }

    /**
     * 相机处于流程中时不允许切换子模式
     *
     * @param modeId    mode id
     * @param childMode child mode instance
     */
    override fun setChildMode(modeId: Int, childMode: BaseMode<*, *>) {
        // Refused while this mode or any mode below it is starting, switching lenses or being
        // replaced. Choosing the same instance again is also refused; both cases only log.
        if (isInFlight) {
            Logger.d("CameraMode", "set Child Mode failed.")
            return
        }
        if (childMode == this.childMode) {
            Logger.d("CameraMode", "selected mode is Resuming")
            return
        }
        Logger.d("CameraMode", "set Child Mode $childMode")
        // 替换新的模式前，标记旧子模式被取代、新子模式处于替换流程
        if (childMode is CameraMode<*, *, *>) {
            // The current child, if any, is marked as replaced, and the incoming one is marked as
            // replacing. Through the parent's isInFlight, the new child's flag blocks further
            // child changes until its onCreate clears it.
            val data = childCameraMode
            if (data != null) data.isBeingReplaced = true
            (childMode as? CameraMode<*, *, *>)?.isCommitReplacing = true
        }

        super.setChildMode(modeId, childMode)
        // 视频模式埋点
        AnalyticsHelper.setVideoModeParamsAnalytics(childMode)
    }

    /**
     * 通过 CameraActivity 打开指定相机
     *
     * @param cameraId camera id
     */
    fun openCamera(cameraId: String) {
        Logger.d(tag(), "openCamera() called with: cameraId = $cameraId")
        cameraActivity!!.openCamera(cameraId, this)
    }

    /**
     * 相机打开后预览准备前的配置
     *
     * @param camera camera instance
     */
    open fun onCameraOpened(camera: Camera) {
        Logger.d(tag(), "onCameraOpened() called with: cameraId = ${camera.cameraId}")
        val characteristics = camera.cameraInfo.cameraCharacteristics
        // Facing is taken from the lens characteristics rather than from the stored preference. It
        // is written back into cameraFacing, so the preference and the per-lens flash mode follow
        // the lens that actually opened.
        val facing = if (characteristics.isFacingFront()) CameraFacing.FRONT else CameraFacing.BACK
        glRendererManager.setFrontCamera(characteristics.isFacingFront())
        cameraActivity!!.previewRenderer?.setPreviewMirror(false)
        // 根据相机特性更新前后置信息
        cameraFacing.set(facing)
        // Assigned before the view callback is posted, so the view can already reach the new
        // wrapper through camera when that callback runs.
        this.camera = camera
        ThreadManager.runOnMainThread { view!!.onCameraOpened(camera.cameraId) }
        // 埋点默认值
        AnalyticsHelper.setFocusWay("CAF")
        AnalyticsHelper.setFrOn("关")
    }

    /**
     * 相机流程配置前（CaptureSession配置前）
     */
    open fun beforeStartSession() {
        // Each session hook only posts the matching view call to the main thread, so the view may
        // see it after this method has returned.
        ThreadManager.runOnMainThread { view!!.beforeStartSession() }
    }

    /**
     * 相机流程配置后（CaptureSession配置后）
     */
    open fun afterStartSession() {
        ThreadManager.runOnMainThread { view!!.afterStartSession() }
    }

    /**
     * 相机流程结束前（CaptureSession关闭前）
     */
    open fun beforeStopSession() {
        ThreadManager.runOnMainThread { view!!.beforeStopSession() }
    }

    /**
     * 相机流程关闭后（CaptureSession关闭后）
     */
    open fun afterStopSession() {
        ThreadManager.runOnMainThread { view!!.afterStopSession() }
    }

    /**
     * 相机关闭前回调
     */
    override fun beforeCloseCamera() {
        assert(childCameraMode == null)
        Logger.d(tag(), "beforeCloseCamera() called")
        ThreadManager.runOnMainThread { view!!.beforeCloseCamera() }
        // The view callback is posted, but the wrapper's own hook runs at once on the calling
        // thread.
        camera?.beforeCloseCamera()
    }

    /**
     * 相机关闭后回调，释放相机对象
     */
    override fun afterCloseCamera() {
        assert(childCameraMode == null)
        Logger.d(tag(), "afterCloseCamera() called")
        ThreadManager.runOnMainThread { view!!.afterCloseCamera() }
        camera?.afterCloseCamera()
        // With camera cleared, later touch, zoom and exposure calls do nothing. The next
        // onCameraOpened(MCameraDevice) then builds a fresh wrapper, even for the same id.
        camera = null
    }

    /**
     * 创建具体的相机对象，子类必须实现
     *
     * @param cameraDevice Camera device object used to create Camera Wrapper
     */
    open fun onCreateCamera(cameraDevice: MCameraDevice): Camera {
        // A mode that omits the override fails inside onCameraOpened(MCameraDevice), after that
        // method's finally blocks close its profile and trace section.
        throw NotImplementedError("You must implement onCreateCamera() to create a specified camera instance.")
    }

    /**
     * 相机error处理
     */
    override fun onCameraError() {
        Logger.e(tag(), "onCameraError() called")
        // The error is only logged and passed down to the child; a mode without a child does
        // nothing more unless a subclass overrides this.
        val data = childCameraMode
        data?.onCameraError()
    }

    /**
     * 获取到合适的宽高比尺寸后，通过此处进行调整
     *
     * @param aspectRatioInfo 所需要的宽高比尺寸及其对应基本宽高比
     */
    open fun setPreviewAspectRatioInfo(aspectRatioInfo: AspectRatioInfo) {
        cameraActivity!!.setPreviewAspectRatioInfo(aspectRatioInfo)
    }

    /**
     * 设置主预览surface尺寸大小
     *
     */
    open fun setPreviewSurfaceSize(previewSize: Size, surfaceSize: Size = previewSize, size: Size? = null) {
        // surfaceSize defaults to previewSize when callers pass one size.
        glRendererManager.setMajorCameraSurfaceSize(previewSize, surfaceSize)
    }

    open fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        // The base implementation only forwards the call, so the chain stops at the first mode
        // without a child.
        childCameraMode?.onMajorPreviewSurfaceChanged(surface, width, height)
    }

    /**
     * 副预览surface变化回调
     */
    open fun onMinorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        childCameraMode?.onMinorPreviewSurfaceChanged(surface, width, height)
    }

    /**
     * 预览坐标系变化时回调
     *
     * @param previewArea previewArea
     */
    open fun onPreviewAreaChanged(previewArea: Rect) {
        // The view is updated only once the lifecycle has reached STARTED, but the child is told
        // in every state, so it always holds the latest area.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            view!!.onPreviewAreaChanged(previewArea)
        }
        childCameraMode?.onPreviewAreaChanged(previewArea)
    }

    /**
     * 人脸区域变化回调
     *
     * @param faceCount 人脸个数
     * @param areaDiff  区域变大变小比例
     */
    open fun onFaceAreaChange(faceCount: Int, areaDiff: Float) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            view!!.onFaceAreaChange(faceCount, areaDiff)
        }
        // Same rule as onPreviewAreaChanged: the view is updated only when started, and the child
        // is updated always.
        childCameraMode?.onFaceAreaChange(faceCount, areaDiff)
    }

    /**
     * 设备传感器数据变化
     *
     *  @param event  device sensor event
     */
    override fun onDeviceSensorChanged(event: SensorEvent?) {
        // Runs on ThreadManager.sensorHandler. view is dereferenced with !!, and every event
        // reaches the view and the camera before the gyroscope check.
        view!!.onDeviceSensorChanged(event)
        camera?.onDeviceSensorChanged(event)
        cancelAutoFocus(event)
    }

    /**
     * 拍照方法回调
     */
    override fun onConvergedImageCaptureStart() {
        // The activity is told that a capture has started before the view is; continuous capture
        // does the same in onContinuousImageCaptureStart.
        cameraActivity!!.onCaptureStart()
        view!!.onConvergedImageCaptureStart()
    }

    override fun onConvergedImageCapturePrepared() {
        view!!.onConvergedImageCapturePrepared()
    }

    override fun onConvergedImageCaptureExposure(force: Boolean) {
        view!!.onConvergedImageCaptureExposure(force)
    }

    override fun onConvergedImageCaptureShutter() {
        view!!.onConvergedImageCaptureShutter()
    }

    override fun onScreenImageCaptureCompleted() {
        // The qualified super call selects the default implementation from the converged-capture
        // listener.
        super<ConvergedImageCaptureCommand.OnConvergedImageCaptureListener>.onScreenImageCaptureCompleted()
    }

    override fun onConvergedImageCaptureCompleted(captureResult: MCaptureResult?, cause: MCaptureFailure?) {
        view!!.onConvergedImageCaptureCompleted(captureResult, cause)
    }

    /**
     * 连拍回调
     */
    override fun onContinuousImageCaptureStart() {
        cameraActivity!!.onCaptureStart()
        view!!.onContinuousImageCaptureStart()
    }

    override fun onContinuousImageCapturePrepared() {
        view!!.onContinuousImageCapturePrepared()
    }

    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        view!!.onContinuousImageCaptureProgressChanged(progress)
    }

    override fun onContinuousImageCaptureCompleted(reason: Int) {
        // The shoot event is counted whenever a burst completes, whatever the reason code.
        AnalyticsHelper.onEventShoot()

        view!!.onContinuousImageCaptureCompleted(reason)
    }

    /**
     * TOUCH-FOCUS处理逻辑
     *
     * @param upEvent     触控位置信息
     * @param previewArea 预览区域信息
     */
    open fun autoFocus(upEvent: MotionEvent, previewArea: Rect) {
        // Runs under this mode's lock and copies faceData first, so the loop below works on a
        // fixed snapshot of the faces.
        synchronized(this) {
            val faceResults = faceData.toTypedArray()

            val rawX = upEvent.x.toInt()
            val rawY = upEvent.y.toInt()
            // The focus indicator is placed at the touch even when no camera is open; only the
            // metering below needs camera.
            cameraActivity!!.focusView!!.setFocus(rawX, rawY)
            if (camera == null) return
            val characteristics = camera!!.cameraInfo.cameraCharacteristics
            val facing: CameraFacing
            facing = if (characteristics.isFacingFront()) CameraFacing.FRONT else CameraFacing.BACK

            Logger.d("CameraMode", "cameraFacing $facing")

            // These stay 0 unless a face is hit, and they are used only in the TOUCH_FACE branch.
            var touchX = 0f
            var touchY = 0f
            // 前置相机且非视频/慢动作/全景模式时，根据触控点是否落在人脸区域决定处理方式
            if (facing == CameraFacing.FRONT && childMode !is VideoMode && childMode !is IntentVideoMode && childCameraMode !is SlowMotionMode && childCameraMode !is PanoramaMode) {
                // The action starts as FRONT_AE and becomes TOUCH_FACE when the touch lands in any
                // face. Later faces never revert it, and touchX and touchY keep the centre of the
                // last face hit. With no faces, the loop does nothing and the action stays
                // FRONT_AE.
                touchFocusAction = FRONT_AE
                for (i in faceResults.indices) {
                    val faceResult = faceResults[i]

                    // 触控区域与人脸区域匹配
                    val tmpRect = Rect()
                    // viewBounds are fractions of the preview, scaled here into the pixel area.
                    // Example: an area with left 0, top 200 and size 1080 by 1440, with bounds
                    // 0.25 to 0.75 across and 0.3 to 0.6 down, gives left 270, right 810, top 632
                    // and bottom 1064, so the face centre is (540, 848).
                    tmpRect.left = (previewArea.left + faceResult.viewBounds.left * previewArea.width().toFloat()).toInt()
                    tmpRect.right = (previewArea.left + faceResult.viewBounds.right * previewArea.width().toFloat()).toInt()
                    tmpRect.top = (previewArea.top + faceResult.viewBounds.top * previewArea.height().toFloat()).toInt()
                    tmpRect.bottom = (previewArea.top + faceResult.viewBounds.bottom * previewArea.height().toFloat()).toInt()
                    MCameraUtils.correctRect(tmpRect)
                    // The boolean result decides whether this face counts as touched.
                    lastIsTouchFace = MCameraUtils.adjustTouchPosition(upEvent, tmpRect)

                    if (lastIsTouchFace) {
                        touchX = (tmpRect.left + tmpRect.right) / 2f
                        touchY = (tmpRect.top + tmpRect.bottom) / 2f
                        touchFocusAction = TOUCH_FACE
                    } else if (i == faceResults.size - 1 && touchFocusAction != TOUCH_FACE) {
                        touchFocusAction = FRONT_AE
                    }
                }
            } else if (childMode is IntentVideoMode && facing == CameraFacing.FRONT || parentMode is PartyMode && facing == CameraFacing.BACK) {
                touchFocusAction = FRONT_AE
            } else if (facing == CameraFacing.BACK) {
                // Other back-lens touches set both focus and exposure at the touch point. When no
                // branch matches, for example the front lens with a VideoMode child,
                // touchFocusAction keeps the value from the previous touch.
                touchFocusAction = TOUCH_FOCUS_SIMPLE
            }

            // FRONT_AE meters exposure at the raw touch point only, between the view's AE scan
            // start and completion calls.
            if (touchFocusAction == FRONT_AE) {
                view!!.onTouchAEScanStart()
                camera?.aeFocus(upEvent.x, upEvent.y, previewArea)
                view!!.onTouchAEScanCompleted()
                Logger.d("CameraMode", "autoFocus TOUCH_FOCUS_SIMPLE")
            } else if (faceData.size == 0 || touchFocusAction == TOUCH_FOCUS_SIMPLE) {
                // Reached when the live face list is empty (not the snapshot) or the action is
                // simple; both focus and exposure are set at the touch point.
                camera?.autoFocus(upEvent.x, upEvent.y, previewArea)
                camera?.aeFocus(upEvent.x, upEvent.y, previewArea)
                Logger.d("CameraMode", "autoFocus TOUCH_BACK_CAMERA")
            } else if (touchFocusAction == TOUCH_FACE) {
                // TOUCH_FACE meters exposure at the centre of the touched face rather than at the
                // exact touch point.
                view!!.onTouchAEScanStart()
                camera?.aeFocus(touchX, touchY, previewArea)
                view!!.onTouchAEScanCompleted()
                Logger.d("CameraMode", "autoFocus TOUCH_FACE")
            }
        }
    }

    /**
     * cancelled af and ae
     *
     * @param sensorEvent event
     */
    open fun cancelAutoFocus(sensorEvent: SensorEvent?) {
        // Null events, or events without a sensor, are ignored.
        if (sensorEvent == null) return
        val sensor = sensorEvent.sensor ?: return

        if (sensor.type == Sensor.TYPE_GYROSCOPE) {
            val values = sensorEvent.values
            if (values != null && MCameraUtils.isGYChangedEnough(gyroscopes, values)) {
                // The focus and exposure lock is cancelled only while preview runs and the focus
                // view allows both AE control and unlocking.
                if (isAEControlEnable && isUnlockEnable) {
                    camera?.cancelAutoFocus()
                }
            }
            // The baseline is replaced on every gyroscope event, so movement is always judged
            // against the previous sample rather than against the reading at touch time.
            for (i in 0..2) {
                gyroscopes[i] = values[i]
            }
        }
    }

    /**
     * 记录当前设备所处的方向
     *
     * @param orientation 设备方向
     */
    override fun onDeviceOrientationChanged(orientation: Int) {
        // Cancels focus on the child's camera, not on this mode's own, then records the
        // orientation and passes it down the chain.
        if (isAEControlEnable) {
            childCameraMode?.camera?.cancelAutoFocus()
        }
        curOrientation = orientation
        childCameraMode?.onDeviceOrientationChanged(orientation)
    }

    /**
     * 模式类型，优先返回子模式的类型
     *
     * @return 默认为"1"
     */
    override fun getType(): String = childCameraMode?.getType() ?: "1"

    /**
     * 是否允许AE控制
     */
    open val isAEControlEnable: Boolean
        get() = cameraActivity!!.isPreviewing && cameraActivity!!.focusView!!.isAEControlEnable

    /**
     * 是否允许解锁AE
     */
    open val isUnlockEnable: Boolean
        get() = cameraActivity!!.isPreviewing && cameraActivity!!.focusView!!.isUnlockEnable()

    /**
     * EV调值设置
     */
    open fun onAEExposureChanged(exposureValue: Int) {
        // Does nothing while no camera is open; aspectRatio.set calls this with 0.
        camera?.let { it.setAEExposureValue(exposureValue) }
    }


    /**
     * 触控AF扫描开启
     *
     * @param isFrontFaceCapture 是否为前置相机
     */
    override fun onTouchAFScanStart(isFrontFaceCapture: Boolean) {
        view!!.onTouchAFScanStart(isFrontFaceCapture)
    }

    /**
     * 触控AF扫描实时回调
     *
     * @param afResult 对焦扫描实时数据
     */
    override fun onTouchAFScanning(afResult: MCaptureResult) {
        view!!.onTouchAFScanning(afResult)
    }

    /**
     * 触控AF扫描完成
     *
     * @param focusDefined     扫描是否成功
     * @param result           触控对焦扫描结果
     * @param isSplendidOrNone 扫描附加状态
     */
    override fun onTouchAFScanCompleted(focusDefined: Boolean, result: MCaptureResult?, isSplendidOrNone: Boolean) {
        view!!.onTouchAFScanCompleted(focusDefined, result, isSplendidOrNone)
    }

    /**
     * 触控AF扫描被打断
     */
    override fun onTouchAFScanCancel() {
        view!!.onTouchAFScanCancel()
    }

    /**
     * 拍照AF扫描开启
     */
    override fun onConvergedImageCaptureAFScanStart() {
        view!!.onConvergedImageCaptureAFScanStart()
    }

    /**
     * 拍照AF扫描完成
     *
     * @param result AF扫描对应的结果
     */
    override fun onConvergedImageCaptureAFScanCompleted(result: MCaptureResult?) {
        view!!.onConvergedImageCaptureAFScanCompleted(result)
    }

    /**
     * 拍照被打断
     */
    override fun onConvergedImageCaptureAFScanCancel() {
        view!!.onConvergedImageCaptureAFScanCancel()
    }

    /**
     * 拍照全屏展示需求
     *
     * @param isFixExposureTime 是否为固定曝光时长
     */
    override fun onConvergedImageCaptureScreenFlashShow(isFixExposureTime: Boolean) {
        view!!.onConvergedImageCaptureScreenFlashShow(isFixExposureTime)
    }

    /**
     * 拍照全屏展示亮度提升
     */
    override fun onConvergedImageCaptureScreenFlashBrighten() {
        view!!.onConvergedImageCaptureScreenFlashBrighten()
    }

    /**
     * 拍照全屏展示，实际拍照已完成等待消隐
     */
    override fun onConvergedImageCaptureScreenFlashHide() {
        view!!.onConvergedImageCaptureScreenFlashHide()
    }

    /**
     * Zoom处理逻辑
     */
    open fun onZoomStart() {
        cameraActivity!!.zoomControlBar!!.onZoomStart()
    }

    open fun onZoomChanged(detector: GestureDetector?) {
        // Pinch steps whose span changed by 0.75 px or less are ignored; for example, a span going
        // from 500 to 500.5 leaves zoom unchanged. Larger steps scale the bar's current ratio by
        // scaleFactor through getZoomRatio, which also receives the lens characteristics. detector
        // must be non-null.
        if (abs(detector!!.currentSpan - detector.previousSpan) > 0.75f) {
            val currentCamera = camera ?: return
            val currentZoomProgress = cameraActivity!!.zoomControlBar!!.currentRatio
            val scaleFactor = detector.scaleFactor
            val zoomProgress = MCameraUtils.getZoomRatio(currentZoomProgress, scaleFactor, 1.0f, currentCamera.cameraInfo.cameraCharacteristics)
            // 获取变焦值并设置到底层
            camera?.setZoom(zoomProgress)
            // The bar gets the same value that was sent to the camera, so its currentRatio is the
            // base for the next pinch step.
            cameraActivity!!.zoomControlBar!!.setRatio(zoomProgress)
        }
    }

    open fun onZoomEnd() {
        cameraActivity!!.zoomControlBar!!.onZoomEnd()
    }

    /**
     * 设置变焦倍率，存在子模式时交由子模式处理
     */
    open fun onZoomChanged(zoomRatio: Float) {
        // With a child, the child decides. Otherwise this mode's own camera is zoomed, and nothing
        // happens when camera is null.
        if (childCameraMode != null) {
            childCameraMode?.onZoomChanged(zoomRatio)
        } else {
            camera?.setZoom(zoomRatio)
        }
    }

    /**
     * 首帧数据回调
     */
    override fun onFirstFrameAvailable() {
        // The first frame ends both the lens switch and the start, clearing those two terms of
        // isInFlight; the child gets the same call afterwards.
        isSwitchingCamera = false
        view!!.onFirstFrameAvailable()
        camera?.onFirstFrameAvailable()
        // 相机启动完成
        isCameraStarting = false
        childCameraMode?.onFirstFrameAvailable()
        // 首帧到达后结束模式启动耗时统计
        startupModeProfile?.stop()
        startupModeProfile = null
    }

    open fun switchCamera() {
        // Only raises the flag. It stays set, and setChildMode stays refused, until
        // onFirstFrameAvailable clears it.
        isSwitchingCamera = true
    }

    open fun onPreviewFpsUpdate(fps: Int) {
        childCameraMode?.onPreviewFpsUpdate(fps)
    }

    /**
     * 开始预览
     */
    fun onStartPreview() {
        camera?.onStartPreview()
    }


    // 相机所使用的传感器集合
    protected open val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() {
            // Only the gyroscope is requested here, at SENSOR_DELAY_NORMAL, which is the one
            // sensor type cancelAutoFocus reacts to; subclasses can override this list.
            val sensorInfoList = ArrayList<DeviceSensorObserver.SensorInfo>()
            sensorInfoList.add(DeviceSensorObserver.SensorInfo(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_NORMAL))
            return sensorInfoList
        }

    /**
     * 供子类初始化相机算法
     */
    open fun initCameraAlgo() {
    }

    /**
     * 供子类释放相机算法
     */
    open fun uninitCameraAlgo() {
    }

    /**
     * 是否开启变焦功能
     *
     * @return 是否开启变焦功能
     */
    open fun isZoomControlEnable(): Boolean {
        // Zoom is allowed by default; the method is open so a mode can return another answer.
        return true
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * These are the values of touchFocusAction chosen in autoFocus; they are only compared with
     * each other, so they just need to be distinct.
     */
    companion object {
        // 仅在触控点进行AE处理
        private const val FRONT_AE = 0
        // 触控点位于人脸区域，以人脸中心进行AE处理
        private const val TOUCH_FACE = 2
        // 在触控点进行AF与AE处理
        private const val TOUCH_FOCUS_SIMPLE = 1
    }

}
