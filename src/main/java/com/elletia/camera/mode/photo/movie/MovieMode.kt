/*
 * Runs a camera mode that shows the preview through a chain of GL renderers, takes stills, and
 * records video or GIF with beauty, filter, AR and background-blur effects. onResume builds the
 * renderers (initCameraAlgo), pushes parameters (updateCameraAlgoParams) and opens camera "1" for
 * front or "61" otherwise. onCameraOpened then sizes the preview from the aspect ratio and adds
 * the camera's own renderers. onPause stops a pending recording, removes the renderers and closes
 * the camera. The public parameter arrays are shared state: they are filled here and rewritten as
 * the filter choice, blur level, exposure and expindex change. Recording runs on a serial worker
 * thread through VideoRecorder, and OnRecordListener hands finished files to the save-image
 * thread.
 */
package com.elletia.camera.mode.photo.movie

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.PhotoChildMode
import com.elletia.camera.mode.photo.PhotoView
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.MoviePreferences
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.AspectRatioInfo
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.doValueAnimator
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.VibrateHelper
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.util.beautyprof.ParamsDataSource
import com.elletia.camera.widget.selector.CameraFilterSelector
import com.elletia.feature.media.VideoRecorder
import com.elletia.feature.media.VideoRecorderRender
import com.elletia.feature.render.ArHelper
import com.elletia.feature.render.FlashFilterRender
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.MovieSimpleCleanAcneRender
import com.elletia.feature.render.RealTimeARRender
import com.elletia.feature.render.RealTimeAutoLevelAdjustRender
import com.elletia.feature.render.RealTimeBackAWBFilterRender
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.feature.render.RealTimeFilterRender
import com.elletia.feature.render.RealTimeFrontAWBFilterRender
import com.elletia.feature.render.WaterMarkRender
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.DeviceSensorObserver
import com.elletia.library.util.Logger

import java.util.ArrayList

/**
 * 电影模式。
 */
// ktlint-disable max-line-length
class MovieMode :
    PhotoChildMode<MovieMode, MovieView, MovieCamera>() {

    companion object {
        /**
         * Returned by getType as this mode's type string.
         */
        private const val TYPE = "31"

        // 拍照时的曝光指数超过该值时，屏幕补光期间压低妆容透明度
        const val DOUBLE_DROP_THRESHOLD = 360.0f
    }

    /**
     * Built once when the mode is constructed, so provideView returns the same instance on every
     * call.
     */
    private val modeView = MovieView(this, lifecycle)

    override fun provideView() = modeView

    // 当前拍摄模式：0，表示美颜；1，表示电影级
    private var currentFilmMode: Int = 0

    /**
     * Written only in onMajorPreviewSurfaceChanged.
     */
    private var majorPreviewSurface: Surface? = null
    /**
     * Set in onCameraOpened and cleared in onPause, switchCamera and the reopen path of
     * setAspectRatio. While it is null, onFaceDetection returns early and session calls are
     * skipped.
     */
    private var movieCamera: MovieCamera? = null
    /**
     * Built in onCreate. startVideoRecording dereferences it with !!, so onCreate must run before
     * any recording starts.
     */
    private var videoRecorder: VideoRecorder? = null

    /**
     * Holds the latest value from onFrameExpindexDetection, and capture copies it into
     * expindexOnCapture. It starts equal to DOUBLE_DROP_THRESHOLD, and that test is strict, so a
     * capture made before any frame value arrives never starts the makeup drop.
     */
    @Suppress("ktlint:standard:property-naming")
    private var currentExpindex = 360.0f

    /**
     * Set by uninitCameraAlgo when a core renderer was missing. The next initCameraAlgo then
     * creates nothing and clears the flag, so the skip lasts one call.
     */
    @Volatile
    private var skipAlgorithmInit = false

    /**
     * Lets onShowLongPressRecordVideoHint show its hint once per resume; onResume sets it back to
     * true.
     */
    private var isLongPressRecordVideo = true
    /**
     * Time of the last type 5 or 6 hint. onShowHint drops every hint for 2500 ms after it.
     */
    var longPressIntervalTime: Long = 0
        private set

    /**
     * A null filter counts as id 0. Only ids strictly above the SHADOW base count, which is the
     * same test that picks the AR branch in setFilterMode and captureOnScreen in capture.
     */
    fun isShadeEffect() = (view.currentFilterMode?.algorithmId ?: 0) > MaterialDataManager.Model.SHADOW.algorithmBaseId

    /**
     * Null while no camera is attached.
     */
    override val counting: Int?
        get() = camera?.getCounting()

    /**
     * 美颜/电影级相关参数。
     */
    val faceAlgoParams: ByteArray = ByteArray(8) // face algorithm params
    /**
     * Index 0 holds the algorithm id and index 1 the strength. setFilterMode, onFilterLevelChanged
     * and prepareFilterParams write it.
     */
    val filterParams: IntArray = IntArray(4)
    /**
     * Index 0 is set to 1 in prepareBlurParams, index 1 is the film-mode flag, index 2 the
     * watermark flag and index 3 the blur value; index 4 is not written in this class.
     */
    val portraitPreviewParams: ByteArray = ByteArray(5)
    /**
     * Kept in step with portraitPreviewParams, but index 3 comes from getBlurCaptureValue instead
     * of the preview variant.
     */
    val portraitCaptureParams: ByteArray = ByteArray(5)
    /**
     * Fixed at construction and never rewritten here.
     */
    val fdSettingsParams: ByteArray = byteArrayOf(1, 0, 0, 1, 0, 0, 1)
    /**
     * Its listeners are cleared in onDestroy.
     */
    override val aspectRatio: ObservableProvider<AspectRatio> = ObservableProvider(MovieAspectRatioProvider())
    /**
     * Reads currentCCTState on every get, so callers see the latest value from
     * onCCTStateDetection.
     */
    val cctStateProvider = object : Provider<CCTState> {
        override fun get(): CCTState {
            return currentCCTState
        }
    }
    /**
     * Can be true only for the front camera. ON gives true, AUTO gives true only while the light
     * state is DARK, and OFF or TORCH gives false. Any back-camera state gives false. capture
     * passes the result to flashFilterRender.
     */
    val screenFlash: Provider<Boolean> =
        object : Provider<Boolean> {
            override fun get(): Boolean {
                var isOn = false
                if (cameraFacing.get() == CameraFacing.FRONT) {
                    when (flashModeProvider.get()) {
                        FlashMode.ON -> isOn = true
                        FlashMode.AUTO -> isOn = currentLightState == LightState.DARK
                        FlashMode.OFF -> isOn = false
                        FlashMode.TORCH -> isOn = false
                    }
                }
                return isOn
            }
        }

    /**
     * Follows the facing preference rather than the open camera; onCameraOpened takes facing from
     * the opened id instead.
     */
    override val currentCameraId: String
        get() = if (MoviePreferences.cameraFacing.get() == CameraFacing.FRONT) "1" else "61"

    /**
     * Reused buffer filled by onDeviceSensorChanged and reordered in place before it goes to the
     * AR renderer.
     */
    private val quaternion = FloatArray(4)
    private var recorderRender: VideoRecorderRender? = null
    /**
     * Parsed from the opened camera's id and -1 until the first open. A value of 1 turns on the
     * front AWB renderer and global beautify in updateCameraAlgoParams.
     */
    var curCameraId: Int = -1
        private set
    private var simpleCleanAcneRender: MovieSimpleCleanAcneRender? = null
    private var realTimeAutoLevelAdjustRender: RealTimeAutoLevelAdjustRender? = null
    private var realTimeBeautyRender: RealTimeBeautyRender? = null
    private var realTimeFaceARRender: RealTimeFaceARRender? = null
    private var realTimeFrontAWBFilterRender: RealTimeFrontAWBFilterRender? = null
    private var realTimeBackAWBFilterRender: RealTimeBackAWBFilterRender? = null

    private var realTimeFilterRender: RealTimeFilterRender? = null
    private var realTimeArRender: RealTimeARRender? = null
    private var flashFilterRender: FlashFilterRender? = null

    /**
     * 水印渲染类。
     */
    private var waterMarkRender: WaterMarkRender? = null

    /**
     * 相机提供的渲染器
     */
    private var cameraRenderers: List<GLRendererManager.Renderer>? = null

    /**
     * Written by onLightStateDetection and read by screenFlash when the flash mode is AUTO.
     */
    var currentLightState = LightState.UNKNOWN
        private set
    /**
     * Exposed through cctStateProvider.
     */
    private var currentCCTState = CCTState.UNKNOWN
    /**
     * True while a plain filter (strictly between the MOVIE and SHADOW base ids) is selected.
     * While it is true, the exposure handlers leave faceBeautyParams indices 6, 13 and 16 to the
     * face AR renderer's values.
     */
    private var hasOpenedFilter = false
    /**
     * The last touch point mapped to the [-1000, 1000] range by autoFocus; it is only written and
     * logged here.
     */
    private val autoFocusMapPoint = Point(0, 0)
    /**
     * Written by onAECLuxDetection. capture compares it with 355 and also passes it to
     * flashFilterRender.
     */
    private var currentAecLux = 340.0f

    /**
     * The expindex snapshot taken at capture. setFrontFlashRealStateOn sets it back to 0 unless
     * the screen flash is starting with a snapshot above the threshold.
     */
    @Suppress("ktlint:standard:property-naming")
    private var expindexOnCapture = 0.0f
    /**
     * Animates the preview makeup alpha back up after the screen flash hides. It is stopped and
     * stripped of listeners before the next capture or flash hide.
     */
    private var doRecoverMakeupValueAnimator: ValueAnimator? = null

    /**
     * Ratio from the AE exposure. It is multiplied with makeupAlphaPower wherever makeup strengths
     * are written into faceBeautyParams.
     */
    private var alphaRatioFromExposure = 1.0f

    /**
     * Ratio from the frame expindex, the other factor in the makeup strength product.
     */
    @Suppress("ktlint:standard:property-naming")
    private var makeupAlphaPower = 1.0f

    /**
     * While true and the capture snapshot is above the threshold, onFrameExpindexDetection ignores
     * new frames, so the zeroed flash alpha is not overwritten.
     */
    private var isFrontFlashRealStateOn = false

    /**
     * One listener serves the recorder for its whole life; getRecorderStartTime reads its
     * startTime.
     */
    private val recordListener = OnRecordListener()

    /**
     * Builds a new list on every read and asks for rotation vector and gyroscope at game delay.
     * Only rotation vector events are handled in onDeviceSensorChanged.
     */
    override val sensorInfoList: List<DeviceSensorObserver.SensorInfo>
        get() {
            val sensorInfoList = ArrayList<DeviceSensorObserver.SensorInfo>()
            sensorInfoList.add(DeviceSensorObserver.SensorInfo(Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_GAME))
            sensorInfoList.add(DeviceSensorObserver.SensorInfo(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME))
            return sensorInfoList
        }

    /**
     * With startScreenFlash true and a snapshot above DOUBLE_DROP_THRESHOLD, the preview makeup
     * alpha drops to 0 and the snapshot is kept for the animation on flash hide. Any other call
     * sets the snapshot to 0, which turns off both that animation and the frame freeze. For
     * example, a snapshot of 400 with true gives alpha 0, while a snapshot of 300 is cleared to 0.
     */
    fun setFrontFlashRealStateOn(startScreenFlash: Boolean) {
        Logger.d(tag(), "isFrontFlashRealStateOn:$isFrontFlashRealStateOn")
        isFrontFlashRealStateOn = startScreenFlash
        if (startScreenFlash && expindexOnCapture > DOUBLE_DROP_THRESHOLD) {
            // 第一次ScreenFlashShow时，通知alpha为0
            setPreviewMakeupAlphaRatio(0.0f)
        } else {
            expindexOnCapture = 0.0f
        }
    }

    /**
     * Writes the film flag into index 1 of both portrait arrays and into currentFilmMode, which
     * prepareBlurParams later copies back. It then reapplies the recorder area, the watermark
     * mirror and the side crop. The watermark mirror follows the preference for the front camera
     * and is always true for the back camera.
     */
    fun setFilmMode(isFilmMode: Boolean) {
        if (isFilmMode) {
            portraitPreviewParams[1] = 1
            portraitCaptureParams[1] = 1
            currentFilmMode = 1
        } else {
            portraitPreviewParams[1] = 0
            portraitCaptureParams[1] = 0
            currentFilmMode = 0
        }
        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
        recorderRender?.setPreviewAreaParams(aspectRatioInfo.previewArea)
        waterMarkRender?.setMirror(
            aspectRatio.get(),
            if (cameraFacing.get() == CameraFacing.FRONT) MoviePreferences.isFrontMirrorEnabled().get() else true,
            cameraFacing.get() == CameraFacing.FRONT,
        )
        // In film mode the recorder output is cut by 12.5% of the width on each side.
        setScissor(isFilmMode)
    }

    /**
     * 提示类型：2 太远，3 太近，4 光线不足，5 长按录像，6 特效不支持虚化，7 gif录制中
     */
    @Suppress("ktlint:standard:max-line-length")
    fun onShowHint(hintType: Int) {
        // Types 0 and 1 are dropped before any other check.
        if (hintType < 2) {
            return
        }
        // Any hint arriving within 2500 ms of a type 5 or 6 hint is dropped, which keeps that hint
        // on screen. For example, a type 5 hint at t=0 blocks a type 2 hint at t=2000 ms but not
        // at t=2600 ms.
        if (System.currentTimeMillis() - longPressIntervalTime < 2500) {
            return
        }
        // While GIF mode is open, only the GIF-recording hint passes.
        if (view.isGifModeOpen && hintType != 7) return
        val filterSelector = view.filterSelector
        if (filterSelector != null && filterSelector.visibility == View.VISIBLE) return
        // Recording suppresses hints. This needs parentMode to be non-null with a PhotoView view,
        // or the cast and !! throw.
        if ((parentMode!!.view as PhotoView).shutterButton?.isRecording == true) return
        // With an AR effect selected, only types 5, 6 and 7 get through.
        if ((view.currentFilterMode?.algorithmId ?: 0) > MaterialDataManager.Model.SHADOW.algorithmBaseId &&
            hintType != 6 &&
            hintType != 7 &&
            hintType != 5
        ) {
            return
        }
        // Only types 5 and 6 restart the 2500 ms window.
        if (hintType == 5 || hintType == 6) {
            longPressIntervalTime = System.currentTimeMillis()
        }
        // Types above 7 fall to the else branch and show the depth-disabled text.
        val hintText = when (hintType) {
            0 -> R.string.movie_depth_enable
            2 -> R.string.movie_depth_dis_far
            3 -> R.string.movie_depth_dis_near
            4 -> R.string.movie_low_light
            5 -> R.string.movie_long_press_record_video
            6 -> R.string.movie_effect_nonsupport_blur
            7 -> R.string.photo_movie_gif_recording
            else -> R.string.movie_depth_disable
        }
        // Only the GIF-recording hint is shown for a long time.
        val isLongTimeShow = hintType == 7
        // Posted to the main thread, so camera or worker callbacks can call this method.
        ThreadManager.runOnMainThread { view.updateDistanceHint(hintText, isLongTimeShow) }
    }

    /**
     * With GIF on, the recorder gets the preview area's size placed at the origin, so the offset
     * is dropped. With GIF off, it gets the area unchanged. For example, an area of
     * (0,200,1080,1640) becomes (0,0,1080,1440) for GIF.
     */
    fun changeGifState(isGifOpen: Boolean) {
        if (isGifOpen) {
            val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
            recorderRender?.setPreviewAreaParams(Rect(0, 0, aspectRatioInfo.previewArea.width(), aspectRatioInfo.previewArea.height()))
        } else {
            val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
            recorderRender?.setPreviewAreaParams(aspectRatioInfo.previewArea)
        }
    }

    /**
     * Turns the slider level into separate preview and capture values through MovieView, chosen by
     * facing and truncated to bytes, then asks the camera to reapply them. The display value only
     * goes to analytics. switchBlur(true) later reads MoviePreferences.blurryNumber instead of
     * this argument.
     */
    fun onBlurLevelChanged(blur: Int) {
        // 更新blur参数
        portraitPreviewParams[3] = MovieView.getBlurPreviewValue(cameraFacing.get() == CameraFacing.FRONT, blur).toByte()
        portraitCaptureParams[3] = MovieView.getBlurCaptureValue(cameraFacing.get() == CameraFacing.FRONT, blur).toByte()
        val blurryNumber = MovieView.getBlurDisplayValue(blur)
        camera?.setCurrentBlurLevel()
        AnalyticsHelper.setBlurParamsAnalytics(AnalyticsUtils.floatToDouble(blurryNumber))
    }

    /**
     * Updates the byte parameter and, if the renderer exists, the live preview strength.
     */
    fun onBeautyLevelChanged(beauty: Int) {
        faceBeautyParams[1] = beauty.toByte()
        realTimeBeautyRender?.setBeautyAlpha(beauty)
    }

    /**
     * Routes by algorithm id. Ids strictly between the MOVIE and SHADOW base ids take the filter
     * path, which clears makeup. An id equal to the MOVIE base, or at or above the SHADOW base,
     * takes the makeup path, which resets the filter. Ids below the MOVIE base change neither
     * path. Every non-null mode then goes through the AR section.
     */
    fun setFilterMode(mode: CameraFilterSelector.FilterMode?) {
        if (mode == null) return

        if (mode.algorithmId > MaterialDataManager.Model.MOVIE.algorithmBaseId &&
            mode.algorithmId < MaterialDataManager.Model.SHADOW.algorithmBaseId
        ) {
            // filter
            realTimeFaceARRender?.clearMakeup()
            realTimeFaceARRender?.clearWoCanEffect()
            faceBeautyParams[6] = 0
            faceBeautyParams[13] = 0
            faceBeautyParams[16] = 0
            // Tells the exposure handlers not to overwrite makeup strengths while a filter is
            // active.
            hasOpenedFilter = true
            realTimeFilterRender?.switchFilter(mode.filterId, mode.algorithmId)
            realTimeFilterRender?.setFilterAlpha(mode.getCurrentFilterProgress())
            filterParams[0] = mode.algorithmId
            filterParams[1] = mode.getCurrentFilterProgress()
        } else if (mode.algorithmId == MaterialDataManager.Model.MOVIE.algorithmBaseId ||
            mode.algorithmId >= MaterialDataManager.Model.SHADOW.algorithmBaseId
        ) {
            // makeup
            realTimeFaceARRender?.resetMakeup()
            realTimeFaceARRender?.resetWoCanEffect()
            // The makeup strengths are scaled by makeupAlphaPower times alphaRatioFromExposure.
            // With a product of 1.0, indices 13 and 16 get 50; with 0.5 they get 25.
            faceBeautyParams[6] = (0 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
            faceBeautyParams[13] = (makeupAlphaPower * alphaRatioFromExposure * 50).toInt().toByte()
            faceBeautyParams[16] = (50 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
            hasOpenedFilter = false
            // The makeup path sets the filter renderer back to the MOVIE base id at zero strength,
            // and filterParams records the same values.
            realTimeFilterRender?.switchFilter("DY00", MaterialDataManager.Model.MOVIE.algorithmBaseId)
            realTimeFilterRender?.setFilterAlpha(0)
            filterParams[0] = MaterialDataManager.Model.MOVIE.algorithmBaseId
            filterParams[1] = 0
        }

        // Only ids strictly above the SHADOW base load an AR effect, so the SHADOW base itself
        // counts as makeup with AR off. The same progress value drives both the AR filter and
        // makeup alpha.
        if (mode.algorithmId > MaterialDataManager.Model.SHADOW.algorithmBaseId) {
            // ar
            realTimeArRender?.loadArEffect(
                MaterialDataManager.Model.SHADOW.algorithmBaseId,
                mode.algorithmId,
            )
            realTimeArRender?.setFilterAlpha(mode.getCurrentFilterProgress())
            realTimeArRender?.setMakeupAlpha(mode.getCurrentFilterProgress())
            // The hint stays when gifRecordStatus is 3.
            if ((parentMode!!.view as PhotoView).shutterButton?.gifRecordStatus != 3) view.hideHint()
            // These three ids turn background blur off; every other AR id keeps it on.
            if (mode.algorithmId == 1202 || mode.algorithmId == 1203 || mode.algorithmId == 1204) {
                switchBlur(false)
            } else {
                switchBlur(true)
            }

            // The flag passed to closeFlash follows whether an AR effect is active.
            view.closeFlash(true)
        } else {
            // 关闭AR效果
            realTimeArRender?.loadArEffect(
                MaterialDataManager.Model.SHADOW.algorithmBaseId,
                MaterialDataManager.Model.SHADOW.algorithmBaseId,
            )
            realTimeArRender?.setFilterAlpha(0)
            realTimeArRender?.setMakeupAlpha(0)
            switchBlur(true)

            view.closeFlash(false)
        }
    }

    /**
     * Changes only the plain filter renderer and filterParams[1]. AR strength goes through
     * onShadowLevelChanged.
     */
    fun onFilterLevelChanged(progress: Int, mode: CameraFilterSelector.FilterMode?) {
        realTimeFilterRender?.setFilterAlpha(progress)
        filterParams[1] = progress
    }

    /**
     * One progress value sets both the AR filter alpha and the makeup alpha.
     */
    fun onShadowLevelChanged(progress: Int) {
        realTimeArRender?.setFilterAlpha(progress)
        realTimeArRender?.setMakeupAlpha(progress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The recorder takes texture input and reports to the shared recordListener.
        videoRecorder = VideoRecorder.Builder()
            .setRecordType(VideoRecorder.RecorderType.TEXTURE)
            .setOnVideoRecordListener(recordListener)
            .build()
    }

    /**
     * 初始化相机算法
     */
    override fun initCameraAlgo() {
        // Returns with nothing done when the context is null, which also leaves skipAlgorithmInit
        // set. Renderers are created only when the algorithm flag is on, no skip is pending and
        // the activity reports beauty ready. Each one is created only if null, so repeated calls
        // add no duplicates. They register in this order: auto level, front AWB, back AWB, acne,
        // beauty, filter, AR, watermark, recorder.
        Logger.d(tag(), "initCameraAlgo start, skipAlgorithmInit: $skipAlgorithmInit")
        context ?: return
        if (DebugInfo.IS_MEITU_ALGORITHM_ENABLED && !skipAlgorithmInit && cameraActivity.isBeautyReady) {
            Logger.d(tag(), "init beauty param")
            if (realTimeAutoLevelAdjustRender == null) {
                realTimeAutoLevelAdjustRender = RealTimeAutoLevelAdjustRender()
                // Only this renderer is enabled at creation. capture switches it off in bright or
                // flash cases, and onConvergedImageCaptureShutter switches it back on.
                realTimeAutoLevelAdjustRender!!.isEnabled = true
                glRendererManager.addLocalRenderer(realTimeAutoLevelAdjustRender!!)
            }
            if (realTimeFrontAWBFilterRender == null) {
                realTimeFrontAWBFilterRender = RealTimeFrontAWBFilterRender()
                glRendererManager.addLocalRenderer(realTimeFrontAWBFilterRender!!)
            }
            if (realTimeBackAWBFilterRender == null) {
                realTimeBackAWBFilterRender = RealTimeBackAWBFilterRender()
                glRendererManager.addLocalRenderer(realTimeBackAWBFilterRender!!)
            }
            if (simpleCleanAcneRender == null) {
                simpleCleanAcneRender = MovieSimpleCleanAcneRender()
                glRendererManager.addLocalRenderer(simpleCleanAcneRender!!)
            }
            if (realTimeBeautyRender == null) {
                realTimeBeautyRender = RealTimeBeautyRender()
                glRendererManager.addLocalRenderer(realTimeBeautyRender!!)
            }
            if (realTimeFilterRender == null) {
                realTimeFilterRender = RealTimeFilterRender()
                glRendererManager.addLocalRenderer(realTimeFilterRender!!)
            }
            if (realTimeArRender == null) {
                realTimeArRender = RealTimeARRender()
                glRendererManager.addLocalRenderer(realTimeArRender!!)
            }
            if (waterMarkRender == null) {
                waterMarkRender = WaterMarkRender()
                glRendererManager.addLocalRenderer(waterMarkRender!!)
            }
            if (recorderRender == null) {
                recorderRender = VideoRecorderRender()
                glRendererManager.addLocalRenderer(recorderRender!!)
            }
        }
        // Cleared whether or not renderers were built, so one skipped call uses up the skip.
        skipAlgorithmInit = false
        Logger.d(tag(), "initCameraAlgo end")
    }

    /**
     * 更新相机算法参数。
     */
    private fun updateCameraAlgoParams() {
        // Exactly one AWB renderer is enabled, chosen by whether the open camera id is 1.
        realTimeFrontAWBFilterRender?.isEnabled = curCameraId == 1
        realTimeBackAWBFilterRender?.isEnabled = curCameraId != 1
        realTimeBeautyRender?.isEnabled = true
        realTimeBeautyRender?.setGlobalBeautify(curCameraId == 1) // 仅前置开启全局美颜
        realTimeFilterRender?.isEnabled = true
        realTimeArRender?.isEnabled = true
        realTimeArRender?.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager.handler)
        // The watermark renderer stays disabled in preview; only its mirror and valid area are set
        // here.
        waterMarkRender?.isEnabled = false
        waterMarkRender?.setMirror(
            aspectRatio.get(),
            if (cameraFacing.get() == CameraFacing.FRONT) MoviePreferences.isFrontMirrorEnabled().get() else true,
            cameraFacing.get() == CameraFacing.FRONT,
        )

        // Film mode writes 16:9 into the preference before reading the size info. The valid area
        // uses preview height for x and width for y. For example, a 1920x1080 preview gives
        // Rect(235, 0, 610, 1920).
        if (view.isFilmModeOpened) {
            MoviePreferences.aspectRatio.set(AspectRatio.RATIO_16_9)
            val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
            val renderValidRect =
            Rect(
                235,
                0,
                aspectRatioInfo.previewSize.height - 470,
                aspectRatioInfo.previewSize.width,
            )
            waterMarkRender?.setRenderValidRect(renderValidRect)
            realTimeArRender?.setRenderValidRect(renderValidRect)
        } else {
            waterMarkRender?.setRenderValidRect(null)
            realTimeArRender?.setRenderValidRect(null)
        }

        // The recorder mirror follows the front-mirror preference whatever the facing.
        recorderRender?.setMirrorEnable(MoviePreferences.isFrontMirrorEnabled().get())

        // These three steps rewrite the parameter arrays. prepareFilterParams and
        // prepareBeautyParams also post work to the GL handler, so the final filter state lands
        // later on the render thread.
        prepareBeautyParams()
        prepareFilterParams()
        prepareBlurParams()
        // uninitCameraAlgo turns face data sync off again but leaves texture rotation on.
        glRendererManager.enableFaceDataSync(true)
        glRendererManager.enableTextureRotate(true)
    }

    /**
     * The skip flag is computed before anything is removed. If beauty was not ready at init, the
     * core renderers are null, so the next init is skipped once even if beauty becomes ready.
     * Every non-null renderer, including face AR and flash filter, is then unregistered and set to
     * null so a later init can rebuild it.
     */
    override fun uninitCameraAlgo() {
        Logger.d(tag(), "uninitCameraAlgo start")
        // 任一核心渲染器缺失时，下次跳过算法初始化
        skipAlgorithmInit = realTimeBeautyRender == null || realTimeFilterRender == null || realTimeArRender == null
        if (realTimeFrontAWBFilterRender != null) {
            glRendererManager.removeLocalRenderer(realTimeFrontAWBFilterRender!!)
            realTimeFrontAWBFilterRender = null
        }
        if (realTimeBackAWBFilterRender != null) {
            glRendererManager.removeLocalRenderer(realTimeBackAWBFilterRender!!)
            realTimeBackAWBFilterRender = null
        }
        if (simpleCleanAcneRender != null) {
            glRendererManager.removeLocalRenderer(simpleCleanAcneRender!!)
            simpleCleanAcneRender = null
        }
        if (realTimeFaceARRender != null) {
            glRendererManager.removeLocalRenderer(realTimeFaceARRender!!)
            realTimeFaceARRender = null
        }
        if (realTimeBeautyRender != null) {
            glRendererManager.removeLocalRenderer(realTimeBeautyRender!!)
            realTimeBeautyRender = null
        }
        if (realTimeAutoLevelAdjustRender != null) {
            glRendererManager.removeLocalRenderer(realTimeAutoLevelAdjustRender!!)
            realTimeAutoLevelAdjustRender = null
        }
        if (realTimeFilterRender != null) {
            glRendererManager.removeLocalRenderer(realTimeFilterRender!!)
            realTimeFilterRender = null
        }
        if (realTimeArRender != null) {
            glRendererManager.removeLocalRenderer(realTimeArRender!!)
            realTimeArRender = null
        }
        if (flashFilterRender != null) {
            glRendererManager.removeLocalRenderer(flashFilterRender!!)
            flashFilterRender = null
        }
        if (waterMarkRender != null) {
            glRendererManager.removeLocalRenderer(waterMarkRender!!)
            waterMarkRender = null
        }
        if (recorderRender != null) {
            glRendererManager.removeLocalRenderer(recorderRender!!)
            recorderRender = null
        }
        glRendererManager.enableFaceDataSync(false)
        Logger.d(tag(), "uninitCameraAlgo end, skipAlgorithmInit: $skipAlgorithmInit")
    }

    /**
     * Writes defaults of MOVIE base and strength 100, then posts setFilterMode for the current
     * selection to the GL handler, which overwrites them on the render thread. If the handler is
     * null, the defaults remain.
     */
    private fun prepareFilterParams() {
        filterParams[0] = MaterialDataManager.Model.MOVIE.algorithmBaseId
        filterParams[1] = 100
        glRendererManager.handler?.post {
            setFilterMode(view.currentFilterMode)
        }
    }

    /**
     * This class writes indices 0 to 7, 10, 13 and 15 to 21; the other indices stay 0.
     */
    val faceBeautyParams = ByteArray(27) // beauty params
    /**
     * The faceAlgoParams flags come from the mode's toggle preferences, and indices 3 to 5 are
     * fixed at 0.
     */
    private fun prepareBeautyParams() {
        faceAlgoParams[0] = if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        faceAlgoParams[3] = 0
        faceAlgoParams[4] = 0
        faceAlgoParams[5] = 0
        faceAlgoParams[6] = if (isRemoveNevusEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0

        faceBeautyParams[21] = 1
        faceBeautyParams[0] = 1
        // Uses the same profile value that the beauty renderer receives on the GL thread below.
        faceBeautyParams[1] = BeautyProfileManager.getCurrentValueByModeId("MB001").toByte()
        faceBeautyParams[2] = 50
        faceBeautyParams[3] = 60
        faceBeautyParams[4] = 0
        faceBeautyParams[5] = 50

        faceBeautyParams[6] = (0 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        faceBeautyParams[7] = 40
        faceBeautyParams[10] = 45
        // Indices 13, 16 and 17 scale with the makeup product. A product of 0.8 gives 40, 40 and
        // 24.
        faceBeautyParams[13] = (makeupAlphaPower * alphaRatioFromExposure * 50).toInt().toByte()
        faceBeautyParams[15] = 0
        faceBeautyParams[16] = (50 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        faceBeautyParams[17] = (30 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        faceBeautyParams[18] = 0

        val curParams = BeautyProfileManager.getGuestCurrentParamsFromLocal()
        // Uses the saved guest face type, or NATURE_FACE when no parameters are stored.
        faceBeautyParams[19] =
            (curParams?.type?.toByte() ?: ParamsDataSource.FaceTypeEnum.NATURE_FACE.type.toByte()) // 脸型
        faceBeautyParams[20] = 0

        // 在渲染线程同步美颜参数
        glRendererManager.handler?.post {
            realTimeBeautyRender?.setBeautyAlpha(BeautyProfileManager.getCurrentValueByModeId("MB001"))
            // The face AR calls do nothing while that renderer is null.
            realTimeFaceARRender?.setParams("MB002", BeautyProfileManager.getCurrentValueByModeId("MB002"))
            realTimeFaceARRender?.setParams("MB004", BeautyProfileManager.getCurrentValueByModeId("MB004"))
            realTimeFaceARRender?.setParams("MB005", BeautyProfileManager.getCurrentValueByModeId("MB005"))
            realTimeFaceARRender?.setParams("MB006", BeautyProfileManager.getCurrentValueByModeId("MB006"))
            realTimeFaceARRender?.setParams("MB007", BeautyProfileManager.getCurrentValueByModeId("MB007"))
            realTimeFaceARRender?.setParams("MB010", BeautyProfileManager.getCurrentValueByModeId("MB010"))
            realTimeFaceARRender?.setParams("MB013", BeautyProfileManager.getCurrentValueByModeId("MB013"))
        }
        // The acne renderer follows the same toggle as faceAlgoParams[2].
        simpleCleanAcneRender?.setProcess(isCleanAcneEnabled.get())
    }

    /**
     * Fills indices 0 to 2 of both portrait arrays, then switchBlur(true) fills index 3 from the
     * saved blur level. The posted setFilterMode may later turn blur off for some AR ids.
     */
    private fun prepareBlurParams() {
        portraitPreviewParams[0] = 1
        portraitCaptureParams[0] = 1
        portraitPreviewParams[1] = currentFilmMode.toByte()
        portraitCaptureParams[1] = currentFilmMode.toByte()
        portraitPreviewParams[2] = if (MoviePreferences.isWaterMarkEnabled().get()) 1 else 0
        portraitCaptureParams[2] = if (MoviePreferences.isWaterMarkEnabled().get()) 1 else 0
        switchBlur(true)
    }

    /**
     * Removes the camera-supplied renderers added in onCameraOpened, so reopening a camera does
     * not stack a second set.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.removeLocalRenderer(renderer)
            }
        }
        cameraRenderers = null
    }

    override fun onResume() {
        super.onResume()
        // Runs before the skip check, so even a skipped first resume resets focus.
        resetFocusState()
        if (cameraActivity.skipFirstResume) {
            return
        }
        // Parameters are pushed once before the camera opens and again from onCameraOpened, once
        // curCameraId matches the new camera.
        initCameraAlgo()
        updateCameraAlgoParams()
        if (MoviePreferences.cameraFacing.get() == CameraFacing.FRONT) {
            openCamera("1")
        } else {
            openCamera("61")
        }
        // 根据view的isGifModeOpen恢复shutterbutton的mode
        if (view.isGifModeOpen) {
            // In GIF mode the shutter is set to mode 3 only when gifRecordStatus is 2. Outside GIF
            // mode it is set to mode 1.
            val shutterButton = (parentMode!!.view as PhotoView).shutterButton
            if (shutterButton != null && shutterButton.gifRecordStatus == 2) {
                shutterButton.setMode(3)
            }
        } else {
            (parentMode!!.view as PhotoView).shutterButton?.setMode(1)
        }
        // Re-arms the one-time long-press hint.
        isLongPressRecordVideo = true
    }

    override fun onPause() {
        super.onPause()
        resetFocusState()
        if (cameraActivity.skipFirstPause) {
            return
        }
        // A pending recording, or a gifRecordStatus of 1, is stopped before the renderers it draws
        // through are removed.
        if ((parentMode!!.view as PhotoView).shutterButton?.isRecordingPend == true) {
            view.stopRecord(true)
        } else if ((parentMode!!.view as PhotoView).shutterButton?.gifRecordStatus == 1) {
            view.stopRecord(true)
        }

        uninitCameraAlgo()

        // isBeingReplaced is passed to close and then set back to false.
        movieCamera?.close(isBeingReplaced)
        isBeingReplaced = false
        movieCamera = null
        // Clears the flash state and the capture snapshot so a later resume starts without the
        // makeup freeze.
        setFrontFlashRealStateOn(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are cleared only here, so they survive pause and resume.
        cameraFacing.clearListeners()
        aspectRatio.clearListeners()
    }

    /**
     * The camera posts its work on the shared mode handler.
     */
    override fun onCreateCamera(cameraDevice: MCameraDevice) =
        MovieCamera(this, cameraDevice.cameraInfo, ThreadManager.modeHandler, cameraDevice)

    override fun onCameraOpened(camera: MovieCamera) {
        super.onCameraOpened(camera)
        movieCamera = camera
        // Facing comes from the opened id, where "1" means front, rather than from the preference.
        val cameraFacing = if (camera.cameraId == "1") {
            CameraFacing.FRONT
        } else {
            CameraFacing.BACK
        }
        val aspectRatioInfo = getAspectRatioInfo(aspectRatio.get(), cameraFacing)
        camera.setImageSize(
            aspectRatioInfo.imageSize,
            aspectRatioInfo.previewSize,
            aspectRatioInfo.thumbnailSize,
        )
        setPreviewSurfaceSize(aspectRatioInfo.previewSize)
        setPreviewAspectRatioInfo(aspectRatioInfo)
        // Keeps the previous value if the camera or its id is missing.
        curCameraId = movieCamera?.cameraId?.toInt() ?: curCameraId
        // Saved so beforeCloseCamera can remove the same renderers.
        cameraRenderers = movieCamera?.getRenderers()
        if (cameraRenderers != null) {
            for (renderer in cameraRenderers!!) {
                glRendererManager.addLocalRenderer(renderer)
            }
        }

        updateCameraAlgoParams()
        // The full preview area is set first; changeGifState below replaces it with the
        // origin-based rect when GIF mode is open.
        recorderRender?.setPreviewAreaParams(aspectRatioInfo.previewArea)
        setScissor(view.isFilmModeOpened)
        changeGifState(view.isGifModeOpen)
    }

    override fun setPreviewSurfaceSize(previewSize: Size, surfaceSize: Size, size: Size?) {
        // Only previewSize reaches the GL renderer manager.
        glRendererManager.setMajorCameraSurfaceSize(previewSize)
    }

    override fun onMajorPreviewSurfaceChanged(surface: Surface, width: Int, height: Int) {
        super.onMajorPreviewSurfaceChanged(surface, width, height)
        majorPreviewSurface = surface
        // Does nothing if no camera is open yet; onCameraOpened does not start a session itself.
        movieCamera?.startSession(surface)
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        // Turns auto level back on after capture may have turned it off.
        realTimeAutoLevelAdjustRender?.isEnabled = true
    }

    override fun capture() {
        // Returns without capturing when the view reports a storage-space error.
        if (view.onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        // Takes the expindex snapshot before the shutter so the screen-flash callbacks compare
        // against this capture.
        prepareExpindexBeforeCapture()
        val filterMode = view.currentFilterMode
        // AR effects are captured from the screen, with the watermark flag, after lux and the
        // screen-flash state go to the flash renderer. Other filters use the normal capture path.
        if (filterMode != null && filterMode.algorithmId > MaterialDataManager.Model.SHADOW.algorithmBaseId) {
            flashFilterRender?.setRenderLux(currentAecLux)
            flashFilterRender?.setRenderFlash(screenFlash.get())
            movieCamera?.captureOnScreen(MoviePreferences.isWaterMarkEnabled().get())
        } else {
            movieCamera?.capture()
        }

        // Reads the back-camera flash preference. Auto level is turned off for ON, or for AUTO
        // with lux above 355: lux 360 with AUTO turns it off, while lux 350 with AUTO or any lux
        // with OFF leaves it on.
        val flashMode = ClassicPreferences.flashModeOfBack.get()
        if ((currentAecLux > 355 && flashMode == FlashMode.AUTO) || flashMode == FlashMode.ON) {
            realTimeAutoLevelAdjustRender?.isEnabled = false
        }
    }

    /**
     * Listeners are removed before end(), so the old animator's end callback cannot call
     * setFrontFlashRealStateOn(false) and wipe the snapshot just taken.
     */
    private fun prepareExpindexBeforeCapture() {
        expindexOnCapture = currentExpindex
        doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
        doRecoverMakeupValueAnimator?.removeAllListeners()
        doRecoverMakeupValueAnimator?.end()
    }

    override fun setShutterButtonMode(mode: Int) {
        // Posted to the main thread because callers may be off the UI thread.
        ThreadManager.runOnMainThread { view.setShutterButtonMode(mode) }
    }

    override fun autoFocus(upEvent: MotionEvent, previewArea: Rect) {
        super.autoFocus(upEvent, previewArea)

        // 归一化触摸点坐标
        val x = (upEvent.x - previewArea.left) / previewArea.width()
        val y = (upEvent.y - previewArea.top) / previewArea.height()

        // 归一化触摸点坐标在[-1000:1000]范围内
        val fx = x * 2000.0f - 1000.0f
        val fy = y * 2000.0f - 1000.0f
        autoFocusMapPoint.set(fx.toInt(), fy.toInt())
        Logger.d(tag(), "Update auto focus map point: x = ${autoFocusMapPoint.x}; y = ${autoFocusMapPoint.y}")
    }

    override fun onTouchAFScanCompleted(lock: Boolean, result: MCaptureResult?, isRealTimeAutoFocus: Boolean) {
        super.onTouchAFScanCompleted(lock, result, isRealTimeAutoFocus)
    }

    fun resetFocusState() {
    }

    override fun setAspectRatio(ratio: AspectRatio) {
        // Setting the same ratio again changes nothing.
        if (aspectRatio.get() == ratio) {
            return
        }
        // 16:9和4:3之间切换只重建会话，其余比例重新打开相机
        if ((ratio == AspectRatio.RATIO_16_9 && aspectRatio.get() == AspectRatio.RATIO_4_3) ||
            (ratio == AspectRatio.RATIO_4_3 && aspectRatio.get() == AspectRatio.RATIO_16_9)
        ) {
            // Between 16:9 and 4:3 the camera stays open: autofocus is cancelled, the session
            // stops and new sizes are applied. The sizes come from the ratio argument because the
            // provider is updated last.
            Logger.d(tag(), "aspect ratio stop session")
            val aspectRatioInfo = getAspectRatioInfo(ratio, cameraFacing.get())
            cameraActivity.onAspectRatioChanged(ratio)
            movieCamera?.cancelAutoFocus()
            movieCamera?.stopSession()
            movieCamera?.setImageSize(
                aspectRatioInfo.imageSize,
                aspectRatioInfo.previewSize,
                aspectRatioInfo.thumbnailSize,
            )
            setPreviewAspectRatioInfo(aspectRatioInfo)
            setPreviewSurfaceSize(aspectRatioInfo.previewSize)
            aspectRatio.set(ratio)
        } else {
            Logger.d(tag(), "aspect ratio close camera")
            // Other changes set the provider first, then close and reopen the camera;
            // onCameraOpened reads the new ratio to apply sizes.
            aspectRatio.set(ratio)
            cameraActivity.onAspectRatioChanged(ratio)
            movieCamera?.close()
            movieCamera = null
            if (MoviePreferences.cameraFacing.get() == CameraFacing.FRONT) {
                openCamera("1")
            } else {
                openCamera("61")
            }
        }
        // The cropped watermark and AR area applies only to 16:9 in film mode; any other case
        // clears it.
        if (ratio == AspectRatio.RATIO_16_9 && view.isFilmModeOpened) {
            val aspectRatioInfo = getAspectRatioInfo(ratio, cameraFacing.get())
            val renderValidRect =
                Rect(
                    235,
                    0,
                    aspectRatioInfo.previewSize.height - 470,
                    aspectRatioInfo.previewSize.width,
                )
            waterMarkRender?.setRenderValidRect(renderValidRect)
            realTimeArRender?.setRenderValidRect(renderValidRect)
        } else {
            waterMarkRender?.setRenderValidRect(null)
            realTimeArRender?.setRenderValidRect(null)
        }
    }

    override fun getAspectRatioInfo(
        ratio: AspectRatio,
        cameraFacing: CameraFacing,
    ): AspectRatioInfo {
        // Size tables come from AspectRatioInfo.Movie for both facings.
        return AspectRatioInfo.Movie.getAspectRatioInfo(ratio, cameraFacing)
    }

    override fun onZoomChanged(zoom: Float) {
    }

    override fun onZoomChanged(zoom: GestureDetector?) {
    }

    override fun onZoomEnd() {
    }

    override fun onZoomStart() {
    }

    /**
     * Zoom is off in this mode, and the zoom callbacks above have no body.
     */
    override fun isZoomControlEnable(): Boolean {
        return false
    }

    override fun switchCamera() {
        super.switchCamera()
        // The field is cleared before closing, so callbacks during the switch see no camera.
        // Nothing happens unless a camera was open.
        val oldCamera = movieCamera
        movieCamera = null

        if (oldCamera != null) {
            cameraActivity.onSwitchCamera(aspectRatio.get())
            val cameraId = switchCameraId(oldCamera)

            // Closed with true before the other id is opened.
            oldCamera.close(true)
            openCamera(cameraId)
        }
        resetFocusState()
    }

    private fun switchCameraId(camera: MovieCamera): String {
        // "1" switches to "61"; any other id switches to "1".
        return if (camera.cameraId == "1") {
            "61"
        } else {
            "1"
        }
    }

    fun onFaceDetection(timestamp: Long, faces: List<FaceData>?) {
        // Face results are ignored while no camera is open.
        if (movieCamera == null) {
            return
        }
        ThreadManager.runOnMainThread {
            // The view shows faces only while the focus view is hidden and the first preview frame
            // has arrived.
            if (cameraActivity.focusView.visibility != View.VISIBLE &&
                cameraActivity.previewRenderer?.isFirstFrameAvailable == true
            ) {
                view.onFaceDetection(faces)
            }
        }
        // The GL manager gets faces even when the view skips them.
        glRendererManager.onFaceDetection(timestamp, faces)
        // A new list replaces faceData on every call, so earlier holders of the old list keep it
        // unchanged. Null faces give an empty list.
        faceData = ArrayList(faces?.size ?: 0)
        if (faces != null) {
            for (face in faces) {
                faceData.add(face)
            }
        }
    }

    override fun onDeviceSensorChanged(event: SensorEvent?) {
        super.onDeviceSensorChanged(event)
        if (event?.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            // SensorManager fills the quaternion as w, x, y, z. The swap below turns that into x,
            // y, z, w: (w,x,y,z) = (1,0,0,0) becomes (0,0,0,1).
            SensorManager.getQuaternionFromVector(quaternion, event.values)
            val tmp = quaternion[0]
            quaternion[0] = quaternion[1]
            quaternion[1] = quaternion[2]
            quaternion[2] = quaternion[3]
            quaternion[3] = tmp
            realTimeArRender?.setGyroscopeInfo(quaternion)
        }
    }

    override fun onDeviceOrientationChanged(orientation: Int) {
        super.onDeviceOrientationChanged(orientation)
        // Lets the hint container follow device rotation.
        view.cameraHintContainer?.onDeviceOrientationChanged(orientation)
    }

    /**
     * Re-reads the toggle preferences into the algorithm and watermark indices and the renderers,
     * but does not touch beauty strengths, blur or the film flag.
     */
    fun restoreAlgoParams() {
        faceAlgoParams[0] = if (isDarkCircleEnabled.get()) 1 else 0
        faceAlgoParams[1] = if (isToothWhitenEnabled.get()) 1 else 0
        faceAlgoParams[2] = if (isCleanAcneEnabled.get()) 1 else 0
        faceAlgoParams[6] = if (isRemoveNevusEnabled.get()) 1 else 0
        faceAlgoParams[7] = if (isSmileLinesEnabled.get()) 1 else 0
        portraitPreviewParams[2] = if (MoviePreferences.isWaterMarkEnabled().get()) 1 else 0
        portraitCaptureParams[2] = if (MoviePreferences.isWaterMarkEnabled().get()) 1 else 0
        realTimeArRender?.setIsMaleMakeup(isMaleMakeupEnabled.get(), glRendererManager.handler)
        waterMarkRender?.setMirror(
            aspectRatio.get(),
            if (cameraFacing.get() == CameraFacing.FRONT) MoviePreferences.isFrontMirrorEnabled().get() else true,
            cameraFacing.get() == CameraFacing.FRONT,
        )
        recorderRender?.setMirrorEnable(MoviePreferences.isFrontMirrorEnabled().get())
        simpleCleanAcneRender?.setProcess(isCleanAcneEnabled.get())
    }

    override fun onAEExposureChanged(exposure: Int) {
        super.onAEExposureChanged(exposure)
        // The exposure change flows into makeup strength.
        changeMakeupAlphaByAE(exposure)
    }

    fun changeMakeupAlphaByAE(exposure: Int) {
        // When the face AR renderer exists and is not in filter-makeup mode, it takes the ratio
        // and its own alpha drives indices 6 and 13. Index 16 follows it unless the WoCan effect
        // is off. Without a plain filter, all three are then rewritten from the product. Power 1.0
        // and ratio 0.6 give 30 for index 13 and 16 and 18 for index 17.
        alphaRatioFromExposure = ArHelper.getMakeupAlphaRatioFromAE(exposure)
        val ratio = alphaRatioFromExposure
        realTimeFaceARRender?.let {
            if (!it.mFilterMakeupIsOpening) {
                it.setMakeupAlphaFromAE(ratio)
                faceBeautyParams[6] = (0 * it.getMakeupAlpha()).toInt().toByte()
                faceBeautyParams[13] = (50 * it.getMakeupAlpha()).toInt().toByte()
            }
        }
        realTimeFaceARRender?.let {
            if (!it.mTurnOffWoCan) {
                faceBeautyParams[16] = (50 * it.getMakeupAlpha()).toInt().toByte()
            }
        }
        if (!hasOpenedFilter) {
            faceBeautyParams[6] = (0 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
            faceBeautyParams[13] = (makeupAlphaPower * alphaRatioFromExposure * 50).toInt().toByte()
            faceBeautyParams[16] = (50 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        }
        faceBeautyParams[17] = (30 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        // The AR renderer gets the raw exposure ratio, not the product.
        realTimeArRender?.setMakeupAlphaFromAE(alphaRatioFromExposure)
    }

    /**
     * 切换背景虚化参数。
     */
    private fun switchBlur(isOn: Boolean) {
        // On, both blur values are read from the saved level and facing. Off, both are zeroed and
        // the camera is notified only if both were non-zero, so repeated off calls send nothing.
        Logger.d(tag(), "switch blur:$isOn")
        if (isOn) {
            portraitPreviewParams[3] =
                MovieView.getBlurPreviewValue(cameraFacing.get() == CameraFacing.FRONT, MoviePreferences.blurryNumber.get()).toByte()
            portraitCaptureParams[3] =
                MovieView.getBlurCaptureValue(
                    cameraFacing.get() == CameraFacing.FRONT,
                    MoviePreferences.blurryNumber.get(),
                ).toByte()
            camera?.setCurrentBlurLevel()
        } else {
            if (portraitPreviewParams[3] != 0.toByte() && portraitCaptureParams[3] != 0.toByte()) {
                portraitPreviewParams[3] = 0
                portraitCaptureParams[3] = 0
                camera?.setCurrentBlurLevel()
            }
        }
    }

    fun onLightStateDetection(state: LightState) {
        // screenFlash reads this when the flash mode is AUTO.
        currentLightState = state
    }

    fun onCCTDetection(cct: Int) {
        // Only shows the value; it is not stored.
        ThreadManager.runOnMainThread { view.showCCTValue(cct) }
    }

    fun onCCTStateDetection(state: CCTState) {
        currentCCTState = state
    }

    override fun onConvergedImageCaptureScreenFlashShow(isCapture: Boolean) {
        // The screen flash appearing starts the makeup drop through
        // setFrontFlashRealStateOn(true).
        super.onConvergedImageCaptureScreenFlashShow(isCapture)
        Logger.d(tag(), "expindexOnCapture:$expindexOnCapture")
        setFrontFlashRealStateOn(true)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        Logger.d("ClassicMode", "expindexOnCapture")
        // Runs only when the capture snapshot is above the threshold. The old animator is stopped
        // without its callbacks, then a new one raises the alpha from 0 to the expindex ratio over
        // 1000 ms. For example, a snapshot of 400 qualifies, while 300 does not.
        if (expindexOnCapture > DOUBLE_DROP_THRESHOLD) {
            doRecoverMakeupValueAnimator?.removeAllUpdateListeners()
            doRecoverMakeupValueAnimator?.removeAllListeners()
            doRecoverMakeupValueAnimator?.end()

            val makeupAlphaRatio = ArHelper.getMakeupAlphaRatioFromExpindex(expindexOnCapture)
            Logger.d("ClassicMode", "ScreenFlashHide: $expindexOnCapture AlphaRatio:$makeupAlphaRatio")
            doRecoverMakeupValueAnimator =
                doValueAnimator(
                    0.0f,
                    makeupAlphaRatio,
                    1000L,
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            Logger.d("ClassicMode", "doRecoverMakeupValueAnimator")
                            // Clearing the flash state resets the snapshot, so
                            // onFrameExpindexDetection takes frame values again.
                            setFrontFlashRealStateOn(false)
                        }
                    },
                ) { setPreviewMakeupAlphaRatio(it) }
        }
    }

    fun onLutWeightDetection(value: FloatArray) {
        // AWB weights go only to the front AWB renderer.
        realTimeFrontAWBFilterRender?.setAWBWeight(value)
    }

    fun onShowLongPressRecordVideoHint() {
        // Shows the long-press hint once until the next onResume re-arms it.
        if (isLongPressRecordVideo) {
            isLongPressRecordVideo = false
            onShowHint(5)
        }
    }

    internal inner class OnRecordListener : VideoRecorder.OnVideoRecordListener {
        val movieMode get() = this@MovieMode
        /**
         * Set to the current time on start and back to 0 on finish.
         */
        var startTime: Long = 0
        override fun onRecordStart() {
            startTime = System.currentTimeMillis()
            Logger.d(tag(), "onRecordStart")
            // Vibration is tied to the take-picture-sound preference.
            if (VideoPreferences.isTakePictureSoundEnabled().get()) {
                VibrateHelper.getInstance(CameraApplication.getContext())?.vibrate(2)
            }
        }

        override fun onRecordUpdate(time: Long) {
        }

        override fun onRecordFinish(info: VideoRecorder.VideoInfo, errorCode: Int) {
            // GIF mode is checked when the recording finishes, not when it started, to choose
            // between GIF and video saving.
            if (view.isGifModeOpen) {
                ThreadManager.runOnSaveImageThread(SaveRecordedGif(this, info))
            } else {
                ThreadManager.runOnSaveImageThread(SaveRecordedVideo(this, info, errorCode))
            }
            startTime = 0
        }

        override fun onRecordError(errorCode: Int) {
            Logger.d(tag(), "onRecordError = $errorCode")
            // Only positive error codes stop recording, on the main thread.
            if (errorCode > 0) {
                ThreadManager.runOnMainThread(StopRecordingOnError(this))
            }
        }
    }

    /**
     * @param maxDuration 录像时长
     * @param isGif 是存视频还是gif
     */
    fun startVideoRecording(maxDuration: Long, isGif: Boolean = false) {
        // Id 1201 starts the camera's CPU routine; stopVideoRecording stops it under the same
        // check.
        if (view.currentFilterMode?.algorithmId == 1201) {
            (camera as MovieCamera).startFiringCpu()
        }

        cameraActivity.onCaptureStart()
        // 16:9 and 1:1 use their own areas; every other ratio uses the 4:3 area.
        val previewArea: Rect = when {
            aspectRatio.get() == AspectRatio.RATIO_16_9 -> {
                AspectRatioInfo.PREVIEW_AREA_16_9
            }
            aspectRatio.get() == AspectRatio.RATIO_1_1 -> {
                AspectRatioInfo.PREVIEW_AREA_MOVIE_GIF_1_1
            }
            else -> {
                AspectRatioInfo.PREVIEW_AREA_4_3
            }
        }
        // Runs on the serial worker, so a later stopVideoRecording's stop is queued after this
        // start. Height is passed before width.
        ThreadManager.runOnSerialWorkerThread {
            videoRecorder!!.prepare(
                VideoRecorder.RecordParams(
                    0,
                    false,
                    previewArea.height(),
                    previewArea.width(),
                    0, 0L,
                    0.0,
                    getCurrentDeviceOrientation(),
                    null, null,
                    recorderRender,
                    false,
                    LocationManager.getLocation(),
                ),
            )
            videoRecorder?.setMaxDuration(maxDuration)
            recorderRender?.setGifEnable(isGif)
            videoRecorder?.startRecord()
        }
        // AE control stays off until stopVideoRecording turns it back on.
        cameraActivity.focusView.setAEControlEnable(false)
    }

    fun stopVideoRecording(error: Boolean) {
        if (VideoPreferences.isTakePictureSoundEnabled().get()) {
            val vibrateHelper = VibrateHelper.getInstance(CameraApplication.getApplication())
            vibrateHelper?.vibrate(2)
        }
        camera?.cancelAutoFocus()
        // With error set, stopRecord and release are skipped. Otherwise release follows only when
        // stopRecord returns true.
        if (!error) {
            ThreadManager.runOnSerialWorkerThread {
                if (videoRecorder?.stopRecord() == true) {
                    videoRecorder?.release()
                }
            }
        }

        // The GIF flag is cleared even when stopping on error.
        recorderRender?.setGifEnable(false)
        cameraActivity.focusView.setAEControlEnable(true)
        if (view.currentFilterMode?.algorithmId == 1201) {
            (camera as MovieCamera).stopFiringCpu()
        }
    }

    /**
     * @param isFilmMode 是否为电影级模式
     */
    private fun setScissor(isFilmMode: Boolean) {
        // With an area width of 1080, each strip is 135 wide: left (0,0,135,h) and right
        // (945,0,1080,h). Outside film mode the crop is cleared.
        if (isFilmMode) {
            val aspectRatioInfo = AspectRatioInfo.PREVIEW_AREA_16_9
            val scissorWidth = (aspectRatioInfo.width() * 0.125f).toInt()
            val scissorRectLeft = Rect(0, 0, scissorWidth, aspectRatioInfo.height())
            val scissorRectRight = Rect(
                aspectRatioInfo.width() - scissorWidth,
                0,
                aspectRatioInfo.width(),
                aspectRatioInfo.height(),
            )
            recorderRender?.setOutputArea(scissorRectLeft, scissorRectRight)
        } else {
            recorderRender?.setOutputArea(null, null)
        }
    }

    /**
     * 获取当前录制开始时间
     */
    fun getRecorderStartTime(): Long {
        // Returns 0 before a recording starts and after one finishes.
        return recordListener.startTime
    }

    fun onAECLuxDetection(aecLux: Float) {
        // capture reads this value for the auto-level decision and the flash renderer.
        currentAecLux = aecLux
    }

    private fun setPreviewMakeupAlphaRatio(ratio: Float) {
        // Used by the screen-flash path, which zeroes the alpha on show and animates it back on
        // hide.
        realTimeFaceARRender?.setMakeupAlphaFromExpindex(ratio)
        realTimeArRender?.setMakeupAlphaFromExpindex(ratio)
    }

    fun onFrameExpindexDetection(expindex: Float) {
        // Stored before the freeze check, so capture snapshots stay current even during a flash.
        currentExpindex = expindex

        if (isFrontFlashRealStateOn && expindexOnCapture > DOUBLE_DROP_THRESHOLD) {
            return
        }

        // Outside the freeze, this mirrors changeMakeupAlphaByAE but updates the expindex factor.
        // The face AR renderer, when present, drives indices 6, 13 and 16, and without a plain
        // filter the product rewrites them. Index 17 is always recomputed.
        makeupAlphaPower = ArHelper.getMakeupAlphaRatioFromExpindex(expindex)
        val ratio = makeupAlphaPower
        realTimeFaceARRender?.let {
            if (!it.mFilterMakeupIsOpening) {
                it.setMakeupAlphaFromExpindex(ratio)
                faceBeautyParams[6] = (0 * it.getMakeupAlpha()).toInt().toByte()
                faceBeautyParams[13] = (50 * it.getMakeupAlpha()).toInt().toByte()
            }
        }
        realTimeFaceARRender?.let {
            if (!it.mTurnOffWoCan) {
                faceBeautyParams[16] = (50 * it.getMakeupAlpha()).toInt().toByte()
            }
        }
        // The AR renderer gets the expindex ratio alone.
        realTimeArRender?.setMakeupAlphaFromExpindex(makeupAlphaPower)
        if (!hasOpenedFilter) {
            faceBeautyParams[6] = (0 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
            faceBeautyParams[13] = (makeupAlphaPower * alphaRatioFromExposure * 50).toInt().toByte()
            faceBeautyParams[16] = (50 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
        }
        faceBeautyParams[17] = (30 * (makeupAlphaPower * alphaRatioFromExposure)).toInt().toByte()
    }

    override fun getType(): String {
        // Returns the companion TYPE.
        return TYPE
    }

    /**
     * Used as the log tag in most methods here.
     */
    override fun tag() = "MovieMode"
}
