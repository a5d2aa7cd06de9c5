/*
 * Runs a night-shot photo mode on a reprocessable camera2 session and picks one of two capture
 * paths for each shutter press. setImageSize must run first: it creates the JPEG reader, the YUV
 * reader and the reprocess input configuration that onCreateSurfaces and onCreateSession read.
 * onConfigSession then wires everything together. It layers request templates over one shared base
 * chain, creates an ImageWriter on the session's input surface, and initializes the converged,
 * night-shot, preview, AF and AE controllers. In capture(), a face seen in preview sends the shot
 * to the converged controller, and no face sends it to the night-shot controller. Frame capturers
 * on the GL renderer feed bitmap queues that the multi-shot saver reads, and a counter tracks
 * images between capture start and save.
 */
package com.elletia.camera.mode.photo.nightshot

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.SensorEvent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.InputConfiguration
import android.media.ImageReader
import android.media.ImageWriter
import android.net.Uri
import android.os.Handler
import android.os.SystemProperties
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.media.ConvergedImageCaptureSaver
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.MultiShotImageSaver
import com.elletia.camera.media.getThumbnailFromMediaStore
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.photo.nightshot.command.NightShotCaptureCommand
import com.elletia.camera.mode.photo.nightshot.controller.NightShotCaptureController
import com.elletia.camera.mode.photo.nightshot.request.NightShotBaseRequestTemplate
import com.elletia.camera.mode.photo.nightshot.request.NightShotJpegDirectRequestTemplate
import com.elletia.camera.mode.photo.nightshot.request.NightShotPreviewRequestTemplate
import com.elletia.camera.mode.photo.nightshot.request.NightShotYuvCaptureRequestTemplate
import com.elletia.camera.mode.photo.nightshot.request.ReprocessJpegRequestTemplate
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.feature.util.DebugInfo
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MTotalCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.MultiShotCounter
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.util.NullableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

/**
 * Implements OnNightShotProcessListener and passes itself to the night-shot controller in
 * onConfigSession, so the pre-process and process callbacks below come back from that controller.
 */
open class NightShotCamera(
    private val nightShotMode: NightShotMode,
    cameraInfo: MCameraInfo,
    cameraHandler: Handler,
    cameraDevice: MCameraDevice
) : CameraBase(nightShotMode, cameraInfo, cameraHandler, cameraDevice),
    NightShotCaptureCommand.OnNightShotProcessListener {

    /**
     * JPEG reader with 5 buffers. It is the target of both the direct JPEG template and the
     * reprocess JPEG template, and getImageBuffers hands it to both savers.
     */
    private lateinit var imageReader: BufferedSafeImageReader

    //不压缩,不画水印的yuv图
    private lateinit var yuvImageReader: YuvImageReader
    /**
     * Tied to the current session's input surface. It is rebuilt in every onConfigSession and
     * closed and cleared when the session stops or the camera closes.
     */
    private var imageWriter : ImageWriter? = null
    /**
     * Built in setImageSize from the largest YUV input size. onCreateSession needs it, so
     * setImageSize has to come before session creation.
     */
    private lateinit var inputConfiguration: InputConfiguration

    //每个合成图的大小
    private lateinit var thumbnailSize: Size

    /**
     * Fed by the converged-thumbnail capturer, while the queue below is fed by the timeout
     * capturer. Both go to MultiShotImageSaver, and since the deques are unbounded, put never
     * blocks the capturer.
     */
    private val thumbnailImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque<Bitmap>()
    private val timeoutImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque<Bitmap>()

    /**
     * All three capturers start with zero sizes. setImageSize later gives real sizes to the
     * timeout and converged-thumbnail capturers.
     */
    private val screenFrameCapturer =
        ScreenFrameCapturer(0, 0, 0f, false, OnScreenShotAvailableListener())
    private val timeoutImageCapturer = ScreenFrameCapturer(
        0,
        0, 0f, false,
        OnTimeoutImageAvailableListener()
    )
    private val convergedThumbnailCapturer = ScreenFrameCapturer(
        0, 0, 0f, false,
        OnConvergedThumbnailAvailableListener()
    )

    /**
     * Rewritten on every face-detection result. capture() reads it to choose between the converged
     * path and the night-shot path.
     */
    private var isFaceDetected: Boolean = false

    /**
     * Goes up by one when a converged capture starts and down by one when a multi-shot image is
     * saved. Its limit is reset from a system property in beforeStartSession, and its state
     * changes switch the shutter's waiting state.
     */
    private val multiShotCounter = MultiShotCounter(OnMultiShotCounterListener(), 3)

    private val previewController: PreviewController
    /**
     * Assigned only in init and never reset in this class, which is why the code uses `!!` on it
     * throughout.
     */
    private var nightShotCaptureController: NightShotCaptureController? = null
    private val afScanController: AFScanController

    //AI拍照控制器
    private val convergedImageCaptureController: ConvergedImageCaptureController
    private val aeScanController: AEScanController

    /**
     * afScanController has to exist before convergedImageCaptureController, because the converged
     * controller is built with the AF controller's metering parameters.
     */
    init {
        Logger.d(TAG, "New nightShot camera instance.")

        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.PREVIEW)
        nightShotCaptureController = NightShotCaptureController()
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        convergedImageCaptureController = ConvergedImageCaptureController(
            this, cameraCommandExecutor, nightShotMode.flashModeProvider,
            nightShotMode.isTakePictureSoundEnabled, afScanController.meteringParameters,
            this
        )
        convergedImageCaptureController.configSoundPlay(nightShotMode.cameraActivity.soundPlayer)
        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
    }


    /**
     * This mode has no zoom, so any call here throws NotImplementedError instead of silently doing
     * nothing.
     */
    override fun setZoom(zoomRatio: Float, isFromTouch: Boolean) {
        throw NotImplementedError("setZoom() is not supported.")
    }

    /**
     * Passes the touch point to the AE controller together with a crop region built from the
     * current cameraInfo.
     */
    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(
            x,
            y, previewArea, ZoomedCropRegion(cameraInfo)
        )
    }

    /**
     * Drops null and NaN lux values, so the mode only ever sees real readings.
     */
    private val aecLuxCallBack = object : Updatable<Float> {
        override fun update(value: Float?) {
            if (value != null && !value.isNaN()) {
                nightShotMode.onAECLuxDetection(value)
            }
        }
    }

    /**
     * The timestamp is ignored. A null or empty face list clears isFaceDetected, which sends the
     * next capture down the night-shot path.
     */
    private val faceDetectionCallback = object : Updatable2<Long, List<FaceData>?> {
        override fun update(timeStamp: Long?, faces: List<FaceData>?) {
            nightShotMode.onFaceDetection(faces)
            isFaceDetected = faces != null && !faces.isEmpty()
        }

    }

    private val deviceOrientation: Provider<Int>
        get() = nightShotMode.deviceOrientationProvider

    /**
     * A night-shot capture is only aborted when no converged capture is running. quitCapture runs
     * before abortCaptures so the controller stops first, and the converged controller is released
     * in every case.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        if (!convergedImageCaptureController.isCapturing) {
            if (nightShotCaptureController!!.isCapturing()) {
                Logger.d(TAG, "call abort capture")
                quitCapture()
                val session = cameraCaptureSession
                session?.abortCaptures()
            }
        }
        convergedImageCaptureController.release()
    }

    /**
     * The writer is closed before the readers. The readers are lateinit, so closing them needs
     * setImageSize to have run.
     */
    override fun afterCloseCamera() {
        Logger.d(TAG, "afterCloseCamera")
        super.afterCloseCamera()
        afScanController.release()
        nightShotCaptureController?.destroy()
        if (imageWriter != null) {
            imageWriter!!.close()
            imageWriter = null
        }
        imageReader.close()
        yuvImageReader.close()
    }

    //关掉session的时候做
    override fun afterStopSession() {
        // Only the writer is dropped here, because it belongs to the session's input surface. The
        // readers stay for the next session.
        Logger.d(TAG, "afterStopSession")
        super.afterStopSession()
        if (imageWriter != null) {
            imageWriter!!.close()
            imageWriter = null
        }
    }

    /**
     * Builds a fresh list on each access, in this order: converged thumbnail, timeout image,
     * screen frame.
     */
    val renderers: List<GLRendererManager.Renderer>
        get() {
            val renderers: MutableList<GLRendererManager.Renderer> = ArrayList()
            renderers.add(convergedThumbnailCapturer)
            renderers.add(timeoutImageCapturer)
            renderers.add(screenFrameCapturer)
            return renderers
        }

    /**
     * For example, an image of 4000x3000 and a preview of 1920x1080 with a zero thumbnail size
     * give a timeout size of 1080x1920 and a thumbnail size of 150x200.
     */
    fun setImageSize(imageSize: Size, previewSize: Size, thumbnailSize: Size) {
        this.thumbnailSize = thumbnailSize
        imageReader = BufferedSafeImageReader(
            ImageReader.newInstance(
                imageSize.width,
                imageSize.height, ImageFormat.JPEG, 5
            ), ThreadManager.imageReaderHandler
        )
        Logger.d(
            TAG,
            "nightShot required size = " + imageSize.width + " X " + imageSize.height
        )
        // The YUV reader and the input configuration use the largest reprocess input size rather
        // than imageSize, so the YUV frames match the session's input format. The YUV reader holds
        // up to 30 images.
        val maxImageSize = getMaxSupportedSize()

        inputConfiguration = InputConfiguration(maxImageSize.width, maxImageSize.height, ImageFormat.YUV_420_888)
        yuvImageReader = YuvImageReader(
            ImageReader.newInstance(
                maxImageSize.width, maxImageSize.height,
                ImageFormat.YUV_420_888, 30
            )
        )
        // The short side is always passed first, so the capturers get portrait-ordered sizes
        // whatever the preview's orientation.
        val previewShortSide = previewSize.width.coerceAtMost(previewSize.height)
        val previewLongSide = previewSize.width.coerceAtLeast(previewSize.height)
        timeoutImageCapturer.setSize(previewShortSide, previewLongSide)
        Logger.d(
            TAG, "Set timeout image size: width = "
                    + previewShortSide + "; height = " + previewLongSide
        )
        // If the thumbnail width or height is zero, the size is derived from imageSize instead.
        var captureThumbnailSize = thumbnailSize
        if (thumbnailSize.width == 0 || thumbnailSize.height == 0) {
            captureThumbnailSize = getThumbnailSize(imageSize)
        }
        Logger.d(
            TAG, "Set capture thumbnail size: width = " + captureThumbnailSize.width
                    + "; height = " + captureThumbnailSize.height
        )
        val thumbnailShortSide = captureThumbnailSize.width
            .coerceAtMost(captureThumbnailSize.height)
        val thumbnailLongSide = captureThumbnailSize.width
            .coerceAtLeast(captureThumbnailSize.height)
        convergedThumbnailCapturer.setSize(thumbnailShortSide, thumbnailLongSide)
    }

    private fun getMaxSupportedSize(): Size {
        val sizeMap = cameraInfo.cameraCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Takes the largest YUV reprocess input size by area; a missing stream
        // configuration map throws here.
        return sizeMap!!.getInputSizes(ImageFormat.YUV_420_888)
            .maxByOrNull { it.width.toLong() * it.height }!!
    }

    /**
     * Scales the longer side down to 200 and swaps the axes. For 4000x3000, ratio = 200/4000 =
     * 0.05, giving Size(3000*0.05, 4000*0.05) = 150x200.
     */
    private fun getThumbnailSize(size: Size): Size {
        val height = size.height
        val width = size.width
        val ratio = 200f / width.coerceAtLeast(height)
        return Size((height * ratio).toInt(), (width * ratio).toInt())
    }

    /**
     * Only the two reader surfaces are listed here; the preview surface reaches onConfigSession
     * separately.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        val surfaceList: MutableList<Surface> = ArrayList()
        surfaceList.add(imageReader.surface)
        surfaceList.add(yuvImageReader.surface)
        return surfaceList
    }

    /**
     * A reprocessable session is needed so that YUV frames can be sent back through imageWriter.
     * cameraHandler is unused here.
     */
    override fun onCreateSession(
        cameraDevice: MCameraDevice, outputs: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler
    ) {
        cameraDevice.createReprocessableCaptureSession(inputConfiguration, outputs, stateCallback)
    }

    override fun onConfigSession(
        cameraDevice: MCameraDevice,
        captureSession: MCameraCaptureSession, commandExecutor: CameraCommandExecutor,
        cameraHandler: Handler, majorPreviewSurface: Surface,
        minorPreviewSurface: Surface?
    ) {
        // Returning here leaves every controller uninitialized for this session.
        if(nightShotMode.getContext() == null){
            Logger.e(TAG,"error:fragment is detached")
            return
        }
        val context = nightShotMode.getContext()!! //fragment detach之后,这里会爆空指针
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientationProvider = nightShotMode.deviceOrientationProvider

        // 初始化人脸检测监听器
        val faceDetector = FaceDetector(
            cameraCharacteristics,
            faceDetectionCallback, nightShotMode.aspectRatio.get().value
        )

        // 初始化AEC-Lux监听器
        val aecLuxDetector = AECLuxDetector(
            aecLuxCallBack
        )

        // 初始化通用的Preview请求
        val afMeteringParameters = afScanController.meteringParameters
        // Metering parameters and the exposure value are read once, at configuration time, and
        // fixed into the templates.
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val ae = aeScanController.getAEExposureValue()
        val fdSettingsParams = nightShotMode.fdSettingsParams
        val portraitParams = nightShotMode.portraitParams
        val builder = RequestTemplate.Builder(
            cameraDevice
        )
        // Each add wraps the template before it, so the chain runs base, then AF, then AE. Only
        // the base layer targets the preview surface and attaches the face and lux callbacks.
        builder.add { previousTemplate: RequestTemplate ->
            val previewTemplate: RequestTemplate = NightShotBaseRequestTemplate(
                previousTemplate, nightShotMode.portraitParams,
                fdSettingsParams
            )
            previewTemplate.addTarget(majorPreviewSurface)
            previewTemplate.addCaptureCallback(faceDetector)
            previewTemplate.addCaptureCallback(aecLuxDetector)
            previewTemplate
        }
        builder.add { previousTemplate: RequestTemplate ->
            AFScanRequestTemplate(
                previousTemplate, this@NightShotCamera.cameraInfo, afMeteringParameters,
                ZoomedCropRegion(this@NightShotCamera.cameraInfo)
            )
        }
        builder.add { previousTemplate: RequestTemplate ->
            AEScanRequestTemplate(
                previousTemplate, this@NightShotCamera.cameraInfo, aeMeteringParameters,
                ZoomedCropRegion(this@NightShotCamera.cameraInfo), ae
            )
        }
        // This one chain is the shared base for the preview, direct JPEG and YUV capture
        // templates, and it is also handed to the AF and AE controllers.
        val requestTemplate = builder.build()
        val previewRequestTemplate = NightShotPreviewRequestTemplate(
            requestTemplate
        )

        //AI拍照 request设置
        val convergedImagePreviewRequestTemplate = NightShotJpegDirectRequestTemplate(
            requestTemplate,
            nightShotMode.faceBeautyParams, nightShotMode.faceAlgoParams,
            cameraCharacteristics,
            deviceOrientationProvider,
            thumbnailSize
        )
        // Direct JPEG output lands in imageReader, the same reader that receives reprocess output.
        convergedImagePreviewRequestTemplate.addTarget(imageReader.surface)
        // Reads the bitmaps that the thumbnail and timeout capturers queue during converged
        // captures, and tags each saved image through ExifEditor.
        val timeoutImageSaveProcessor = MultiShotImageSaver(
            context,
            getImageBuffers(), thumbnailImageQueue, timeoutImageQueue,
            OnMultiShotImageSaveListener(),
            exifEditor = ExifEditor()
        )
        val convergedImageSaver = ConvergedImageCaptureSaver(
            context, getImageBuffers(), OnConvergedImageSaveListener()
        )
        // Both optional collaborators are passed as null on purpose.
        convergedImageCaptureController.init(
            captureSession, previewRequestTemplate,
            convergedImagePreviewRequestTemplate, timeoutImageSaveProcessor,
            null,  //这里直接为null
            null
        )
        val captureRequestTemplate = NightShotYuvCaptureRequestTemplate(
            requestTemplate
        )
        captureRequestTemplate.addTarget(yuvImageReader.surface)
        // Made from cameraCaptureSession's input surface with up to 5 images. It has to exist
        // before the night-shot controller's init, which takes it with `!!`.
        imageWriter = ImageWriter.newInstance(cameraCaptureSession!!.inputSurface, 5)
        nightShotCaptureController!!.init(
            captureSession, previewRequestTemplate,
            captureRequestTemplate, yuvImageReader, imageWriter!!,
            convergedImageSaver, nightShotMode.isWaterMarkEnabled,
            deviceOrientationProvider, nightShotMode.aspectRatio, this
        )
        // The reprocess chain is built on the night-shot controller's result provider, since
        // camera2 reprocess requests derive from an earlier TotalCaptureResult.
        val resultProvider: NullableProvider<MTotalCaptureResult> =
            nightShotCaptureController!!.getResultProvider()
        val reprocessBuilder = RequestTemplate.Builder(
            cameraDevice,
            resultProvider
        )
        // The reprocess chain has only the base layer, with no AF or AE layers, no preview target
        // and no detector callbacks.
        reprocessBuilder.add { previousTemplate: RequestTemplate ->
            NightShotBaseRequestTemplate(
                previousTemplate, portraitParams,
                fdSettingsParams
            )
        }
        val reprocessRequestTemplate = reprocessBuilder.build()
        val reprocessJpegRequestTemplate = ReprocessJpegRequestTemplate(
            reprocessRequestTemplate,
            cameraCharacteristics,
            nightShotMode.aecLuxProvider, deviceOrientationProvider, thumbnailSize
        )
        // Reprocessed JPEGs are written to imageReader, and setReprocessTemplate hands the
        // template to the night-shot controller.
        reprocessJpegRequestTemplate.addTarget(imageReader.surface)
        nightShotCaptureController!!.setReprocessTemplate(reprocessJpegRequestTemplate)
        // Preview, AF and AE are initialized last, once every template they depend on has been
        // built.
        previewController.init(captureSession, previewRequestTemplate)
        afScanController.init(captureSession, requestTemplate, previewRequestTemplate)
        aeScanController.init(captureSession, requestTemplate, previewRequestTemplate)
    }

    /**
     * Each call returns a new list whose only element is imageReader, so the two savers never
     * share one list object.
     */
    private fun getImageBuffers(): List<ImageBuffer> {
        val buffers: MutableList<ImageBuffer> = ArrayList()
        buffers.add(imageReader)
        return buffers
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    /**
     * Tells the converged controller that preview frames are flowing.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
    }

    /**
     * For example, with a face visible and nothing capturing, the shot goes to the converged
     * controller; with no face, it goes to the night-shot controller, unless a pre-capture is
     * still active.
     */
    open fun capture() {
        // Ignores the press while either path is already capturing, so the two never overlap.
        if (convergedImageCaptureController.isCapturing || nightShotCaptureController!!.isCapturing()) {
            Logger.d(
                TAG,
                "is doing AI Capture or NightShot Capture " + convergedImageCaptureController.isCapturing + " " +
                        nightShotCaptureController!!.isCapturing()
            )
            return
        }
        // Reports the shot as completed right away, so the mode is told the shot ended even though
        // nothing was captured.
        if (!nightShotCaptureController!!.isAlgorithmInitialized()) {
            Logger.d(TAG, "night shot algorithm not initialized yet,return")
            nightShotMode.onNightShotCompleted()
            return
        }
        // Records analytics, including the current pending count, before handing the shot to the
        // converged controller.
        if (isFaceDetected) {
            AnalyticsHelper.setShootParamsAnalytics(
                false, nightShotMode,
                true, "0"
            )
            AnalyticsHelper.setPendingCaptures(getCounting())
            AnalyticsHelper.onEventShoot()
            Logger.d(TAG, "face detected capture")
            convergedImageCaptureController.capture()
        } else {
                nightShotMode.setStartNightCaptureAnalytics()
                // isPreCapturing blocks a second night-shot capture until
                // onNightShotProcessCompleted clears it.
                if (nightShotCaptureController != null && !nightShotCaptureController!!.isPreCapturing) {
                nightShotCaptureController!!.capture()
            }
        }
    }

    /**
     * Returns true only when a night-shot capture was running and was asked to stop.
     */
    fun stopCaptureSafety(): Boolean {
        if (nightShotCaptureController!!.isCapturing()) {
            Logger.d(TAG, "stopCaptureSafety")
            nightShotCaptureController!!.stopCaptureSafety()
            return true
        }
        return false
    }

    /**
     * Does the same as stopCaptureSafety but calls quitCapture on the controller.
     * beforeCloseCamera also uses this method.
     */
    fun quitCapture(): Boolean {
        if (nightShotCaptureController!!.isCapturing()) {
            Logger.d(TAG, "quitCapture")
            nightShotCaptureController!!.quitCapture()
            return true
        }
        return false
    }

    val isCapture: Boolean
        get() = nightShotCaptureController!!.isCapturing()

    /**
     * The camera also counts as busy while a night-shot capture is in progress.
     */
    override fun isInFlight(): Boolean {
        return super.isInFlight() || isCapture
    }

    override fun autoFocus(x: Float, y: Float, previewArea: Rect, isFaceTrack: Boolean) {
        afScanController.autoFocus(x, y, previewArea)
    }

    //公共逻辑，对应Camera1
    override fun onConvergedImageCaptureStart() {
        // Adds one pending image to the counter.
        super.onConvergedImageCaptureStart()
        multiShotCounter.increasePendingImages(1)
    }

    //公共逻辑，对应Camera1
    override fun onConvergedImageCaptureExposure(nightShotCapture: Boolean) {
        // Grabs the converged thumbnail and the timeout image from the render, using the current
        // device orientation. Full screen frames are only saved when debug screenshots are on.
        super.onConvergedImageCaptureExposure(nightShotCapture)
        nightShotMode.onCaptureShutter()
        convergedThumbnailCapturer.capture(deviceOrientation, null, false)
        timeoutImageCapturer.capture(deviceOrientation, null, false)
        if (DebugInfo.IS_SCREEN_SHOT_ENABLED) {
            screenFrameCapturer.capture(deviceOrientation, null, false)
        }
    }

    /**
     * Drops any touch AF or AE once the shutter fires.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        cancelAutoFocus()
    }

    override fun beforeStartSession() {
        super.beforeStartSession()
        // The count is read again on every session start and falls back to 0 when the property is
        // unset.
        val multiShotOnLimit = SystemProperties.getInt("sys.meitu.multishot.cnt", 0)
        multiShotCounter.resetShotCount(multiShotOnLimit)
    }

    /**
     * Passes sensor events on to the night-shot controller whenever it exists.
     */
    override fun onDeviceSensorChanged(event: SensorEvent?) {
        super.onDeviceSensorChanged(event)
        if (nightShotCaptureController != null) {
            nightShotCaptureController!!.onDeviceSensorChanged(event)
        }
    }

    override fun onPreProcessStarted() {}
    /**
     * Forwards the encode count and the success flag to the mode, which starts the night-shot
     * stage.
     */
    override fun onPreProcessCompleted(encodeCount: Int, success: Boolean) {
        nightShotMode.startNightShot(encodeCount, success)
    }

    override fun onNightShotProcessStart() {
        nightShotMode.onNightShotProcessStart()
    }

    /**
     * Clears isPreCapturing, which lets capture() start the next night shot.
     */
    override fun onNightShotProcessCompleted(success: Boolean) {
        Logger.d(TAG, "onNightShotProcessCompleted")
        cancelAutoFocus()
        nightShotMode.onNightShotCompleted(success)
        if (nightShotCaptureController != null) {
            nightShotCaptureController!!.isPreCapturing = false
        }
        Logger.d(TAG, "onMultiShotImageSaved() called")
    }

    /**
     * Cancels both AF and AE scanning.
     */
    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun setAEExposureValue(value: Int) {
        aeScanController.setAEExposureValue(value)
    }

    //公共逻辑，对应Camera1
    override fun onMultiShotImageSaved(uri: Uri?, filePath: String?) {
        super.onMultiShotImageSaved(uri, filePath)
        // Balances the increase made in onConvergedImageCaptureStart.
        multiShotCounter.decreasePendingImages(1)
    }

    /**
     * This is the pending count that capture() reports to analytics.
     */
    fun getCounting(): Int {
        return multiShotCounter.counting
    }

    /**
     * Saves each screen frame as a JPEG at quality 100, named from the current time. If
     * compression or writing fails, the error is logged and the MediaStore insert is skipped.
     */
    private inner class OnScreenShotAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            val dateTaken = System.currentTimeMillis()
            val imagePath = MediaManager.generateImagePath(
                MediaManager.generateSingleEarlyImageName(dateTaken)
            )
            ThreadManager.runOnMainThread {
                try {
                    FileOutputStream(imagePath).use { out ->
                        if (!frame.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                            throw IOException("JPEG compress failed: $imagePath")
                        }
                        out.flush()
                    }
                } catch (e: IOException) {
                    Logger.e(TAG, e.message.toString(), Throwable())
                    return@runOnMainThread
                }
                MediaManager.insertImage(
                    CameraApplication.context, imagePath,
                    dateTaken, 0, File(imagePath).length().toInt(), imagePath,
                    frame.width, frame.height, null
                )
            }
        }
    }

    /**
     * Queues the frame for MultiShotImageSaver.
     */
    private inner class OnTimeoutImageAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            timeoutImageQueue.put(frame)
        }
    }

    /**
     * Queues the converged thumbnail for MultiShotImageSaver.
     */
    private inner class OnConvergedThumbnailAvailableListener :
        ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            Logger.d(TAG, "onScreenFrameAvailable")
            thumbnailImageQueue.put(frame)
        }
    }

    /**
     * Writes a fixed TAG_MT_TYPE value into every image that MultiShotImageSaver saves.
     */
    private inner class ExifEditor : MultiShotImageSaver.ExifEditor {
        override fun onEditExif(exif: ExifInterface) {
            exif.setTag(exif.buildTag(ExifInterface.TAG_MT_TYPE, 9.toShort()))
        }
    }

    /**
     * Points the thumbnail manager at the saved image. isOqRival is ignored.
     */
    private inner class OnMultiShotImageSaveListener : MultiShotImageSaver.OnImageSaveListener {
        override fun onSaveImageSuccess(uri: Uri, isOqRival: Boolean, mThumbnail: Bitmap) {
            nightShotMode.thumbnailManager.updateUri(uri)
            nightShotMode.thumbnailManager.updateThumbnail(mThumbnail)
        }
    }

    /**
     * Reads the thumbnail back from MediaStore for the saved uri. A missing result or bitmap
     * throws because of the `!!` operators.
     */
    private inner class OnConvergedImageSaveListener : ConvergedImageCaptureSaver.OnImageSaveListener {
        override fun onMatureImageSaved(uri: Uri) {
            val contentResolver = nightShotMode.cameraActivity.contentResolver
            val result = getThumbnailFromMediaStore(contentResolver, uri)
            nightShotMode.thumbnailManager.updateUri(uri)
            nightShotMode.thumbnailManager.updateThumbnail(result!!.bitmapThumb!!)
        }
    }

    private inner class OnMultiShotCounterListener : MultiShotCounter.OnCounterListener {
        override fun onCountChange(pendingImages: Int) {}
        /**
         * When night-shot capture is enabled, the shutter stops waiting; otherwise it waits.
         */
        override fun onMultiShotStateChange(isNightShotCaptureEnabled: Boolean) {
            if (isNightShotCaptureEnabled){
                nightShotMode.setShutterWaiting(false)
            }else{
                nightShotMode.setShutterWaiting(true)
            }
        }
    }

    companion object {
        private const val TAG = "NightShotCamera"
    }
}
