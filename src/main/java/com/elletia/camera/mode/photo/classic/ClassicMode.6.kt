package com.elletia.camera.mode.photo.classic

import android.util.Size
import android.view.Surface
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeMakeupFilterRender
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.util.Logger

class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(), FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    private var classicCamera: ClassicCamera? = null
    private var cameraRenderers: List<GLRendererManager.Renderer>? = null
    private var continuousThumbnailCapturer: GLRendererManager.Renderer? = null
    private var isCameraSwitching = false
    private var isMakeupPrompting = false
    private var needChangeToFemale = false
    var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    var realTimeFaceARRender: RealTimeFaceARRender? = null
    var realTimeMakeupFilterRender: RealTimeMakeupFilterRender? = null
    private val faceBeautyParams = ByteArray(27)
    private val filterParams = IntArray(4)
    private var curFilterMakeupAlpha = 0

    private var isFilterRenderEnable = false
    private var isFaceARRenderEnable = false
    private var isFaceBeautyRenderEnable = false
    private var isBodyBeautyEnable = false
    private var isPreview24Fps = false
    private var currentCaptureOrientation = 0
    private var curCameraId = 0
    private lateinit var isAiBeautyEnabled: ObservableProvider<Boolean>
    private lateinit var isHdQualityEnabled: ObservableProvider<Boolean>
    /**
     * A null mode returns without touching renderers or parameters.
     */
    fun setFilterMode(filterMode: CameraFilterSelector.FilterMode?) {
        if (filterMode == null) {
            return
        }
        Logger.d("ClassicMode", "setFilterMode: " + filterMode.nameCn + "  " + filterMode.algorithmId + "  " + filterMode.getCurrentMakeupProgress())
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.switchMakeupFilter(filterMode.nameCn, filterMode.algorithmId)
        }
        // The alpha updates run later on the makeup renderer's load thread. If that thread or its
        // handler is null they are dropped, even though switchMakeupFilter above has already run.
        if (realTimeMakeupFilterRender != null && realTimeMakeupFilterRender!!.mGLLoadThread != null && realTimeMakeupFilterRender!!.mGLLoadThread!!.handler != null) {
            realTimeMakeupFilterRender!!.mGLLoadThread!!.handler.post {
                if (realTimeMakeupFilterRender != null) {
                    realTimeMakeupFilterRender!!.filterAlpha = filterMode.getCurrentFilterProgress()
                }
                if (realTimeMakeupFilterRender != null) {
                    realTimeMakeupFilterRender!!.makeupAlpha = filterMode.getCurrentMakeupProgress().toFloat()
                }
            }
        }
        filterParams[0] = filterMode.algorithmId
        filterParams[1] = filterMode.getCurrentFilterProgress()
        filterParams[2] = (filterMode.getCurrentMakeupProgress() * if (realTimeMakeupFilterRender != null) realTimeMakeupFilterRender!!.makeupAlpha else 1.0f).toInt()
        curFilterMakeupAlpha = filterMode.getCurrentMakeupProgress()
        // Algorithm IDs above 400 clear makeup and zero these face-beauty slots after 200 ms on
        // the face AR load thread. ID 400 restores them at once from the beauty profile. Other IDs
        // leave the slots untouched. The delayed path is skipped if the face AR renderer, its load
        // thread or its handler is null.
        if (filterMode.algorithmId > 400) {
            if (realTimeFaceARRender != null && realTimeFaceARRender!!.mGLLoadThread != null && realTimeFaceARRender!!.mGLLoadThread!!.handler != null) {
                realTimeFaceARRender!!.mGLLoadThread!!.handler.postDelayed({
                    if (realTimeFaceARRender != null) {
                        realTimeFaceARRender!!.clearMakeup()
                    }
                    if (realTimeFaceARRender != null) {
                        realTimeFaceARRender!!.clearWoCanEffect()
                    }
                    getFaceBeautyParams()[6] = 0.toByte()
                    getFaceBeautyParams()[13] = 0.toByte()
                    getFaceBeautyParams()[16] = 0.toByte()
                    getFaceBeautyParams()[22] = 0.toByte()
                    getFaceBeautyParams()[23] = 0.toByte()
                    getFaceBeautyParams()[26] = 0.toByte()
                }, 200)
            }
        } else if (filterMode.algorithmId == 400) {
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.resetMakeup()
            }
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.resetWoCanEffect()
            }
            // Profile value times the renderer's makeupAlpha, truncated to Int and then to the low
            // 8 bits. For example, 80 * 0.5f gives 40. Results above 127 wrap to negative bytes.
            // Without a face AR renderer the factor is 1.0f.
            faceBeautyParams[6] = (BeautyProfileManager.getCurrentValueByModeId("MB006") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[13] = (BeautyProfileManager.getCurrentValueByModeId("MB013") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[16] = (BeautyProfileManager.getCurrentValueByModeId("MB016") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[22] = (BeautyProfileManager.getCurrentValueByModeId("MB020") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[23] = (BeautyProfileManager.getCurrentValueByModeId("MB021") * if (realTimeFaceARRender != null) realTimeFaceARRender!!.makeupAlpha else 1.0f).toInt().toByte()
            faceBeautyParams[26] = 100
        }
    }

    /**
     * Removes the renderers added in onCameraOpened, so a reopened camera does not register them
     * twice.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        if (continuousThumbnailCapturer != null) {
            glRendererManager.removeLocalRenderer(continuousThumbnailCapturer!!)
            continuousThumbnailCapturer = null
        }
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.removeLocalRenderer(renderer)
            }
        }
        cameraRenderers = null
    }

    override fun onPause() {
        super.onPause()
        // On the skipped first pause, the algorithms, preview callback and camera stay as they
        // are, because nothing below runs.
        if (cameraActivity.skipFirstPause) {
            Logger.w("ClassicMode", "Skip first onPause()")
            return
        }

        uninitCameraAlgo()
        MeituHidlClient.getInstance().setPreviewCallbackExpose(null)

        if (classicCamera != null) {
            classicCamera!!.close(isBeingReplaced)
        }

        // Cleared only after close() has read it, so the next pause starts out not being replaced.
        isBeingReplaced = false
        classicCamera = null
        needChangeToFemale = false
        isMakeupPrompting = false
        setFrontFlashRealStateOn(false)
    }

    override fun onStop() {
        super.onStop()
        if (cameraActivity.skipFirstStop) {
            Logger.w("ClassicMode", "Skip first onStop()")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        flashModeProvider.clearListeners()
        cameraFacing.clearListeners()
        aspectRatio.clearListeners()
    }

    override fun onCreateCamera(cameraDevice: MCameraDevice): ClassicCamera {
        return ClassicCamera(
                this,
                cameraDevice.cameraInfo,
                ThreadManager.modeHandler,
                cameraDevice)
    }

    override fun onCameraOpened(camera: ClassicCamera) {
        super.onCameraOpened(camera)

        classicCamera = camera
        isCameraSwitching = false

        val cameraId = camera.cameraId
        val facing = if (isFrontCameraId(cameraId)) CameraFacing.FRONT else CameraFacing.BACK
        cameraFacing.set(facing)

        // Back camera with AI beauty on switches the captureOpenEyeBack preference off.
        if (cameraFacing.get() === CameraFacing.BACK && ClassicPreferences.isBackAiBeautyEnabled.get()) {
            ClassicPreferences.captureOpenEyeBack.set(false)
        }

        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), facing)
        // Debug camera ID 21 forces a fixed 3264x2448 image size; preview and thumbnail sizes
        // still come from the aspect ratio.
        if (DebugInfo.VALUE_CAMERA_DEBUG_ID == 21) {
            camera.setImageSize(Size(3264, 2448), aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize, aspectRatio.get())
        } else {
            camera.setImageSize(aspectRatioInfo.imageSize, aspectRatioInfo.previewSize, aspectRatioInfo.thumbnailSize, aspectRatio.get())
        }
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        // 1 for the front camera, 0 for the back; the fps choice below depends on it.
        curCameraId = if (isFrontCameraId(cameraId)) 1 else 0
        // These renderers are added here and removed in beforeCloseCamera, so each open is paired
        // with one close.
        continuousThumbnailCapturer = if (classicCamera != null) classicCamera!!.continuousThumbnailCapturerRenderer else null
        if (continuousThumbnailCapturer != null) {
            glRendererManager.addLocalRenderer(continuousThumbnailCapturer!!, true)
        }
        cameraRenderers = if (classicCamera != null) classicCamera!!.renderers else null
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.addLocalRenderer(renderer)
            }
        }
        updateCameraAlgoParams()
        // Uses the back camera (curCameraId 0) with the body beauty type: preview is capped at 7
        // to 24 fps, otherwise 7 to 30. isPreview24Fps records which range was applied.
        if (curCameraId == 0 && BeautyDataUtil.getCurrentBeautyTypeId() == PhotoBeautyType.BODY.typeId) {
            if (classicCamera != null) {
                classicCamera!!.setPreviewFpsRange(7, 24)
            }
            isPreview24Fps = true
        } else {
            if (classicCamera != null) {
                classicCamera!!.setPreviewFpsRange(7, 30)
            }
            isPreview24Fps = false
        }
        setAIBeautyEnable(isAiBeautyEnabled.get())
        ThreadManager.runOnMainThread { view.setBeautyBodyEnable(false) }
        System.gc()
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)

        // A surface that arrives before a camera has opened starts no session.
        if (classicCamera != null) {
            classicCamera!!.startSession(surface)
        }
    }

    fun setArDisable() {
        // Saves the current enabled flags so restoreArAvailability can put them back. A second
        // call before restoring overwrites them with false, since every renderer is disabled by
        // then. Body beauty is not saved; restore always turns it back on.
        isFaceARRenderEnable = if (realTimeFaceARRender != null) realTimeFaceARRender!!.isEnabled else false
        isFaceBeautyRenderEnable = if (realTimeBeautyRender != null) realTimeBeautyRender!!.isEnabled else false
        isFilterRenderEnable = if (realTimeMakeupFilterRender != null) realTimeMakeupFilterRender!!.isEnabled else false
        isBodyBeautyEnable = false
        if (realTimeBodyARRender != null) {
            realTimeBodyARRender!!.isEnabled = false
        }
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.isEnabled = false
        }
        if (realTimeBeautyRender != null) {
            realTimeBeautyRender!!.isEnabled = false
        }
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.isEnabled = false
        }
    }

    fun restoreArAvailability() {
        isBodyBeautyEnable = true
        updateBodyBeautyEnabled(true)
        if (realTimeFaceARRender != null) {
            realTimeFaceARRender!!.isEnabled = isFaceARRenderEnable
        }
        if (realTimeBeautyRender != null) {
            realTimeBeautyRender!!.isEnabled = isFaceBeautyRenderEnable
        }
        if (realTimeMakeupFilterRender != null) {
            realTimeMakeupFilterRender!!.isEnabled = isFilterRenderEnable
        }
    }

    /**
     * Only the back camera without HD quality allows continuous capture.
     */
    val isContinuousCaptureEnabled: Boolean
        get() = cameraFacing.get() === CameraFacing.BACK && !isHdQualityEnabled.get()

    override fun startContinuousCapture() {
        Logger.d("ClassicMode", "startContinuousCapture: $isInFlight")
        currentCaptureOrientation = cameraActivity.deviceOrientationObserver.deviceOrientation
        // Ignored while a capture is in flight. The orientation above is still recorded on every
        // call.
        if (isContinuousCaptureEnabled && !isInFlight) {
            if (classicCamera != null) {
                // AF is locked before the burst starts. Face and RGBA data sync are switched off
                // here and are not switched back on in this method.
                classicCamera!!.lockAF()
            }
            if (classicCamera != null) {
                classicCamera!!.startContinuousCapture()
            }
            glRendererManager.enableFaceDataSync(false)
            glRendererManager.enableRgbaDataSync(false)
        }
    }

    val isContinuousCapturing: Boolean
        get() = if (classicCamera != null) classicCamera!!.isContinuousCapturing else false

    companion object {
        fun getCameraId(): String {
            // Any debug ID of 0 or more overrides the preference; -1 or below falls back to "1"
            // for front and "0" for back.
            if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                Logger.w("ClassicMode", "debug camera id: " + DebugInfo.VALUE_CAMERA_DEBUG_ID)
                return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
            }
            return if (ClassicPreferences.cameraFacing.get() === CameraFacing.FRONT) "1" else "0"
        }
    }
}
