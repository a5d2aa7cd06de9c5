package com.elletia.camera.mode.photo.classic

import android.os.Bundle
import android.os.Trace
import android.view.View
import com.elletia.bodydetect.BodyContourInfo
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.mode.photo.PhotoView
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.util.AppProfile
import com.elletia.feature.detect.DetectorManager
import com.elletia.feature.gl.TextureInfo
import com.elletia.feature.render.FrameInfoProvider
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.RealTimeBodyARRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.HidlClientCallback
import com.elletia.hidl.MeituHidlClient
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.SettableProvider
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled

class ClassicMode : PhotoChildMode<ClassicMode, ClassicView, ClassicCamera>(), FrameInfoProvider.OnScreenFrameInfoAvailableListener {
    private val TAG = "ClassicMode"
    
    override val view: ClassicView?
    
    private val deviceOrientation: Provider<Int>
    private var currentCaptureOrientation = 0
    var isComparing = false
    private val eyeSwitchProvider: ObservableProvider<Boolean>
    private val hdrSwitchProvider: ObservableProvider<Boolean>
    private val cctStateProvider: Provider<CCTState>
    private val screenFlash: Provider<Boolean>
    
    private var realTimeBodyARRender: RealTimeBodyARRender? = null
    var realTimeFaceARRender: RealTimeFaceARRender? = null
    
    private var curFilterMakeupAlpha = 100
    private var isFilterRenderEnable = true
    private var isFaceARRenderEnable = true
    private var isFaceBeautyRenderEnable = true
    private var isBodyBeautyEnable = true
    var isBodyBeautyPrompting = true
    
    private var currentCCTState = CCTState.UNKNOWN
    private var currentLightState = LightState.UNKNOWN
    
    private var isPreview24Fps = true
    
    private var curCameraId = -1
    private var currentAecLux = 340.0f
    private var currentExpindex = 360.0f
    
    private val bodyContourResultCallback = object : DetectorManager.DetectorCallBack<BodyContourInfo> {
        override fun onDetectResult(result: BodyContourInfo?) {
            realTimeBodyARRender?.onBodyDetection(result)
            if (result != null && result.bodyNum > 0) {
                // Box values 0 to 3 are divided by the frame size to give fractions of it, e.g.
                // 540 on a width of 1080 gives 0.5. Value 4 is copied unscaled. A null result or
                // zero bodies leaves the previous values in place, though the renderer still
                // receives that result first.
                bodyPoseParams[0] = result.bodyContourBox[0] / result.width
                bodyPoseParams[1] = result.bodyContourBox[1] / result.height
                bodyPoseParams[2] = result.bodyContourBox[2] / result.width
                bodyPoseParams[3] = result.bodyContourBox[3] / result.height
                bodyPoseParams[4] = result.bodyContourBox[4]
                if (DebugInfo.IS_DEBUG_LOGGABLE)
                    Logger.d(TAG, "onDetectResult bodyPoseParams:{${bodyPoseParams[0]}, ${bodyPoseParams[1]}, ${bodyPoseParams[2]}, ${bodyPoseParams[3]}, ${bodyPoseParams[4]}}")
            }
        }

        override fun onDetectorReset() {
            super.onDetectorReset()
            realTimeBodyARRender?.resetBodyInfo()
        }
    }
    
    private val segmentResultCallback = object : DetectorManager.DetectorCallBack<TextureInfo> {
        override fun onDetectResult(pSegmentResult: TextureInfo?) {
            // The mask texture is passed on only while a face AR renderer exists.
            if (realTimeFaceARRender != null) {
                realTimeFaceARRender!!.setFabbyMaskTexture(pSegmentResult!!.textureID, pSegmentResult.width, pSegmentResult.height)
            }
        }

        override fun onDetectorReset() {
            super.onDetectorReset()
        }
    }
    
    private val bodyRendererCallbackListener = BodyRendererCallbackListener(this)
    
    private val hidlPreviewCallback = object : HidlClientCallback {
        override fun onDataCallback(type: Int, dataName: String, data: ByteArray) {
            super.onDataCallback(type, dataName, data)
        }

        override fun onNotifyCallback(msgType: Int) {
            super.onNotifyCallback(msgType)
        }

        override fun onPreviewCallback(dataType: Int, data: ByteArray, width: Int, height: Int, timeStamp: Long) {
            super.onPreviewCallback(dataType, data, width, height, timeStamp)
            // Frames are keyed by their timestamp so the sync controller can pair them with
            // rendered frames. They are dropped while there is no controller.
            glRendererManager.rgbaSyncController?.setDataWithTimestamp(timeStamp, GLRendererManager.PreviewData(width, height, data))
            if (DebugInfo.IS_DEBUG_LOGGABLE)
                Logger.d(TAG, "onPreviewCallback with dataType($dataType) width($width) height($height) timestamp($timeStamp)")
        }
    }
    
    private val awbTip: ObservableProvider<Boolean>
    private val isAiBeautyEnabled: ObservableProvider<Boolean>
    private val isHdQualityEnabled: ObservableProvider<Boolean>
    
    init {
        view = ClassicView(this, lifecycle)

        // The stored value is kept per facing. get() reads the facing on every call, so after a
        // camera switch it returns the other facing's setting without a reset. Turning the switch
        // on disables body beauty, and turning it off re-enables it.
        eyeSwitchProvider = run {
            val first = object : SettableProvider<Boolean> {
                override fun set(isSwitchOn: Boolean) {
                    if (cameraFacing.get() == CameraFacing.BACK) {
                        ClassicPreferences.captureOpenEyeBack.set(isSwitchOn)
                    } else {
                        ClassicPreferences.captureOpenEyeFront.set(isSwitchOn)
                    }

                    // enable 时，关闭 身体美型功能
                    // disable 时，打开 身体美型功能
                    if (isSwitchOn) {
                        updateBodyBeautyEnabled(false)
                    } else {
                        updateBodyBeautyEnabled(true)
                    }
                }

                override fun get(): Boolean {
                    return if (cameraFacing.get() == CameraFacing.BACK) {
                        ClassicPreferences.captureOpenEyeBack.get()
                    } else {
                        ClassicPreferences.captureOpenEyeFront.get()
                    }
                }
            }

            val second = object : ObservableProvider.OnValueChangeListener<Boolean> {
                override fun onValueChanged(enabled: Boolean) {
                    // This runs on every reported change, whichever facing set the value.
                    switchOpenEyeCamera()
                }
            }

            ObservableProvider(first, second)
        }

        hdrSwitchProvider = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                if (cameraFacing.get() == CameraFacing.BACK) {
                    ClassicPreferences.captureHdrSwitchBack.set(isSwitchOn)
                } else {
                    ClassicPreferences.captureHdrSwitchFront.set(isSwitchOn)
                }
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.BACK) {
                    ClassicPreferences.captureHdrSwitchBack.get()
                } else {
                    ClassicPreferences.captureHdrSwitchFront.get()
                }
            }
        })

        deviceOrientation = object : Provider<Int> {
            override fun get(): Int {
                // The value is read at call time, so callers see the latest capture orientation
                // rather than a snapshot.
                return currentCaptureOrientation
            }
        }

        cctStateProvider = object : Provider<CCTState> {
            override fun get(): CCTState {
                // This returns the most recently stored CCT state, which is UNKNOWN until one is
                // recorded.
                return currentCCTState
            }
        }

        screenFlash = object : Provider<Boolean> {
            override fun get(): Boolean {
                // Screen flash applies only to the front camera. In AUTO it fires only when the
                // light state is DARK. The light state starts as UNKNOWN, so AUTO gives no flash
                // until a light state is recorded.
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    val flash = when (flashModeProvider.get()) {
                        FlashMode.ON -> true
                        FlashMode.AUTO -> currentLightState == LightState.DARK
                        FlashMode.OFF, FlashMode.TORCH -> false
                    }
                    flash
                } else false
            }
        }

        awbTip = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                // This delegates entirely to the AWB flag accessors, so the provider stores
                // nothing of its own.
                setAwbFlag(isSwitchOn)
            }

            override fun get(): Boolean {
                return getAwbFlag()
            }
        })

        isAiBeautyEnabled = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                // The beauty flag is applied before the per-facing preference is stored, and
                // switchSatCamera runs last.
                setAIBeautyEnable(isSwitchOn)
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontAiBeautyEnabled.set(isSwitchOn)
                } else {
                    ClassicPreferences.isBackAiBeautyEnabled.set(isSwitchOn)
                }
                switchSatCamera("1")
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontAiBeautyEnabled.get()
                } else {
                    ClassicPreferences.isBackAiBeautyEnabled.get()
                }
            }
        })

        isHdQualityEnabled = ObservableProvider(object : SettableProvider<Boolean> {
            override fun set(isSwitchOn: Boolean) {
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontHdQualityEnabled.set(isSwitchOn)
                } else {
                    ClassicPreferences.isBackHdQualityEnabled.set(isSwitchOn)
                }

                // enable 时，关闭 身体美型功能
                // disable 时，打开 身体美型功能
                if (isSwitchOn) {
                    updateBodyBeautyEnabled(false)
                } else {
                    updateBodyBeautyEnabled(true)
                }
                reopenCamera()
            }

            override fun get(): Boolean {
                return if (cameraFacing.get() == CameraFacing.FRONT) {
                    ClassicPreferences.isFrontHdQualityEnabled.get()
                } else {
                    ClassicPreferences.isBackHdQualityEnabled.get()
                }
            }
        })
    }
    
    override fun onResume() {
        val profile = AppProfile("ClassicMode.onResume()")
        try {
            profile.start()
            try {
                // Each beginSection is paired with an endSection guarded by the same check.
                // Sections nest, so the inner one must end before the outer one.
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onResume()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onResume()")
                    }
                    super.onResume()
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
                isComparing = false
                // Returning here skips algorithm setup, camera opening and the HIDL callback
                // registration. The enclosing finally blocks still close the trace section and
                // stop the profile. isComparing has already been reset above.
                if (cameraActivity.skipFirstResume) {
                    Logger.w(TAG, "Skip first onResume()")
                    return
                }
                (parentMode!!.view as PhotoView).shutterButton?.mode = 1
                initCameraAlgo()
                updateCameraAlgoParams()
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Open camera")
                    }
                    // The camera opens only once permission has been requested. Otherwise resume
                    // finishes with the camera closed.
                    if (cameraActivity.isPermissionRequested) {
                        openCamera(getCameraId())
                    }
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }

                // The preview callback is registered after the camera open call.
                MeituHidlClient.getInstance().setPreviewCallbackExpose(hidlPreviewCallback)
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            profile.stop()
        }
    }
    
    override fun onViewCreated(view: View, state: Bundle?) {
        val profile = AppProfile("ClassicMode.onViewCreated()")
        try {
            profile.start()
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("ClassicMode.onViewCreated()")
                }
                try {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("super.onViewCreated()")
                    }
                    super.onViewCreated(view, state)
                }
                finally {
                    if (isSystraceEnabled()) {
                        Trace.endSection()
                    }
                }
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            profile.stop()
        }
    }
    
    override fun onStart() {
        try {
            if (isSystraceEnabled()) {
                Trace.beginSection("ClassicMode.onStart()")
            }
            try {
                if (isSystraceEnabled()) {
                    Trace.beginSection("super.onStart()")
                }
                super.onStart()
            }
            finally {
                if (isSystraceEnabled()) {
                    Trace.endSection()
                }
            }
        }
        finally {
            if (isSystraceEnabled()) {
                Trace.endSection()
            }
        }
        // The skip flag is only logged here. super.onStart() has already run either way.
        if (cameraActivity.skipFirstStart) {
            Logger.w(TAG, "Skip first onStart()")
        }
    }
    
    companion object {
        @JvmStatic
        fun getCameraId(): String {
            // Any debug id of 0 or higher overrides the facing preference.
            if (DebugInfo.VALUE_CAMERA_DEBUG_ID > -1) {
                Logger.w("ClassicMode", "debug camera id: ${DebugInfo.VALUE_CAMERA_DEBUG_ID}")
                return DebugInfo.VALUE_CAMERA_DEBUG_ID.toString()
            }
            // This reads the stored facing preference rather than the mode's cameraFacing
            // provider.
            return if (ClassicPreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "0"
        }
    }
}
