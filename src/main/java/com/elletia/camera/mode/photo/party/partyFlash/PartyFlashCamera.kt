/*
 * Runs one camera device for a party photo mode and builds one of three capture sessions: a plain
 * session, a plain session set up for flash shots, or a reprocessable session for eye capture,
 * chosen from the mode's flash-capture and eye switches. Calls must come in this order:
 * setImageSize creates the JPEG reader (and, for eye capture, the YUV reader and input
 * configuration); onCreateSurfaces hands those surfaces out; onCreateSession opens the session and
 * records currentSession; onConfigSession then builds layered request templates and initialises
 * the controllers for that kind. After that, capture, eyeCapture and flashCapture start shots. The
 * capture controllers' callbacks update the multi-shot counter, grab screen frames for thumbnails
 * and set the shutter state. Detector callbacks pass per-frame metadata such as lux, faces and
 * flash state on to PartyFlashMode.
 */
package com.elletia.camera.mode.photo.party.partyFlash

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.params.InputConfiguration
import android.media.ImageReader
import android.media.ImageWriter
import android.net.Uri
import android.os.Handler
import android.os.SystemProperties
import android.util.Size
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.CameraStageManager
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.FrameRateController
import com.elletia.camera.controller.HdrModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.media.MultiShotImageSaver
import com.elletia.camera.media.getThumbnailFromMediaStore
import com.elletia.camera.mode.photo.eye.controller.EyeCaptureController
import com.elletia.camera.mode.photo.eye.request.EyePreviewRequestTemplate
import com.elletia.camera.mode.photo.eye.request.EyeYuvCaptureRequestTemplate
import com.elletia.camera.mode.photo.party.PartyChildCamera
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyFlashBaseRequestTemplate
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyFlashCaptureRequestTemplate
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyFlashPreviewRequestTemplate
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyWideAngleBaseRequestTemplate
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyWideAngleCaptureRequestTemplate
import com.elletia.camera.mode.photo.party.partyFlash.request.PartyWideAnglePreviewRequestTemplate
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageReceiveListener
import com.elletia.library.mcamera.capture.MultiShotCounter
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.ADRCGainDetector
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FlashStateDetector
import com.elletia.library.mcamera.preview.FrameExpindexDetector
import com.elletia.library.mcamera.preview.LutWeightDetector
import com.elletia.library.mcamera.request.CaptureModeRequestTemplate
import com.elletia.library.mcamera.request.FrameRateRequestTemplate
import com.elletia.library.mcamera.request.MirrorRequestTemplate
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.util.Logger

import java.util.Arrays
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

import kotlin.KotlinNullPointerException

/**
 * Holds the readers, screen-frame capturers and controllers for one device; the PartyFlashMode
 * passed in supplies the switches, parameters and listeners that the sessions read at configure
 * and request time.
 */
class PartyFlashCamera(private val partyFlashMode: PartyFlashMode,
                       cameraInfo: MCameraInfo,
                       cameraHandler: Handler,
                       cameraDevice: MCameraDevice) :
        PartyChildCamera(partyFlashMode, cameraInfo, cameraHandler, cameraDevice) {

    /**
     * Set in setImageSize; reading it before that throws UninitializedPropertyAccessException, so
     * the configure methods must run after setImageSize.
     */
    private lateinit var thumbnailSize: Size
    /**
     * Assigned only in the eye branch of setImageSize and read only by configureReprocessSession,
     * which passes it to the eye capture controller.
     */
    private lateinit var captureImageSize: Size

    /**
     * Starts true and is flipped by the lux hysteresis in AECLuxCallBack; the converged capture
     * controller reads it through autoFlashFireNeeded.
     */
    private var needFlashFiredOnAuto = true
    /**
     * Re-evaluated on every get, so a change to the front mirror setting reaches the next request
     * without rebuilding templates; always false on a back camera.
     */
    private val isMirrorEnabled = object : Provider<Boolean> {
        override fun get(): Boolean = cameraInfo.cameraCharacteristics.isFacingFront() &&
                partyFlashMode.isFrontMirrorEnabled.get()
    }
    /**
     * Reads the live isFaceDetected flag, so capture templates see the result of the most recent
     * face callback rather than a value copied at configure time.
     */
    private val faceDetectedProvider = object : Provider<Boolean> {
        override fun get(): Boolean = isFaceDetected
    }

    // Capture mode value: 9 flash, 10 eye, 1 hdr, 0 normal
    private val captureModeValue = object : Provider<Int> {
        // The first true switch wins, so with flash capture and eye both on the value is 9, and
        // HDR counts only when both are off.
        override fun get(): Int {
            return when {
                partyFlashMode.isFlashCaptureEnabled.get() -> 9
                partyFlashMode.eyeSwitchProvider.get() -> 10
                partyFlashMode.hdrSwitchProvider.get() -> 1
                else -> 0
            }
        }
    }

    /**
     * Gives 1 while the mode reports its first party capture and 2 after that; it is read on each
     * get by the flash preview and capture templates.
     */
    private val shotTimes = object : Provider<Int> {
        override fun get(): Int {
            return if (partyFlashMode.isPartyFirstCapture.get()) 1 else 2
        }
    }
    /**
     * Lets the converged capture controller read the current hysteresis result instead of a value
     * fixed at construction.
     */
    private val autoFlashFireNeeded = object : Provider<Boolean> {
        override fun get(): Boolean = needFlashFiredOnAuto
    }
    /**
     * Returns the mode's provider on each access; the configure methods pass the provider itself,
     * not an orientation value, to their templates.
     */
    private val deviceOrientation: Provider<Int>
        get() = partyFlashMode.deviceOrientation

    /**
     * Written by FaceDetectionCallback on each face result and read through faceDetectedProvider.
     */
    private var isFaceDetected: Boolean = false

    /* 控制器 */
    internal val previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.PREVIEW)
    private val frameRateController = FrameRateController(cameraCommandExecutor)
    /**
     * Property initialisers run in declaration order, so this must stay above both converged
     * capture controllers, which take its meteringParameters.
     */
    private val afScanController = AFScanController(this, cameraCommandExecutor, this)
    private val aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
    /**
     * Initialised by the normal and eye-reprocess sessions only; it also gets autoFlashFireNeeded
     * so that auto flash follows the lux hysteresis below.
     */
    private val convergedImageCaptureController: ConvergedImageCaptureController =
            ConvergedImageCaptureController(
                    this,
                    cameraCommandExecutor,
                    partyFlashMode.flashModeProvider,
                    partyFlashMode.isTakePictureSoundEnabled,
                    afScanController.meteringParameters,
                    this,
                    autoFlashFireNeeded = autoFlashFireNeeded
            ).apply {
                configSoundPlay(partyFlashMode.cameraActivity.soundPlayer)
            }
    /**
     * Used only by the eye-reprocess session; it is always created here, but eyeCapture and
     * configureReprocessSession dereference it with !!, while the other call sites tolerate null.
     */
    private var eyeCaptureController: EyeCaptureController? = EyeCaptureController(
            partyFlashMode.isTakePictureSoundEnabled, this)
            .apply {
                configSoundPlay(partyFlashMode.cameraActivity.soundPlayer)
            }
    /**
     * Initialised only by configureFlashSession; its PartyImageReceiveListener reports each saved
     * flash image back to the mode.
     */
    private val flashConvergedImageCaptureController = PartyFlashConvergedImageCaptureController(
            this,
            cameraCommandExecutor,
            partyFlashMode.flashModeProvider,
            afScanController.meteringParameters,
            this,
            PartyImageReceiveListener()
    )
    private val flashModeController = FlashModeController(
            cameraCommandExecutor,
            partyFlashMode.flashModeProvider
    )
    private val zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    private val hdrModeController = HdrModeController(
            cameraCommandExecutor,
            partyFlashMode.hdrSwitchProvider
    )

    /* Session配置参数 */private var imageReader: BufferedSafeImageReader? = null
    /**
     * Set only in the eye branch of setImageSize; createReprocessableCaptureSession needs it, so
     * the eye switch must not change between setImageSize and onCreateSession.
     */
    private lateinit var inputConfiguration: InputConfiguration
    /**
     * Bound to the reprocessable session's input surface in configureReprocessSession; nulled in
     * afterCloseCamera so a later close call is skipped.
     */
    private var imageWriter: ImageWriter? = null
    /**
     * Created only in the eye branch of setImageSize; onCreateSurfaces and
     * configureReprocessSession read it, and they throw if it is not set.
     */
    private lateinit var yuvImageReader: YuvImageReader
    // 泄露出去的帧
    private val timeoutImageCapturer =
            ScreenFrameCapturer(onFrameAvailableListener = OnTimeoutImageAvailableListener())
    // 拍摄更新后的缩略图
    private val convergedThumbnailCapturer =
            ScreenFrameCapturer(singleCapture = true,
                    onFrameAvailableListener = OnConvergedThumbnailAvailableListener())
    /**
     * Set by FlashStateCallBack when the flash state reads 1 during a capture, and cleared again
     * in onConvergedImageCaptureShutter.
     */
    private var skipPreviewFrame = false
    // 已经抓到的缩略图帧的队列
    private var thumbnailImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque()
    // 已经抓拍到的泄露帧
    private var timeoutImageQueue: BlockingQueue<Bitmap> = LinkedBlockingDeque()
    /**
     * The second argument is 3 if the HDR switch is on when this camera is constructed and 4
     * otherwise; it is read once, so toggling HDR later does not change it.
     */
    private val multiShotCounter = MultiShotCounter(OnMultiShotCounterListener(),
            if (partyFlashMode.hdrSwitchProvider.get()) 3 else 4)

    /**
     * True from onConvergedImageCaptureStart until the shutter callback; FlashStateCallBack checks
     * it so that only a flash seen during a capture sets skipPreviewFrame.
     */
    private var isCaptureStarted = false

    /**
     * Written by onCreateSession and read by onConfigSession, so the two must run in that order
     * for the same session.
     */
    private var currentSession: Int = 3

    init {
        Logger.d(TAG, "New classic camera instance.")
    }

    /**
     * The eye capture is aborted and the controllers are released before the JPEG reader is
     * closed. The ImageWriter stays open until afterCloseCamera.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        eyeCaptureController?.abortCapture()
        afScanController.release()
        convergedImageCaptureController.release()
        flashConvergedImageCaptureController.release()
        flashModeController.release()
        hdrModeController.release()

        imageReader?.close()
    }

    /**
     * Runs after the device is closed: the eye controller is destroyed, and the writer is closed
     * and nulled so that configureReprocessSession's close finds nothing left over.
     */
    override fun afterCloseCamera() {
        super.afterCloseCamera()
        eyeCaptureController?.destroy()
        imageWriter?.close()
        imageWriter = null
    }

    /**
     * Both branches close the old JPEG reader and open a new one at imageSize. They size the
     * timeout and thumbnail capturers in portrait order and replace a zero thumbnail dimension
     * with getThumbnailSize(imageSize). The eye branch also stores captureImageSize and creates
     * the YUV reader and the reprocess input configuration.
     */
    fun setImageSize(imageSize: Size, previewSize: Size, thumbnailSize: Size, aspectRatio: AspectRatio) {
        var effectiveThumbnailSize = thumbnailSize
        Logger.d(TAG, "setImageSize: imageSize = $imageSize")
        // This is the same switch test used in onCreateSurfaces and onCreateSession; all three
        // must see the same switch values, or the lateinit YUV reader or input configuration may
        // be read while unset.
        if (!partyFlashMode.isFlashCaptureEnabled.get() && partyFlashMode.eyeSwitchProvider.get()) {
            imageReader?.close()

            this.thumbnailSize = effectiveThumbnailSize
            captureImageSize = imageSize
            // The ImageReader may hold up to 35 JPEG images at once, and its callbacks run on
            // ThreadManager's image reader handler.
            imageReader = BufferedSafeImageReader(ImageReader.newInstance(imageSize.width, imageSize.height,
                    ImageFormat.JPEG, 35), ThreadManager.imageReaderHandler)

            // Min and max force portrait order: a 1440x1080 preview gives 1080 wide and 1440 high.
            val timeoutImageWidth = Math.min(previewSize.width, previewSize.height)
            val timeoutImageHeight = Math.max(previewSize.width, previewSize.height)
            timeoutImageCapturer.setSize(timeoutImageWidth, timeoutImageHeight)
            Logger.d(TAG, "Set timeout image size: width = $timeoutImageWidth; height = $timeoutImageHeight")

            // This local shadows the field of the same name and is wrapped into it on the next
            // line.
            val yuvImageReader = ImageReader.newInstance(imageSize.width, imageSize.height,
                    ImageFormat.YUV_420_888, 30)
            this.yuvImageReader = YuvImageReader(yuvImageReader)
            // The input configuration matches the YUV reader in size and format, so frames from
            // that reader can be queued back into the session through the ImageWriter.
            inputConfiguration = InputConfiguration(imageSize.width, imageSize.height,
                    ImageFormat.YUV_420_888)


            // A zero in either thumbnail dimension means the size is derived from the capture size
            // instead.
            if (effectiveThumbnailSize.width == 0 || effectiveThumbnailSize.height == 0) {
                effectiveThumbnailSize = getThumbnailSize(imageSize)
            }

            Logger.d(TAG, "Set capture thumbnail size: width = ${effectiveThumbnailSize.width}; height = ${effectiveThumbnailSize.height}")
            // The thumbnail capturer also gets portrait order, for example 320x240 becomes 240
            // wide and 320 high.
            val thumbnailWidth = Math.min(effectiveThumbnailSize.width, effectiveThumbnailSize.height)
            val thumbnailHeight = Math.max(effectiveThumbnailSize.width, effectiveThumbnailSize.height)
            convergedThumbnailCapturer.setSize(thumbnailWidth, thumbnailHeight)
        } else {
            imageReader?.close()

            // This branch does not create a YUV reader or input configuration, so only the normal
            // or flash session can be configured after it.
            this.thumbnailSize = effectiveThumbnailSize
            imageReader = BufferedSafeImageReader(ImageReader.newInstance(imageSize.width, imageSize.height,
                    ImageFormat.JPEG, 35),ThreadManager.imageReaderHandler)
            val timeoutImageWidth = Math.min(previewSize.width, previewSize.height)
            val timeoutImageHeight = Math.max(previewSize.width, previewSize.height)
            timeoutImageCapturer.setSize(timeoutImageWidth, timeoutImageHeight)
            Logger.d(TAG, "Set timeout image size: width = $timeoutImageWidth; height = $timeoutImageHeight")

            if (effectiveThumbnailSize.width == 0 || effectiveThumbnailSize.height == 0) {
                effectiveThumbnailSize = getThumbnailSize(imageSize)
            }

            val thumbnailWidth = Math.min(effectiveThumbnailSize.width, effectiveThumbnailSize.height)
            val thumbnailHeight = Math.max(effectiveThumbnailSize.width, effectiveThumbnailSize.height)
            convergedThumbnailCapturer.setSize(thumbnailWidth, thumbnailHeight)
            Logger.d(TAG, "Set thumbnail size: width = $thumbnailWidth; height = $thumbnailHeight")
            Logger.d(TAG, "flashenable:${partyFlashMode.isFlashCaptureEnabled.get()}")
        }
    }

    /**
     * Builds a new list on each call, with the thumbnail capturer first and the timeout capturer
     * second.
     */
    fun getRenderers(): List<GLRendererManager.Renderer> {
        return ArrayList<GLRendererManager.Renderer>().apply {
            add(convergedThumbnailCapturer)
            add(timeoutImageCapturer)
        }
    }

    /**
     * The eye case needs both the JPEG and YUV surfaces, and the !! throws if setImageSize has not
     * created the JPEG reader. Otherwise the list holds the JPEG surface, or nothing if there is
     * no reader.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): MutableList<Surface> {

        if (!partyFlashMode.isFlashCaptureEnabled.get() && partyFlashMode.eyeSwitchProvider.get()) {
            return arrayListOf<Surface>().apply {
                add(imageReader!!.surface)
                add(yuvImageReader.surface)
            }
        } else {
            return arrayListOf<Surface>().apply {
                imageReader?.let {
                    add(it.surface)
                }
            }
        }
    }

    /**
     * Only eye-without-flash gets a reprocessable session; every other switch combination gets a
     * normal session, including flash capture combined with eye.
     */
    override fun onCreateSession(cameraDevice: MCameraDevice, outputs: List<Surface>, stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        if (!partyFlashMode.isFlashCaptureEnabled.get() && partyFlashMode.eyeSwitchProvider.get()) {
            cameraDevice.createReprocessableCaptureSession(inputConfiguration, outputs, stateCallback)
        } else {
            cameraDevice.createCaptureSession(outputs, stateCallback)
            Logger.d(TAG, "Create normal capture session.")
        }
        // 1: flash session, 2: eye reprocess session, 3: normal session
        currentSession = if (partyFlashMode.isFlashCaptureEnabled.get()) {
            1
        } else if (partyFlashMode.eyeSwitchProvider.get()) {
            2
        } else {
            3
        }
    }

    /**
     * Holds only the JPEG reader, or is empty when there is none; the YUV reader is never handed
     * to the image saver.
     */
    private fun getImageBuffers(): List<ImageBuffer> {
        return ArrayList<ImageBuffer>().apply {
            imageReader?.let { add(it) }
        }
    }


    override fun onConfigSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession,
                                 commandExecutor: CameraCommandExecutor, cameraHandler: Handler,
                                 majorPreviewSurface: Surface, minorPreviewSurface: Surface?) {
        // onCreateSession only ever assigns 1, 2 or 3, so the empty else branch does nothing.
        when (currentSession) {
            3 -> {
                configureNormalSession(cameraDevice, captureSession, commandExecutor, cameraHandler,
                        majorPreviewSurface, minorPreviewSurface)
            }
            1 -> {
                configureFlashSession(cameraDevice, captureSession, commandExecutor, cameraHandler,
                        majorPreviewSurface, minorPreviewSurface)
            }
            2 -> {
                configureReprocessSession(cameraDevice, captureSession, commandExecutor, cameraHandler,
                        majorPreviewSurface, minorPreviewSurface)
            }
            else -> {
            }
        }
    }

    /**
     * Builds the base template without capture-mode or mirror settings and without the flash-state
     * and ADRC detectors. It wires the eye controller to the YUV reader and an ImageWriter on the
     * session input, and sets up two JPEG templates: one for reprocessing and one for converged
     * capture.
     */
    private fun configureReprocessSession(
            cameraDevice: MCameraDevice,
            captureSession: MCameraCaptureSession,
            commandExecutor: CameraCommandExecutor,
            cameraHandler: Handler,
            majorPreviewSurface: Surface?,
            minorPreviewSurface: Surface?
    ) {
        // Unlike the other two configure methods, which log and return, a null context throws
        // here.
        val context = partyFlashMode.context!!
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = deviceOrientation
        val zoomedCropRegion = zoomController.zoomedCropRegion

        val faceDetector = FaceDetector(cameraCharacteristics,
                FaceDetectionCallback(), partyFlashMode.aspectRatio.get().value)
        val aecLuxDetector = AECLuxDetector(AECLuxCallBack())
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
        val frameExpDetector = FrameExpindexDetector(FrameExpindexCallBack())


        // AE, AF and frame-rate values are fetched once here and captured by the template lambdas
        // below.
        val meteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val afMeteringParams = afScanController.meteringParameters
        val frameRateRange = frameRateController.getFrameRateRange()
        val fdSettingsParams = partyFlashMode.fdSettingsParams
        val partyCaptureParams = partyFlashMode.portraitParams
        val imageBuffers = getImageBuffers()
        val thumbnailImageQueue = thumbnailImageQueue
        val timeoutImageQueue = timeoutImageQueue
        val onMultiShotImageSaveListener = OnMultiShotImageSaveListener()
        // Built with the same arguments as the normal session's saver, sharing the JPEG reader and
        // both bitmap queues.
        val imageSaver = MultiShotImageSaver(context, imageBuffers, thumbnailImageQueue, timeoutImageQueue, onMultiShotImageSaveListener, 3000)

        // The stack is flash, zoom, AF, AE and frame rate, then the party wide-angle settings;
        // only that last layer adds the preview surface and the four metadata detectors.
        val partyFlashBaseTemplate = RequestTemplate.Builder(cameraDevice)
                .add {
                    // The extra true argument appears only in this session; the normal and flash
                    // sessions omit it.
                    FlashModeRequestTemplate(it, partyFlashMode.flashModeProvider,
                            partyFlashMode.cameraFacing, true)
                }
                .add { ZoomRequestTemplate(it, zoomedCropRegion) }
                .add { AFScanRequestTemplate(it, cameraInfo, afMeteringParams, zoomedCropRegion) }
                .add { AEScanRequestTemplate(it, cameraInfo, meteringParameters, zoomedCropRegion, aeExposureValue) }
                .add { FrameRateRequestTemplate(it, frameRateRange) }
                .add {
                    val request = PartyWideAngleBaseRequestTemplate(it, partyCaptureParams, fdSettingsParams)
                    request.addTarget(majorPreviewSurface)
                    request.addCaptureCallback(faceDetector)
                    request.addCaptureCallback(aecLuxDetector)
                    request.addCaptureCallback(lutWeightDetector)
                    request.addCaptureCallback(frameExpDetector)
                    request
                }
                .build()
        // The preview and YUV capture templates are both derived from the same base, so zoom, AF
        // and AE changes made through the controllers apply to both.
        val previewRequestTemplate = EyePreviewRequestTemplate(partyFlashBaseTemplate)
        val yuvImageRequestTemplate = EyeYuvCaptureRequestTemplate(partyFlashBaseTemplate, cameraCharacteristics, deviceOrientation)
        // Up to 5 input images can be queued; the previous writer is closed here, the last one in
        // afterCloseCamera.
        imageWriter?.close()
        // Only a reprocessable session, created in the eye branch of onCreateSession, has an input
        // surface; on any other session this line fails.
        imageWriter = ImageWriter.newInstance(cameraCaptureSession!!.inputSurface, 5)

        // The eye controller is initialised before its result provider is fetched and before its
        // reprocess template is set.
        eyeCaptureController!!.init(captureSession, Integer.valueOf(cameraInfo.cameraId), previewRequestTemplate,
                yuvImageRequestTemplate, yuvImageReader, imageWriter!!, imageSaver, captureImageSize)
        // !!!警告：使用Eye模式拍摄的Request时务必设置result provider!!!
        val resultProvider = eyeCaptureController!!.getResultProvider()

        // This builder carries only the wide-angle settings plus the eye controller's result
        // provider; flash, zoom, AF and AE are not layered into reprocess requests.
        val partyFlashOutputConfig = RequestTemplate.Builder(cameraDevice, resultProvider)
                .add { PartyWideAngleBaseRequestTemplate(it, partyCaptureParams, fdSettingsParams) }
                .build()
        val eyeCaptureFaceBeautyParam = partyFlashMode.faceBeautyParams
        val eyeCaptureFilterParam = partyFlashMode.filterParams
        val eyeCaptureFaceAlgoParams = partyFlashMode.faceAlgoParams
        val eyeSwitchProvider = partyFlashMode.eyeSwitchProvider
        val faceDetectedProvider = faceDetectedProvider
        val thumbnailSize = thumbnailSize
        val reprocessTemplate = PartyWideAngleCaptureRequestTemplate(partyFlashOutputConfig, eyeCaptureFaceBeautyParam, eyeCaptureFilterParam, eyeCaptureFaceAlgoParams, cameraCharacteristics, eyeSwitchProvider, faceDetectedProvider, deviceOrientation, thumbnailSize)
        // The reprocessed output goes to the same JPEG reader as the converged capture below, so
        // the saver sees both through one buffer.
        reprocessTemplate.addTarget(imageReader!!.surface)
        eyeCaptureController!!.setReprocessTemplate(reprocessTemplate)

        val convergedFaceBeautyParam = partyFlashMode.faceBeautyParams
        val convergedFilterParam = partyFlashMode.filterParams
        val convergedFaceAlgoParam = partyFlashMode.faceAlgoParams
        val convergedEyeSwitchProvider = partyFlashMode.eyeSwitchProvider
        val convergedFaceDetectedProvider = faceDetectedProvider
        val convergedThumbnailSize = thumbnailSize
        // Same parameters as the reprocess template, but layered on the full base template, so
        // converged captures carry zoom, AF, AE and flash settings.
        val convergedCaptureRequestTemplate = PartyWideAngleCaptureRequestTemplate(partyFlashBaseTemplate, convergedFaceBeautyParam, convergedFilterParam, convergedFaceAlgoParam, cameraCharacteristics, convergedEyeSwitchProvider, convergedFaceDetectedProvider, deviceOrientation, convergedThumbnailSize)

        convergedCaptureRequestTemplate.addTarget(imageReader!!.surface)
        // Converged capture in this session previews through the eye preview template and saves
        // through the same saver as the eye path.
        convergedImageCaptureController.init(captureSession, previewRequestTemplate,
                convergedCaptureRequestTemplate, imageSaver, null, null)
        // Unlike the other two sessions, frameRateController and hdrModeController are not
        // initialised here.
        previewController.init(captureSession, previewRequestTemplate)
        afScanController.init(captureSession, partyFlashBaseTemplate, previewRequestTemplate)
        aeScanController.init(captureSession, partyFlashBaseTemplate, previewRequestTemplate)
        flashModeController.init(captureSession, partyFlashBaseTemplate)
        zoomController.init(captureSession, partyFlashBaseTemplate)
    }

    /**
     * Returns early on a null context before any controller is initialised. Otherwise it builds a
     * base template with capture mode and mirror, preview and capture templates on top, and
     * initialises every controller except the eye and flash-capture ones.
     */
    private fun configureNormalSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession, commandExecutor: CameraCommandExecutor, cameraHandler: Handler, majorPreviewSurface: Surface?, minorPreviewSurface: Surface?) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = deviceOrientation
        val flashModeProvider = partyFlashMode.flashModeProvider
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val afMeteringParams = afScanController.meteringParameters
        val meteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val frameRateRange = frameRateController.getFrameRateRange()
        val imageReader = imageReader
        // True for a front-facing camera; passed to CaptureModeRequestTemplate below as it stands.
        val backMirror = cameraCharacteristics.isFacingFront()
        val context = partyFlashMode.context
        if (context == null) {
            Logger.e(TAG, "Failed to config session for context is null.")
            return
        }
        val newImageSaveListener = OnMultiShotImageSaveListener()
        val imageBuffers = getImageBuffers()
        val thumbnailImageQueue = thumbnailImageQueue
        val timeoutImageQueue = timeoutImageQueue
        // Shares the JPEG reader and both bitmap queues with the screen capturers, so frames
        // grabbed in onConvergedImageCaptureExposure reach this saver.
        val newImageSaver = MultiShotImageSaver(
                context,
                imageBuffers,
                thumbnailImageQueue,
                timeoutImageQueue,
                newImageSaveListener,
                3000
        )
        val faceDetector = FaceDetector(cameraCharacteristics,
                FaceDetectionCallback(), partyFlashMode.aspectRatio.get().value)
        val aecLuxDetector = AECLuxDetector(AECLuxCallBack())
        val flashStateDetector = FlashStateDetector(FlashStateCallBack())
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
        val frameExpindexDetector = FrameExpindexDetector(FrameExpindexCallBack())

        // Layer order is flash, capture mode, mirror, zoom, AF, AE, frame rate, then the
        // wide-angle settings; captureModeValue and isMirrorEnabled are providers, so they are
        // read per request.
        val baseTemplate = RequestTemplate.Builder(cameraDevice)
                .add {
                    FlashModeRequestTemplate(it, flashModeProvider, partyFlashMode.cameraFacing)
                }
                .add {
                    CaptureModeRequestTemplate(it, captureModeValue, backMirror)
                }
                .add {
                    MirrorRequestTemplate(it, isMirrorEnabled)
                }
                .add { ZoomRequestTemplate(it, zoomedCropRegion) }
                .add {
                    AFScanRequestTemplate(it, cameraInfo, afMeteringParams, zoomedCropRegion)
                }
                .add {
                    AEScanRequestTemplate(it, cameraInfo, meteringParameters, zoomedCropRegion, aeExposureValue)
                }
                .add { FrameRateRequestTemplate(it, frameRateRange) }
                .add {
                    val request = PartyWideAngleBaseRequestTemplate(it,
                            partyFlashMode.portraitParams, partyFlashMode.fdSettingsParams)
                    request.addTarget(majorPreviewSurface)
                    request.addCaptureCallback(faceDetector)
                    request.addCaptureCallback(aecLuxDetector)
                    request.addCaptureCallback(flashStateDetector)
                    // The ADRC detector is created inline and only in the normal and flash
                    // sessions.
                    request.addCaptureCallback(ADRCGainDetector(ADRCGainCallBack()))
                    request.addCaptureCallback(lutWeightDetector)
                    request.addCaptureCallback(frameExpindexDetector)
                    request
                }
                .build()

        /* additional preview request settings */
        val additionalPreviewRequestTemplate = PartyWideAnglePreviewRequestTemplate(baseTemplate)

        /* capture request template */
        val convergedFaceBeautyParam = partyFlashMode.faceBeautyParams
        val convergedFilterParam = partyFlashMode.filterParams
        val convergedFaceAlgoParams = partyFlashMode.faceAlgoParams
        val convergedEyeSwitchParam = partyFlashMode.eyeSwitchProvider
        val convergedFaceDetectedProvider = faceDetectedProvider
        val convergedThumbnailSize = thumbnailSize
        val captureRequestTemplate = PartyWideAngleCaptureRequestTemplate(
                baseTemplate,
                convergedFaceBeautyParam,
                convergedFilterParam,
                convergedFaceAlgoParams,
                cameraCharacteristics,
                convergedEyeSwitchParam,
                convergedFaceDetectedProvider,
                deviceOrientation,
                convergedThumbnailSize
        )
        // Throws with a message if setImageSize has not created the JPEG reader yet.
        captureRequestTemplate.addTarget(imageReader?.surface
                ?: throw KotlinNullPointerException("ImageReader1 must not be null."))

        /* 初始化各控制器 */
        previewController.init(captureSession, additionalPreviewRequestTemplate)
        afScanController.init(captureSession, baseTemplate, additionalPreviewRequestTemplate)
        aeScanController.init(captureSession, baseTemplate, additionalPreviewRequestTemplate)
        frameRateController.init(captureSession, additionalPreviewRequestTemplate)
        // The two null arguments are passed the same way in the eye session.
        convergedImageCaptureController.init(captureSession, additionalPreviewRequestTemplate,
                captureRequestTemplate, newImageSaver, null, null)
        zoomController.init(captureSession, baseTemplate)
        flashModeController.init(captureSession, baseTemplate)
        hdrModeController.init(captureSession, baseTemplate)
    }

    /**
     * Builds the same layered base as the normal session but ends with the flash base template,
     * and adds shotTimes to the preview and capture templates. The capture template uses the party
     * filter and brightness parameters. It initialises the flash-specific capture controller
     * instead of the converged one.
     */
    private fun configureFlashSession(cameraDevice: MCameraDevice,
                                      captureSession: MCameraCaptureSession,
                                      commandExecutor: CameraCommandExecutor,
                                      cameraHandler: Handler,
                                      majorPreviewSurface: Surface?,
                                      minorPreviewSurface: Surface?) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = deviceOrientation
        val flashModeProvider = partyFlashMode.flashModeProvider
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val afMeteringParams = afScanController.meteringParameters
        val meteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val frameRateRange = frameRateController.getFrameRateRange()
        val imageReader = imageReader
        val backMirror = cameraCharacteristics.isFacingFront()
        val context = partyFlashMode.context
        if (context == null) {
            Logger.e(TAG, "Failed to config session for context is null.")
            return
        }
        val frameExpindexDetector = FrameExpindexDetector(FrameExpindexCallBack())
        val newImageSaveListener = OnMultiShotImageSaveListener()
        val imageBuffers = getImageBuffers()
        val thumbnailImageQueue = thumbnailImageQueue
        val timeoutImageQueue = timeoutImageQueue
        // A constant provider that always returns false, passed as isPrematureImageEnabled; unlike
        // the other savers, no 3000 argument is given.
        val alwaysSaveOnce = Provider.instanceOf(false)
        val newImageSaver = MultiShotImageSaver(context, imageBuffers, thumbnailImageQueue, timeoutImageQueue, newImageSaveListener, isPrematureImageEnabled = alwaysSaveOnce)
        val faceDetector = FaceDetector(cameraCharacteristics, FaceDetectionCallback(), partyFlashMode.aspectRatio.get().value)
        val aecLuxDetector = AECLuxDetector(AECLuxCallBack())
        val flashStateDetector = FlashStateDetector(FlashStateCallBack())

        val partyFlashPreviewBaseTemplate = RequestTemplate.Builder(cameraDevice)
                .add {
                    FlashModeRequestTemplate(it, flashModeProvider, partyFlashMode.cameraFacing)
                }
                .add {
                    CaptureModeRequestTemplate(it, captureModeValue, backMirror)
                }
                .add {
                    MirrorRequestTemplate(it, isMirrorEnabled)
                }
                .add { ZoomRequestTemplate(it, zoomedCropRegion) }
                .add {
                    AFScanRequestTemplate(it, cameraInfo, afMeteringParams, zoomedCropRegion)
                }
                .add {
                    AEScanRequestTemplate(it, cameraInfo, meteringParameters, zoomedCropRegion, aeExposureValue)
                }
                .add { FrameRateRequestTemplate(it, frameRateRange) }
                .add {
                    val request = PartyFlashBaseRequestTemplate(it, partyFlashMode.portraitParams, partyFlashMode.fdSettingsParams)
                    request.addTarget(majorPreviewSurface)
                    request.addCaptureCallback(faceDetector)
                    request.addCaptureCallback(aecLuxDetector)
                    request.addCaptureCallback(flashStateDetector)
                    request.addCaptureCallback(frameExpindexDetector)
                    request.addCaptureCallback(ADRCGainDetector(ADRCGainCallBack()))
                    request
                }
                .build()

        // shotTimes is re-read per request, so switching from the first to the second party
        // capture changes the preview request without reconfiguring the session.
        val partyFlashPreviewRequestTemplate = PartyFlashPreviewRequestTemplate(partyFlashPreviewBaseTemplate, shotTimes)
        val faceBeautyParams = partyFlashMode.faceBeautyParams
        val partyFilterParams = partyFlashMode.partyFilterParamsProvider
        val faceAlgoParams = partyFlashMode.faceAlgoParams
        val brightParams = partyFlashMode.brightParams
        val thumbnailSize = thumbnailSize

        val partyFlashCaptureRequestTemplate = PartyFlashCaptureRequestTemplate(
                partyFlashPreviewBaseTemplate,
                faceBeautyParams,
                partyFilterParams,
                faceAlgoParams,
                brightParams,
                cameraCharacteristics,
                deviceOrientation,
                shotTimes,
                thumbnailSize)
        partyFlashCaptureRequestTemplate.addTarget(imageReader?.surface)

        previewController.init(captureSession, partyFlashPreviewRequestTemplate)
        afScanController.init(captureSession, partyFlashPreviewBaseTemplate,
                partyFlashPreviewRequestTemplate)
        aeScanController.init(captureSession, partyFlashPreviewBaseTemplate,
                partyFlashPreviewRequestTemplate)
        frameRateController.init(captureSession, partyFlashPreviewRequestTemplate)
        // Only this session initialises flashConvergedImageCaptureController, so flashCapture
        // depends on the flash session having been configured.
        flashConvergedImageCaptureController.init(captureSession, partyFlashPreviewRequestTemplate,
                partyFlashCaptureRequestTemplate, newImageSaver)
        zoomController.init(captureSession, partyFlashPreviewBaseTemplate)
        flashModeController.init(captureSession, partyFlashPreviewBaseTemplate)
        hdrModeController.init(captureSession, partyFlashPreviewBaseTemplate)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    /**
     * Queues the restart through CameraStageManager.enqueueing instead of starting preview at
     * once, unlike onStartPreview.
     */
    fun restartPreview() {
        CameraStageManager.enqueueing {
            previewController.startPreview()
        }
    }

    /**
     * Elvis binds tighter than the comparison, so the check is (count or 0) > 0. The result is
     * true when the base is busy, JPEG images are still pending, or a converged or eye capture is
     * running.
     */
    override fun isInFlight(): Boolean {
        val eyeCaptureIsCapturing = eyeCaptureController?.isCapturing() ?: false
        return super.isInFlight()
                || imageReader?.getCounting() ?: 0 > 0
                || convergedImageCaptureController.isCapturing
                || eyeCaptureIsCapturing
    }

    /**
     * Exposes the multi-shot counter's current count as it stands at each read.
     */
    val counting
        get() = multiShotCounter.counting

    /**
     * All three capture controllers are marked not ready until onFirstFrameAvailable, so no
     * capture starts on a stale session. The shot count is reset from a system property, using 0
     * when it is unset.
     */
    override fun beforeStartSession() {
        super.beforeStartSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
        eyeCaptureController?.setFirstFrameAvailable(false)
        flashConvergedImageCaptureController.firstFrameAvailable = false
        multiShotCounter.resetShotCount(SystemProperties.getInt(SP_KEY_MULTI_SHOT_COUNT, 0))
    }

    /**
     * Clears the same three first-frame flags so that captures are refused while the session
     * stops.
     */
    override fun beforeStopSession() {
        super.beforeStopSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
        eyeCaptureController?.setFirstFrameAvailable(false)
        flashConvergedImageCaptureController.firstFrameAvailable = false
    }

    /**
     * Lets all three capture controllers start capturing once the new session delivers its first
     * frame.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
        eyeCaptureController?.setFirstFrameAvailable(true)
        flashConvergedImageCaptureController.firstFrameAvailable = true
    }

    /**
     * Each saved image takes one pending image off the counter. The uri must not be null, because
     * the !! throws. In flash mode the thumbnail is read back from MediaStore, and the !! there
     * throws if no thumbnail is found.
     */
    override fun onMultiShotImageSaved(uri: Uri?, path: String?) {
        super.onMultiShotImageSaved(uri, path)
        Logger.d(TAG, "onMultiShotImageSaved: uri $uri,isPartyFirstCapture = ${partyFlashMode.isPartyFirstCapture.get()}," +
                "isPartyCapturing = ${partyFlashMode.isPartyCapturing}")
        Logger.d(TAG, "[party capture image saved]")
        multiShotCounter.decreasePendingImages(1)
        partyFlashMode.thumbnailManager.updateUri(uri!!)
        if (partyFlashMode.isFlashCaptureEnabled.get()) {
            val contentResolver = partyFlashMode.cameraActivity.contentResolver
            val thumbnailStateBag = getThumbnailFromMediaStore(contentResolver, uri)
            partyFlashMode.thumbnailManager.updateThumbnail(thumbnailStateBag!!.bitmapThumb!!)
        }
    }

    override fun onConvergedImageCaptureStart() {
        super.onConvergedImageCaptureStart()
        // The pending count is raised for every non-flash capture and for flash captures after the
        // first party capture; the first flash capture adds nothing.
        if (!partyFlashMode.isFlashCaptureEnabled.get() || !partyFlashMode.isPartyFirstCapture.get()) {
            multiShotCounter.increasePendingImages(1)
        }
        isCaptureStarted = true
    }

    /**
     * Screen frames are grabbed only outside flash mode. needFlash is true only on a back camera
     * whose capture fired no flash: for example, back camera with flash not fired gives true, and
     * front camera gives false.
     */
    override fun onConvergedImageCaptureExposure(isFlashFired: Boolean) {
        super.onConvergedImageCaptureExposure(isFlashFired)
        if (!partyFlashMode.isFlashCaptureEnabled.get()) {
            val isFrontCamera = cameraInfo.cameraCharacteristics.isFacingFront()
            val needFlash = !isFrontCamera && !isFlashFired
            convergedThumbnailCapturer.capture(
                    deviceOrientation,
                    isMirrorEnabled,
                    isFrontCamera,
                    needFlash
            )
            timeoutImageCapturer.capture(
                    deviceOrientation,
                    isMirrorEnabled,
                    isFrontCamera
            )
        }
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()

        // Only the eye switch forwards the shutter event to the mode; in every mode focus and AE
        // are then cancelled.
        if (partyFlashMode.eyeSwitchProvider.get()) {
            partyFlashMode.onConvergedImageCaptureShutter()
        }
        cancelAutoFocus()
        if (!partyFlashMode.isFlashCaptureEnabled.get() || !partyFlashMode.isPartyFirstCapture.get()) {
            if (skipPreviewFrame) {
                skipPreviewFrame = false
            }
        }
        // From here on, flash states reported by FlashStateCallBack no longer set
        // skipPreviewFrame.
        isCaptureStarted = false

    }

    fun capture() {
        Logger.d(TAG, "capture: isNormalCapturing = " + convergedImageCaptureController.isCapturing + "FaceParam: " + Arrays.toString(partyFlashMode.faceBeautyParams) + "，isPartyCapturing = " + partyFlashMode.isPartyCapturing)
        // Goes to the converged controller; this path serves the normal and eye sessions, not the
        // flash session.
        convergedImageCaptureController.capture()
    }

    /**
     * Returns false without starting anything while a converged capture is running. Otherwise it
     * returns the eye controller's result, and the !! throws if the controller is null.
     */
    fun eyeCapture(): Boolean {
        return if (convergedImageCaptureController.isCapturing) {
            false
        } else eyeCaptureController?.capture()!!
    }

    /**
     * Refused with a warning until the flash session's first frame arrives. The state is set to
     * waiting-for-flash and then at once to first- or second-frame start, so observers of the
     * state provider see both values before the flash capture begins.
     */
    fun flashCapture(isFirstFrame: Boolean) {
        Logger.d(TAG, "flashCapture: isFirstFrame = $isFirstFrame" +
                "flashCaptureFaceParam: ${partyFlashMode.faceBeautyParams.contentToString()},isNormalCapturing = ${convergedImageCaptureController.isCapturing}，isFlashCapturing = " +
                "${flashConvergedImageCaptureController.isCapturing}")
        if (!flashConvergedImageCaptureController.firstFrameAvailable) {
            Logger.w(TAG, "flashCapture: first frame available was not")
            return
        }
        partyFlashMode.captureStateProvider.set(PartyFlashCaptureState.WAITING_FOR_FLASH_FIRED)
        if (isFirstFrame) {
            partyFlashMode.captureStateProvider.set(PartyFlashCaptureState.FIRST_FRAME_START)
        } else {
            partyFlashMode.captureStateProvider.set(PartyFlashCaptureState.SECOND_FRAME_START)
        }
        flashConvergedImageCaptureController.capture()
    }


    override fun autoFocus(x: Float, y: Float, previewArea: Rect, getFromFrame: Boolean) {
        // getFromFrame is not used; the tap is mapped against the current zoomed crop region.
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    /**
     * Cancels both AF and AE and resets the mode's makeup alpha with 0.
     */
    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
        partyFlashMode.changeMakeupAlphaByAE(0)
    }

    override fun setAEExposureValue(ev: Int) {
        aeScanController.setAEExposureValue(ev)
    }

    override fun setZoom(zoom: Float, smooth: Boolean) {
        zoomController.setZoom(zoom, smooth)
    }

    fun setPreviewFpsRange(min: Int, max: Int) {
        frameRateController.setFrameRateRange(min, max)
    }

    /**
     * The queue is an unbounded LinkedBlockingDeque, so put never blocks the frame callback.
     */
    private inner class OnTimeoutImageAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(frame: Bitmap) {
            timeoutImageQueue.put(frame)
        }
    }


    private inner class OnMultiShotCounterListener : MultiShotCounter.OnCounterListener {
        override fun onCountChange(count: Int) {}

        /**
         * While an eye capture is running with the eye switch on, state changes leave the shutter
         * button untouched; otherwise it follows currentState.
         */
        override fun onMultiShotStateChange(currentState: Boolean) {
            Logger.d(TAG, "onMultiShotStateChange: currentState = $currentState")
            if (partyFlashMode.eyeSwitchProvider.get()) {
                val eyeIsCapturing = eyeCaptureController?.isCapturing() ?: false
                if (eyeIsCapturing) {
                    return
                }
            }
            // Shutter button mode: 1 enabled, 2 disabled
            partyFlashMode.setShutterButtonMode(if (currentState) {
                1
            } else {
                2
            })
        }
    }

    private inner class OnConvergedThumbnailAvailableListener
        : ScreenFrameCapturer.OnScreenFameAvailableListener {
        // These frames fill the thumbnail queue that the multi-shot savers consume.
        override fun onScreenFrameAvailable(frame: Bitmap) {
            thumbnailImageQueue.put(frame)
        }
    }

    private inner class OnMultiShotImageSaveListener : MultiShotImageSaver.OnImageSaveListener {
        /**
         * Sends the saved uri and its thumbnail to the mode's thumbnail manager.
         */
        override fun onSaveImageSuccess(uri: Uri, warning: Boolean, thumbnailBitmap: Bitmap) {
            Logger.d(TAG, "onSaveImageSuccess: uri = $uri")
            partyFlashMode.thumbnailManager.updateUri(uri)
            partyFlashMode.thumbnailManager.updateThumbnail(thumbnailBitmap)
        }

        /**
         * Defers to the interface's default failure handling, adding nothing.
         */
        override fun onSaveImageFailure() {
            super.onSaveImageFailure()
        }
    }

    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>?> {
        override fun update(timestamp: Long?, faces: List<FaceData>?) {
            // timestamp must not be null; the !! throws otherwise. A null or empty face list marks no
            // face detected.
            partyFlashMode.onFaceDetection(timestamp!!, faces)
            isFaceDetected = faces?.isNotEmpty() ?: false
        }
    }

    /**
     * Applies hysteresis to lux: the flag turns on at 375 or more and off below 365. Starting
     * false, 370 keeps it false and 380 sets it true; after that, 370 keeps it true and 360 clears
     * it. NaN values are dropped and not forwarded.
     */
    private inner class AECLuxCallBack : Updatable<Float> {
        override fun update(updateObject: Float?) {
            if (null == updateObject) {
                return
            }

            if (!java.lang.Float.isNaN(updateObject)) {
                if (!needFlashFiredOnAuto && updateObject >= 375) {
                    needFlashFiredOnAuto = true
                } else if (needFlashFiredOnAuto && updateObject < 365) {
                    needFlashFiredOnAuto = false
                }

                partyFlashMode.onAECLuxDetection(updateObject)
            }
        }
    }

    /**
     * Forwards each non-null ADRC gain unchanged to the mode.
     */
    private inner class ADRCGainCallBack : Updatable<Float> {
        override fun update(updateObject: Float?) {
            if (null == updateObject) {
                return
            }
            partyFlashMode.onADRCGainDetection(updateObject)
        }
    }

    /**
     * A value of 1 during a capture sets skipPreviewFrame. Then any non-null value is forwarded as
     * a boolean that is true only for 1.
     */
    private inner class FlashStateCallBack : Updatable<Byte> {
        override fun update(updateObject: Byte?) {
            if (isCaptureStarted && updateObject != null && updateObject.toInt() == 1) {
                skipPreviewFrame = true
            }

            if (updateObject == null) {
                return
            }
            partyFlashMode.onFlashStateDetection(updateObject.toInt() == 1)
        }
    }

    /**
     * Forwards each non-null LUT weight array to the mode.
     */
    private inner class LutWeightCallBack : Updatable<FloatArray> {
        override fun update(updateObject: FloatArray?) {
            if (null == updateObject) return
            partyFlashMode.onLutWeightDetection(updateObject)
        }
    }

    /**
     * Like the lux callback, null and NaN values are dropped before forwarding.
     */
    private inner class FrameExpindexCallBack : Updatable<Float> {
        override fun update(updateObject: Float?) {
            if (null == updateObject) {
                return
            }

            if (!java.lang.Float.isNaN(updateObject)) {
                partyFlashMode.onFrameExpindexDetection(updateObject)
            }
        }
    }

    /**
     * Receives save results from the flash capture controller and tells the mode when a flash
     * image is saved.
     */
    private inner class PartyImageReceiveListener : ImageReceiveListener {
        override fun onSaveImageSuccess() {
            partyFlashMode.onFlashCaptureImageSaved()
        }

        /**
         * Keeps the interface's default failure handling and adds an error log.
         */
        override fun onSaveImageFailure() {
            super.onSaveImageFailure()
            Logger.e(TAG, "onSaveImageFailure: ")
        }
    }

    /**
     * TAG labels this class's log lines; the property key names the system property read in
     * beforeStartSession.
     */
    companion object {
        private const val TAG = "PartyFlashCamera"
        private const val SP_KEY_MULTI_SHOT_COUNT = "sys.meitu.multishot.cnt"
    }

}
