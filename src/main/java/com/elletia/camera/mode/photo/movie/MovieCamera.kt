/*
 * Runs the camera for a movie-style photo mode: it owns a JPEG reader, three screen-frame
 * capturers and the preview, AF, AE, flash, CPU and converged-capture controllers, and binds them
 * all to one capture session. setImageSize has to run before the session is built, because
 * onCreateSurfaces and onConfigSession read the reader and thumbnail size it sets. onConfigSession
 * stacks request-template layers into a base template, derives the preview and capture templates
 * from it and hands them to the controllers, while per-frame detectors push their results up to
 * the mode. Capture callbacks then move a pending-image counter and fill two bitmap queues that
 * the image savers drain.
 */
package com.elletia.camera.mode.photo.movie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.SystemProperties
import android.util.Size
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.media.MultiShotImageSaver
import com.elletia.camera.media.ScreenImageSaver
import com.elletia.camera.mode.photo.PhotoChildCamera
import com.elletia.camera.mode.photo.movie.request.MovieBaseRequestTemplate
import com.elletia.camera.mode.photo.movie.request.MovieCaptureRequestTemplate
import com.elletia.camera.mode.photo.movie.request.MoviePreviewRequestTemplate
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.MultiShotCounter
import com.elletia.library.mcamera.cpu.CpuPerfController
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.CCTDetector
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.CCTStateDetector
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FrameExpindexDetector
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.preview.LightStateDetector
import com.elletia.library.mcamera.preview.LutWeightDetector
import com.elletia.library.mcamera.request.MirrorRequestTemplate
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

/**
 * Child camera of the movie photo mode; most session callbacks call the parent first and then
 * drive this class's own controllers, capturers and counter.
 */
class MovieCamera(
        /**
         * 每个Movie模式下的Camera有且只有一个[MovieMode]
         */
        private val movieMode: MovieMode,
        /**
         * 内部调用父构造函数时所使用的参数
         */
        cameraInfo: MCameraInfo,
        cameraHandler: Handler,
        cameraDevice: MCameraDevice
) : PhotoChildCamera(movieMode, cameraInfo, cameraHandler, cameraDevice) {

    companion object {
        private const val TAG = "MovieCamera"

        //start to fire flash when auto flash mode expog index reaches HI,
        //and stop firing flash when auto flash mode expog index reaches LOW.
        private const val AUTO_FLASH_FIRE_THRESHOLD_HI = 375
        /**
         * Hysteresis band for auto flash: with HI 375 and LOW 365, an index of 370 leaves the
         * current decision unchanged, which keeps the flash from toggling on every frame near one
         * threshold.
         */
        private const val AUTO_FLASH_FIRE_THRESHOLD_LOW = 375 - 10
    }

    /**
     * Evaluated on every get, so a change to the front-mirror setting reaches the mirror template
     * and the capturers without rebuilding the session; a back camera is never mirrored here.
     */
    private val isMirrorEnabled = object : Provider<Boolean> {
        override fun get(): Boolean {
            //only front facing mirror is enabled.
            return cameraInfo.cameraCharacteristics.isFacingFront() && movieMode.isFrontMirrorEnabled.get()
        }
    }

    /**
     * 自动闪光模式下是否需要闪光
     */
    private val autoFlashFireNeeded = object : Provider<Boolean> {
        // Reads the flag that AECLuxCallBack updates, so the converged controller sees the latest
        // hysteresis decision at capture time.
        override fun get(): Boolean {
            return mNeedFlashFiredOnAuto
        }
    }


    /**
     * Starts as true, so auto flash fires until the first valid exposure index below 365 arrives.
     */
    private var mNeedFlashFiredOnAuto = true

    /**
     * 拍照后快速显示用的缩略图尺寸
     */
    private lateinit var thumbnailSize: Size

    /**
     * 用于保存照片的[ImageReader]
     */
    private var imageReader: BufferedSafeImageReader? = null

    /**
     * 用于超时拍照方案的图像获取
     */
    private val timeoutImageCapturer = ScreenFrameCapturer(onScreenFameAvailableListener = OnTimeoutImageAvailableListener())

    /**
     * 用于Converged模式下的超缩略图
     */
    private val convergedThumbnailCapturer = ScreenFrameCapturer(isBlurRequired = true, onScreenFameAvailableListener = OnConvergedThumbnailAvailableListener())

    /**
     * 用于截取预览图像并显示与界面上的截取器
     */
    private val screenShotImageCapturer = ScreenFrameCapturer()

    /**
     * 缩略图的[BlockingQueue]，在[MultiShotImageSaver]和[ScreenImageSaver]之间共享
     */
    internal var thumbnailImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque()

    /**
     * 超时拍照方案下获取图像的[BlockingQueue]，在[MultiShotImageSaver]和[ScreenImageSaver]之间共享
     */
    internal var timeoutImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque()

    /**
     * Tracks images between capture start and save; its listener switches the shutter button mode
     * when the multi-shot state changes.
     */
    private val multiShotCounter = MultiShotCounter(OnMultiShotCounterListener())

    /**
     * The three controllers built here only record the command executor; they take no session
     * until onConfigSession calls their init.
     */
    private val previewController: PreviewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.PREVIEW)
    private val afScanController: AFScanController = AFScanController(this, cameraCommandExecutor, this)
    private val aeScanController: AEScanController = AEScanController(cameraInfo, cameraCommandExecutor)

    /**
     * Assigned in the init block below rather than inline, because it needs
     * afScanController.meteringParameters and the listeners defined on this instance.
     */
    private val convergedImageCaptureController: ConvergedImageCaptureController
    /**
     * Kept as a field, unlike the other detectors, so the screen-flash show and hide callbacks can
     * switch it off and on later.
     */
    private var  cctStateDetector : CCTStateDetector? = null

    /**
     * Kotlin runs initializers and init blocks in declaration order, so afScanController must stay
     * declared above this block or its metering parameters would not exist yet.
     */
    init {
        Logger.d(TAG, "New movie camera instance.")

        //init controller
        convergedImageCaptureController = ConvergedImageCaptureController(this, cameraCommandExecutor,
                movieMode.flashModeProvider, movieMode.isTakePictureSoundEnabled,
                afScanController.meteringParameters, this,
                autoFlashFireNeeded = autoFlashFireNeeded,
                screenFlash = movieMode.screenFlash,
                cctStateProvider = movieMode.cctStateProvider)
        // The sound player comes from the mode's activity; the controller also receives the
        // take-picture-sound switch as a provider.
        convergedImageCaptureController.configSoundPlay(movieMode.cameraActivity.soundPlayer)
    }

    private val flashModeController: FlashModeController = FlashModeController(cameraCommandExecutor, movieMode.flashModeProvider)
    private val cpuPerfController: CpuPerfController = CpuPerfController(cameraCommandExecutor, 2)

    init {
        // Resets the analytics zoom value to 1 for each new instance; setZoom is unsupported here,
        // so it never changes after this.
        AnalyticsHelper.setZoomParamsAnalytics(1f)
    }

    /**
     * A getter, not a stored value, so each read returns the mode's current orientation provider.
     */
    private val deviceOrientation: Provider<Int>
        get() = movieMode.deviceOrientation


    /**
     * 关闭相机前释放各控制器以及[BufferedSafeImageReader]
     */
    override fun beforeCloseCamera() {
        // Parent cleanup runs first; the controllers and the reader are released afterwards, and
        // the reader close is skipped when setImageSize never ran.
        super.beforeCloseCamera()
        afScanController.release()
        convergedImageCaptureController.release()
        flashModeController.release()
        // Only the JPEG reader is closed here; the capturers stay referenced through getRenderers.
        imageReader?.close()
    }

    /**
     * 设置图像的分辨率
     * 更新保存照片时所用到的[ImageReader]
     */
    fun setImageSize(imageSize: Size, previewSize: Size, thumbnailSize: Size) {
        // Closes any earlier reader, so calling this again on a resize does not leave the old JPEG
        // surface open.
        imageReader?.close()

        this.thumbnailSize = thumbnailSize

        // The reader buffers up to 30 JPEG images at once and delivers them on the shared
        // image-reader thread.
        imageReader = BufferedSafeImageReader(ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.JPEG, 30), ThreadManager.imageReaderHandler)

        //设置显示超时图像的比例
        val timeoutImageLength = Math.min(previewSize.width, previewSize.height)
        // Capturer sizes are passed short side first whatever the input orientation: a 1920x1080
        // preview gives setSize(1080, 1920), and so does 1080x1920.
        val timeoutImageWidth = Math.max(previewSize.width, previewSize.height)
        timeoutImageCapturer.setSize(timeoutImageLength, timeoutImageWidth)
        Logger.d(TAG, "Set timeout image size: width = $timeoutImageLength; height = $timeoutImageWidth")

        // A zero width or height means no thumbnail size was given, so the parent derives one from
        // the full image size; the stored thumbnailSize field keeps the raw value passed in, and
        // that raw value is what reaches the capture template.
        val mThumbnailSize = if (thumbnailSize.width == 0 || thumbnailSize.height == 0) {
            getThumbnailSize(imageSize)
        } else {
            thumbnailSize
        }
        //设置捕获缩略图的比例
        Logger.d(TAG, "Set capture thumbnail size: width = ${mThumbnailSize.width}; height = ${mThumbnailSize.height}")
        val thumbnailImageLength = Math.min(mThumbnailSize.width, mThumbnailSize.height)
        val thumbnailImageWidth = Math.max(mThumbnailSize.width, mThumbnailSize.height)

        // This capturer was built with blurring enabled, so the converged thumbnail is a blurred
        // frame at thumbnail size rather than at preview size.
        convergedThumbnailCapturer.setSize(thumbnailImageLength, thumbnailImageWidth)

        //设置捕获预览图像（截屏）的比例
        val screenImageLength = Math.min(previewSize.width, previewSize.height)
        val screenImageWidth = Math.max(previewSize.width, previewSize.height)
        // Screenshots use the same short-side-first preview dimensions as the timeout capturer.
        screenShotImageCapturer.setSize(screenImageLength, screenImageWidth)
        Logger.d(TAG, "Set screen Shot image size: width = $screenImageLength; height = $screenImageWidth")
    }

    /**
     * 获取此模式下需要添加的渲染组件列表
     */
    fun getRenderers(): List<GLRendererManager.Renderer> {
        // Returns a fresh list of the three capturers on each call; they must be registered with
        // the GL renderer before capture or screenshot calls can yield frames.
        val renderers = ArrayList<GLRendererManager.Renderer>()
        renderers.add(convergedThumbnailCapturer)
        renderers.add(timeoutImageCapturer)
        renderers.add(screenShotImageCapturer)
        return renderers
    }

    /**
     * 通过向父类注册回调的方式提供拍照获取图像的[Surface]
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        // Fails with a null-pointer error if setImageSize has not run yet, because the JPEG reader
        // surface is the only output this class adds.
        return arrayListOf(imageReader!!.surface)
    }


    /**
     * 调用[MCameraDevice.createCaptureSession]创建会话
     */
    override fun onCreateSession(cameraDevice: MCameraDevice, outputs: List<Surface>, stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        // The passed outputs already contain the reader surface from onCreateSurfaces along with
        // the parent's preview surfaces.
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    /**
     * 提供需要保存数据的[ImageBuffer]
     */
    private fun getImageBuffers(): List<ImageBuffer> {
        // Only the JPEG reader feeds MultiShotImageSaver; screen captures go through the bitmap
        // queues instead.
        return ArrayList<ImageBuffer>().apply {
            add(imageReader!!)
        }
    }

    /**
     * Called once the session is configured: it builds every template and initializes every
     * controller, so a new session always gets fresh templates and detectors.
     */
    override fun onConfigSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession, commandExecutor: CameraCommandExecutor,
                                 cameraHandler: Handler, majorPreviewSurface: Surface, backupPreviewSurface: Surface?) {
        //获取Activity的Context
        val context = movieMode.context ?: run {
            Logger.e(TAG, "Failed to config session for context is null.")
            // Returning here leaves all controllers uninitialized, so preview and capture calls
            // for this session have no templates to use.
            return
        }
        //初始化图像保存回调
        val callback = OnMultiShotImageSaveListener()

        //初始化MultiShotImageSaver
        val multiShotImageSaver = MultiShotImageSaver(context, getImageBuffers(), thumbnailImageQueue, timeoutImageQueue, callback)

        //初始化脸部回调
        val faceDetector = FaceDetector(cameraInfo.cameraCharacteristics, FaceDetectionCallback(), movieMode.aspectRatio.get().value)
        //初始化AECLux回调
        val aecLuxCallBack = AECLuxDetector(AECLuxCallBack())
        //初始化lightState回调
        val lightStateDetector = LightStateDetector(LightStateCallback())
        //初始化CCT回调
        val cctDetector = CCTDetector(CCTCallBack())
        //初始化CCTState回调
        cctStateDetector = CCTStateDetector(CCTStateCallBack())
        //初始化RTBStatus回调
        val rtbDetector = RTBDetector(RTBStatusCallBack())
        //初始化LutWeight回调
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
        //初始化DRIndex回调
        val frameExpindexDetector = FrameExpindexDetector(FrameExpindexCallBack())

        // Each add wraps the template made by the previous layer, so order sets nesting: flash,
        // then mirror, AF, AE, with the base movie template outermost.
        val basePreviewBuilder = RequestTemplate.Builder(cameraDevice)

        //配置闪光灯
        val flashModeProvider = movieMode.flashModeProvider
        // convertOnToTorch makes the preview layer treat the flash-on mode as torch.
        basePreviewBuilder.add { requestTemplate ->
            FlashModeRequestTemplate(requestTemplate, flashModeProvider, movieMode.cameraFacing, convertOnToTorch = true)
        }

        //配置镜像
        basePreviewBuilder.add { requestTemplate ->
            MirrorRequestTemplate(requestTemplate, isMirrorEnabled)
        }

        // The AF and AE parameter objects are taken once and shared, so later tap updates through
        // the controllers change what these templates send.
        val afMeteringParameters = afScanController.meteringParameters
        //配置AF
        basePreviewBuilder.add { requestTemplate ->
            AFScanRequestTemplate(requestTemplate, cameraInfo, afMeteringParameters, ZoomedCropRegion(cameraInfo))
        }

        // Each scan template gets its own ZoomedCropRegion built from the camera info.
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        //配置AE
        basePreviewBuilder.add { requestTemplate ->
            AEScanRequestTemplate(requestTemplate, cameraInfo, aeMeteringParameters,
                    ZoomedCropRegion(cameraInfo), aeExposureValue)
        }

        //配置基础的预览
        basePreviewBuilder.add { requestTemplate ->
            MovieBaseRequestTemplate(requestTemplate, cameraInfo,
                    movieMode.portraitPreviewParams, movieMode.fdSettingsParams).apply {
                // Only the preview surface is a target of the base template; the JPEG surface is
                // added to the capture template alone, so preview frames never enter the reader.
                addTarget(majorPreviewSurface)
                addCaptureCallback(faceDetector)
                addCaptureCallback(aecLuxCallBack)
                addCaptureCallback(cctDetector)
                // Every detector is attached as a capture callback, so each one sees every
                // completed result of requests built from this template.
                addCaptureCallback(cctStateDetector!!)
                addCaptureCallback(lightStateDetector)
                addCaptureCallback(rtbDetector)
                addCaptureCallback(lutWeightDetector)
                addCaptureCallback(frameExpindexDetector)
            }
        }
        //在输出流准备好且最基础的参数配置完成之后，通过此TemplatePreviewBuilder创建基础Template和预览Template
        val baseTemplate = basePreviewBuilder.build()
        // Preview and capture templates share the same base object, so base-level changes made by
        // the AF, AE and flash controllers affect both.
        val previewTemplate = MoviePreviewRequestTemplate(baseTemplate)
        //在基础模板上配置拍照相关的参数，这些配置内容并不会影响到预览
        val captureTemplate = MovieCaptureRequestTemplate(baseTemplate,
                movieMode.portraitCaptureParams,
                movieMode.faceBeautyParams,
                movieMode.filterParams,
                movieMode.faceAlgoParams,
                cameraInfo.cameraCharacteristics,
                deviceOrientation,
                thumbnailSize).apply {
            // A non-null assertion again; the capture request writes into the reader created by
            // setImageSize.
            addTarget(imageReader!!.surface)
        }

        //注册预览初始化
        previewController.init(captureSession, previewTemplate)
        //注册AF Scan初始化
        afScanController.init(captureSession, baseTemplate, previewTemplate)
        //注册AE Scan初始化
        aeScanController.init(captureSession, baseTemplate, previewTemplate)
        //初始化ConvergedImageCaptureController
        convergedImageCaptureController.init(captureSession, previewTemplate, captureTemplate, multiShotImageSaver, null, null)

        //注册截屏拍照初始化
        convergedImageCaptureController.initCaptureOnScreen(captureSession,
                previewTemplate,
                screenShotImageCapturer,
                ScreenImageSaver(context,
                        thumbnailImageQueue,
                        timeoutImageQueue,
                        OnScreenImageSaverListener(),
                        movieMode.screenFlash,
                        movieMode.flashModeProvider))

        //注册闪光灯配置
        flashModeController.init(captureSession, baseTemplate)

        //注册CPU配置
        cpuPerfController.init(captureSession, previewTemplate)
    }

    /**
     * The two paths switch the CPU controller between its capture and preview profiles; the caller
     * must pair them.
     */
    fun startFiringCpu() {
        cpuPerfController.partyPanoCapture()
    }

    fun stopFiringCpu() {
        cpuPerfController.partyPanoPreview()

    }

    /**
     * Issues the preview request built in onConfigSession; before that it has no template to send.
     */
    override fun onStartPreview() {
        previewController.startPreview()
    }


    /**
     * Each session start clears the first-frame flag, so the converged controller waits until
     * onFirstFrameAvailable sets it.
     */
    override fun beforeStartSession() {
        super.beforeStartSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
        // The multi-shot count comes from a system property and defaults to 0 when it is unset.
        multiShotCounter.resetShotCount(SystemProperties.getInt("sys.meitu.multishot.cnt", 0))
    }

    override fun beforeStopSession() {
        super.beforeStopSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
    }

    /**
     * Marks capture as ready only after the parent has handled the first frame.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
    }

    /**
     * The camera counts as busy while either the parent has work in flight or a converged capture
     * is still running.
     */
    override fun isInFlight(): Boolean {
        Logger.d(TAG, "${super.isInFlight()} ${convergedImageCaptureController.isCapturing}")
        return super.isInFlight() || convergedImageCaptureController.isCapturing
    }

    fun getCounting() : Int {
        return multiShotCounter.counting
    }

    /**
     * Each saved multi-shot image releases one pending slot taken in onConvergedImageCaptureStart.
     */
    override fun onMultiShotImageSaved(uri: Uri?, path: String?) {
        super.onMultiShotImageSaved(uri, path)
        multiShotCounter.decreasePendingImages(1)
    }

    /**
     * Counts one pending image per capture start; the slot is released either by
     * onMultiShotImageSaved or by OnScreenImageSaverListener.onImageSaved.
     */
    override fun onConvergedImageCaptureStart() {
        super.onConvergedImageCaptureStart()
        multiShotCounter.increasePendingImages(1)
    }

    override fun onConvergedImageCaptureExposure(isScreenFlash: Boolean) {
        super.onConvergedImageCaptureExposure(isScreenFlash)
        val facingFront = cameraInfo.cameraCharacteristics.isFacingFront()
        // The thumbnail is mirrored only for a back camera without screen flash; with a front
        // camera or screen flash, needMirrored is false. The timeout capturer always uses its
        // default for this argument.
        val needMirrored = !facingFront && !isScreenFlash
        convergedThumbnailCapturer.capture(deviceOrientation, isMirrorEnabled, facingFront, needMirrored)
        timeoutImageCapturer.capture(deviceOrientation, isMirrorEnabled, facingFront)
    }

    /**
     * Clears tap focus and metering once the shutter fires, so the next shot starts from automatic
     * AF and AE.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        cancelAutoFocus()
    }

    /**
     * The CCT state detector stays disabled while the screen flash lights the scene and is enabled
     * again when the flash hides.
     */
    override fun onConvergedImageCaptureScreenFlashShow(show: Boolean) {
        super.onConvergedImageCaptureScreenFlashShow(show)
        cctStateDetector?.setEnabled(false)
    }
    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        cctStateDetector?.setEnabled(true)
    }

    fun capture() {
        convergedImageCaptureController.capture()
    }

    /**
     * A screenshot capture: it uses the screen capturer and ScreenImageSaver set up in
     * onConfigSession instead of the JPEG reader.
     */
    fun captureOnScreen(needFlash: Boolean) {
        convergedImageCaptureController.captureOnScreen(deviceOrientation, isMirrorEnabled, needFlash)
    }

    /**
     * AE测光
     */
    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        // The crop region is rebuilt on each tap from the camera info before the tap point is
        // mapped into it.
        aeScanController.updateAE(x, y, previewArea, ZoomedCropRegion(cameraInfo))
    }

    /**
     * AF功能
     */
    override fun autoFocus(x: Float, y: Float, previewArea: Rect, longPressed: Boolean) {
        // The longPressed argument is ignored; a long press focuses the same way as a tap.
        afScanController.autoFocus(x, y, previewArea)
    }

    /**
     * Only re-issues the preview request, exactly as onStartPreview does, so changed preview
     * parameters go out again.
     */
    fun setCurrentBlurLevel() {
        previewController.startPreview()
    }

    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
        // Resets the mode's AE-driven makeup alpha to 0 and its focus UI along with both scans.
        movieMode.changeMakeupAlphaByAE(0)
        movieMode.resetFocusState()
    }

    /**
     * AE功能
     */
    override fun setAEExposureValue(index: Int) {
        aeScanController.setAEExposureValue(index)
    }

    /**
     * Any zoom call throws, so callers must not offer zoom in this mode.
     */
    override fun setZoom(zoomRatio: Float, smooth: Boolean) {
        throw NotImplementedError("setZoom() is not supported.")
    }

    private inner class OnMultiShotImageSaveListener : MultiShotImageSaver.OnImageSaveListener {

        /**
         * Saved JPEGs update the mode's thumbnail URI and bitmap; the pending count is lowered
         * separately in onMultiShotImageSaved.
         */
        override fun onSaveImageSuccess(uri: Uri, isMultiShot: Boolean, thumbnailBitmap: Bitmap) {
            movieMode.thumbnailManager.updateUri(uri)
            movieMode.thumbnailManager.updateThumbnail(thumbnailBitmap)
        }

        override fun onSaveImageFailure() {
            super.onSaveImageFailure()
        }
    }

    /**
     * Each timeout frame is queued on the camera thread, cropped to film proportions first when
     * film mode is on; the unbounded deque means put does not wait for room.
     */
    private inner class OnTimeoutImageAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            runOnCameraThread {
                if (movieMode.view.isFilmModeOpened) {
                    val newBitmap = createFilmAspectRatioBitmap(frame)
                    timeoutImageQueue.put(newBitmap)
                } else {
                    timeoutImageQueue.put(frame)
                }
            }
        }
    }


    /**
     * Same flow as the timeout listener, but it fills the thumbnail queue that both savers read.
     */
    private inner class OnConvergedThumbnailAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {

        override fun onScreenFrameAvailable(frame: Bitmap) {
            runOnCameraThread {
                if (movieMode.view.isFilmModeOpened) {
                    val newBitmap = createFilmAspectRatioBitmap(frame)
                    thumbnailImageQueue.put(newBitmap)
                } else {
                    thumbnailImageQueue.put(frame)
                }
            }
        }
    }

    private inner class OnScreenImageSaverListener : ScreenImageSaver.OnImageSaveListener {
        /**
         * Screenshot bitmaps get the same film crop as queued frames, so all outputs match while
         * film mode is on.
         */
        override fun convertBitmap(bitmap: Bitmap): Bitmap {
            return if (movieMode.view.isFilmModeOpened) {
                createFilmAspectRatioBitmap(bitmap)
            } else {
                bitmap
            }
        }

        /**
         * Screenshot saves release a pending slot here, because these images never pass through
         * onMultiShotImageSaved.
         */
        override fun onImageSaved(uri: Uri, thumbnailBitmap: Bitmap) {
            multiShotCounter.decreasePendingImages(1)

            movieMode.thumbnailManager.updateUri(uri)
            movieMode.thumbnailManager.updateThumbnail(thumbnailBitmap)
        }
    }

    private inner class OnMultiShotCounterListener : MultiShotCounter.OnCounterListener {

        /**
         * Count changes are ignored; only the state change below is acted on.
         */
        override fun onCountChange(count: Int) {
        }

        /**
         * GIF mode wins over multi-shot: in GIF mode the type is 3 whether or not a burst is
         * running, otherwise it is 1 during a burst and 2 when the burst ends.
         */
        override fun onMultiShotStateChange(isInMultiShot: Boolean) {
            // 1: 开始拍摄, 3: GIF拍摄, 2: 结束拍摄
            val imageCaptureType = if (isInMultiShot && !movieMode.view.isGifModeOpen) {
                1
            } else if (movieMode.view.isGifModeOpen) {
                3
            } else {
                2
            }
            movieMode.setShutterButtonMode(imageCaptureType)

        }
    }

    /**
     * 检测FrameExpindexCallBack的结果并回调给上层
     */
    private inner class FrameExpindexCallBack : Updatable<Float> {
        /**
         * NaN and null indices are dropped before the value reaches the mode.
         */
        override fun update(t: Float?) {
            if (t == null || t.isNaN()) {
                return
            }
            movieMode.onFrameExpindexDetection(t)
        }
    }

    /**
     * 检测FaceData的结果并回调给上层
     */
    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        /**
         * Forwards the frame timestamp with the face list, which may be null.
         */
        override fun update(timestamp: Long?, faces: List<FaceData>?) {
            movieMode.onFaceDetection(timestamp!!, faces)
        }
    }

    /**
     * 检测AECLux的结果并回调给上层
     */
    private inner class AECLuxCallBack : Updatable<Float> {
        /**
         * Null or NaN values are dropped before they can change the flash flag. Example: with the
         * flag false, 380 sets it true; it then stays true until a value below 365, such as 360,
         * arrives.
         */
        override fun update(t: Float?) {
            if (t == null || t.isNaN()) {
                return
            }

            //We use a threshold interval in case of oscillation in
            //exposureindex near threshold value we not fire flash.
            if (!mNeedFlashFiredOnAuto && t >= AUTO_FLASH_FIRE_THRESHOLD_HI) {
                mNeedFlashFiredOnAuto = true
            } else if (mNeedFlashFiredOnAuto && t < AUTO_FLASH_FIRE_THRESHOLD_LOW) {
                mNeedFlashFiredOnAuto = false
            }

            // The mode receives every valid value, whether or not the flash flag changed.
            movieMode.onAECLuxDetection(t)
        }
    }

    /**
     * 检测LightState的结果并回调给上层
     */
    private inner class LightStateCallback : Updatable<LightState> {
        /**
         * The LightState, CCT and CCTState callbacks below all drop nulls and pass every other
         * value to the mode.
         */
        override fun update(t: LightState?) {
            if (t == null) {
                return
            }
            movieMode.onLightStateDetection(t)
        }
    }

    /**
     * 检测CCT的结果并回调给上层
     */
    private inner class CCTCallBack : Updatable<Int> {
        override fun update(t: Int?) {
            if (t == null) {
                return
            }
            movieMode.onCCTDetection(t)
        }
    }

    private inner class CCTStateCallBack : Updatable<CCTState> {
        override fun update(t: CCTState?) {
            if (t == null) {
                return
            }
            movieMode.onCCTStateDetection(t)
        }
    }

    /**
     * 检测RTBStatus的结果并回调给上层
     */
    private class RTBDetector(private val callBack: RTBStatusCallBack) : MCameraCaptureSession.CaptureCallback {
        /**
         * A plain nested class, so it holds no reference to the camera; it reaches the mode only
         * through the callback it was given.
         */
        override fun onCaptureCompleted(session: MCameraCaptureSession, request: MCaptureRequest, result: MTotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            // The vendor status key is read on each completed frame, and the callback runs only
            // when the result contains it.
            result.get(MCaptureResult.MEITU_PORTRAIT_RTB_STATUS)?.let {
                callBack.update(it)
            }
        }
        /**
         * The remaining overrides only call the parent implementation.
         */
        override fun onCaptureStarted(session: MCameraCaptureSession, request: MCaptureRequest, timestamp: Long, frameNumber: Long) {
            super.onCaptureStarted(session, request, timestamp, frameNumber)
        }

        override fun onCaptureSequenceCompleted(session: MCameraCaptureSession, sequenceId: Int, frameNumber: Long) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
        }

        override fun onCaptureSequenceAborted(session: MCameraCaptureSession, sequenceId: Int) {
            super.onCaptureSequenceAborted(session, sequenceId)
        }

        override fun onCaptureProgressed(session: MCameraCaptureSession, request: MCaptureRequest, partialResult: MCaptureResult) {
            super.onCaptureProgressed(session, request, partialResult)
        }

        override fun onCaptureFailed(session: MCameraCaptureSession, request: MCaptureRequest, failure: MCaptureFailure) {
            super.onCaptureFailed(session, request, failure)
        }

        override fun onCaptureBufferLost(session: MCameraCaptureSession, request: MCaptureRequest, target: Surface, frameNumber: Long) {
            super.onCaptureBufferLost(session, request, target, frameNumber)
        }

    }

    /**
     * 检测RTBStatus的结果的回调的函数信息
     */
    private inner class RTBStatusCallBack : Updatable<Int> {
        /**
         * Safe to assert non-null, since RTBDetector calls this only with a value it found; the
         * status goes to the mode as a hint.
         */
        override fun update(t: Int?) {
            movieMode.onShowHint(t!!)
        }
    }

    /**
     * 检测LutWeight的结果并回调给上层
     */
    private inner class LutWeightCallBack : Updatable<FloatArray> {
        /**
         * A null weight array is ignored; any other array goes to the mode as given.
         */
        override fun update(t: FloatArray?) {
            if (movieMode == null || t == null) {
                return
            }
            movieMode.onLutWeightDetection(t)
        }

    }


    /**
     * Draws black bars straight onto the passed bitmap, since Paint defaults to opaque black, and
     * then returns a 16:9 crop of it. Example: for 1440x1080, f = (1080 - 1440/2.35)/2 = 233.6 and
     * i = (1080 - 810)/2 = 135, so the result is 1440x810 with about 98.6 px of bar left at top
     * and bottom, framing a 2.35:1 strip.
     */
    fun createFilmAspectRatioBitmap(bitmap: Bitmap): Bitmap {
        var createBitmap: Bitmap = bitmap
        return if (createBitmap.width > createBitmap.height) {
            // The landscape branch letterboxes at the top and bottom; each bar is half of the
            // height that a 2.35:1 strip of the full width does not use.
            val f = ((createBitmap.height.toDouble() - (createBitmap.width.toDouble() / 2.35)) / 2).toFloat()
            val canvas = Canvas(createBitmap)
            val paint = Paint()
            canvas.drawRect(0f, 0f, createBitmap.width.toFloat(), f, paint)
            canvas.drawRect(0f, createBitmap.height - f, createBitmap.width.toFloat(), createBitmap.height.toFloat(), paint)
            // Integer arithmetic gives the 16:9 crop offset; for a frame that is already 16:9,
            // such as 1920x1080, i is 0 and the full height is kept.
            val i = (createBitmap.height - ((createBitmap.width * 9) / 16)) / 2
            Bitmap.createBitmap(createBitmap, 0, i, createBitmap.width, createBitmap.height - (i * 2), null, true)
        } else {
            // The portrait branch mirrors the landscape one with the axes swapped, so the bars run
            // down the left and right sides.
            val f = ((createBitmap.width.toDouble() - (createBitmap.height.toDouble() / 2.35)) / 2).toFloat()
            val canvas = Canvas(createBitmap)
            val paint = Paint()
            canvas.drawRect(0f, 0f, f, createBitmap.height.toFloat(), paint)
            canvas.drawRect(createBitmap.width - f, 0f, createBitmap.width.toFloat(), createBitmap.height.toFloat(), paint)
            val i = (createBitmap.width - ((createBitmap.height * 9) / 16)) / 2
            // For 1080x1440, i = (1080 - 810)/2 = 135, giving an 810x1440 crop with the side bars
            // inside it.
            Bitmap.createBitmap(createBitmap, i, 0, createBitmap.width - (i * 2), createBitmap.height, null, true)
        }
    }
}
