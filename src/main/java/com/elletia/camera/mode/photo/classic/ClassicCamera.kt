/*
 * Runs one camera for the classic photo mode and chooses, by reading
 * classicMode.eyeSwitchProvider, between a normal capture session and a reprocessable session that
 * feeds YUV frames back into the camera through an ImageWriter. setImageSize has to run before
 * onCreateSurfaces, onCreateSession and onConfigSession, because those read the readers, sizes and
 * input configuration it creates. onConfigSession builds one layered RequestTemplate chain and
 * hands the preview and capture templates to each controller. Preview-result detectors forward
 * values to classicMode and set flags that providers pass back into the controllers. Screen-frame
 * capturers put rendered bitmaps into queues that MultiShotImageSaver drains.
 */
package com.elletia.camera.mode.photo.classic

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
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ContinuousImageCaptureController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.FrameRateController
import com.elletia.camera.controller.HdrModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.media.ContinuousImageCaptureSaver
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.MultiShotImageSaver
import com.elletia.camera.mode.photo.PhotoChildCamera
import com.elletia.camera.mode.photo.classic.request.ClassicBaseRequestTemplate
import com.elletia.camera.mode.photo.classic.request.ClassicCaptureRequestTemplate
import com.elletia.camera.mode.photo.classic.request.ClassicPreviewRequestTemplate
import com.elletia.camera.mode.photo.eye.controller.EyeCaptureController
import com.elletia.camera.mode.photo.eye.request.EyePreviewRequestTemplate
import com.elletia.camera.mode.photo.eye.request.EyeYuvCaptureRequestTemplate
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.render.GLRendererManager
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.feature.util.DebugInfo
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.MultiShotCounter
import com.elletia.library.mcamera.capture.YuvImageReader
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.ADRCGainDetector
import com.elletia.library.mcamera.preview.AECLuxDetector
import com.elletia.library.mcamera.preview.CCTDetector
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.CCTStateDetector
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FlashStateDetector
import com.elletia.library.mcamera.preview.FrameExpindexDetector
import com.elletia.library.mcamera.preview.HdrDetector
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.preview.LightStateDetector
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
import kotlin.math.max
import kotlin.math.min

/**
 * The base PhotoChildCamera calls the overridden lifecycle hooks: surface and session creation,
 * configuration, first frame, and before and after close. Inner listener and callback classes
 * write the mutable flags below, and providers and controllers read them later.
 */
class ClassicCamera(
    private val classicMode: ClassicMode,
    cameraInfo: MCameraInfo,
    cameraHandler: Handler,
    cameraDevice: MCameraDevice
) : PhotoChildCamera(classicMode, cameraInfo, cameraHandler, cameraDevice) {

    /**
     * JPEG output reader, closed and rebuilt on every setImageSize call. It is the only
     * ImageBuffer handed to both savers, and its pending count feeds isInFlight.
     */
    private var imageReader: BufferedSafeImageReader? = null
    /**
     * Created only when a reprocessable session is configured, and it writes into that session's
     * input surface. It is closed and cleared in afterCloseCamera and closed before it is replaced
     * on reconfiguration.
     */
    private var imageWriter: ImageWriter? = null
    /**
     * Assigned only in the eye branch of setImageSize. If onCreateSession reads it in eye mode
     * before that, Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var inputConfiguration: InputConfiguration
    /**
     * Set in init and never set to null here, so the safe calls below always reach the controller.
     */
    private var eyeCaptureController: EyeCaptureController? = null
    /**
     * Created only by configureNormalSession. In the reprocess configuration it stays null, so the
     * screen-flash hooks that toggle it do nothing there.
     */
    private var cctStateDetector: CCTStateDetector? = null
    private var continuousImageCaptureSaver: ContinuousImageCaptureSaver? = null
    /**
     * Hysteresis flag kept by AECLuxCallBack and read by ConvergedImageCaptureController through
     * autoFlashFireNeeded. It starts true, so auto flash is requested until a lux reading first
     * arrives.
     */
    private var needFlashFiredOnAuto: Boolean = true
    /**
     * Assigned only in the eye branch of setImageSize. onCreateSurfaces and
     * configureReprocessSession read it only in eye mode.
     */
    private lateinit var yuvImageReader: YuvImageReader
    /**
     * Recomputed on every face-detection result. It gates eye-mode capture and backs
     * faceDetectedProvider.
     */
    private var isFaceDetected: Boolean = false
    /**
     * True from onConvergedImageCaptureStart until onConvergedImageCaptureShutter.
     * FlashStateCallBack and OnMultiShotCounterListener read it.
     */
    private var isCaptureStarted: Boolean = false
    /**
     * Set by FlashStateCallBack during a capture and consumed once by
     * onConvergedImageCaptureShutter.
     */
    private var skipPreviewFrame: Boolean = false
    /**
     * Stores the value exactly as passed to setImageSize, which may be zero-sized. The capture
     * templates receive this field, not the fallback size computed inside setImageSize.
     */
    private lateinit var thumbnailSize: Size
    /**
     * Assigned only in the eye branch of setImageSize and passed to EyeCaptureController.init.
     */
    private lateinit var captureImageSize: Size
    /**
     * Getter that returns classicMode's provider on every access, so capturers see the orientation
     * at the moment they read it.
     */
    private val deviceOrientation: Provider<Int>
        get() = classicMode.deviceOrientation
    /**
     * Evaluated on each get(): mirroring applies only to a front-facing camera while the mode's
     * front-mirror switch is on.
     */
    private val isMirrorEnabled: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return cameraInfo.cameraCharacteristics.isFacingFront()
                    && classicMode.isFrontMirrorEnabled.get()
        }
    }
    /**
     * Exposes the current face flag to ClassicCaptureRequestTemplate, so every built request sees
     * the latest detection result rather than a snapshot.
     */
    private val faceDetectedProvider: Provider<Boolean> = object : Provider<Boolean> {
        override fun get(): Boolean {
            return isFaceDetected
        }
    }

    /**
     * Converts the HDR switch to the integer 1 or 0 that CaptureModeRequestTemplate consumes. It
     * is re-read on every request.
     */
    private val hdrModeValue: Provider<Int> = object : Provider<Int> {
        override fun get(): Int {
            return if (classicMode.hdrSwitchProvider.get()) 1 else 0
        }
    }
    /**
     * Lets the converged capture controller read needFlashFiredOnAuto live, after AECLuxCallBack
     * has updated it.
     */
    private val autoFlashFireNeeded = object : Provider<Boolean> {
        override fun get(): Boolean {
            return needFlashFiredOnAuto
        }
    }

    /**
     * Capturer whose bitmaps go to timeoutImageQueue. It is sized from the preview in
     * setImageSize.
     */
    private val timeoutImageCapturer: ScreenFrameCapturer
    /**
     * Capturer for continuous-shot thumbnails. getContinuousThumbnailCapturerRenderer exposes it
     * separately, not through getRenderers.
     */
    private val continuousThumbnailCapturer: ScreenFrameCapturer
    /**
     * Capturer for single-shot thumbnails. Its bitmaps go to thumbnailImageQueue, which
     * MultiShotImageSaver reads.
     */
    private val convergedThumbnailCapturer: ScreenFrameCapturer
    /**
     * Debug capturer, fired only when DebugInfo.IS_SCREEN_SHOT_ENABLED. Its bitmaps are written as
     * screenshot files.
     */
    private val screenFrameCapturer: ScreenFrameCapturer
    /**
     * Unbounded LinkedBlockingDeque, so put() in the listeners never blocks the render callback.
     * Each saver built in the configure methods receives the same queue instance.
     */
    private var thumbnailImageQueue: BlockingQueue<Bitmap>
    /**
     * Filled by OnTimeoutImageAvailableListener and shared with MultiShotImageSaver in the same
     * way as the thumbnail queue.
     */
    private var timeoutImageQueue: BlockingQueue<Bitmap>
    /**
     * Tracks pending converged shots: +1 at capture start, -1 when an image is saved. The listener
     * toggles the shutter button from its state changes.
     */
    private val multiShotCounter: MultiShotCounter?

    private val previewController: PreviewController
    /**
     * Supplies getFrameRateRange to the request chain. The normal configuration alone initializes
     * it against the session.
     */
    private val frameRateController: FrameRateController
    private val afScanController: AFScanController
    private val aeScanController: AEScanController
    /**
     * Single-shot capture path. In eye mode it is the fallback when no face is detected.
     */
    private val convergedImageCaptureController: ConvergedImageCaptureController
    private val continuousImageCaptureController: ContinuousImageCaptureController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController
    /**
     * Initialized only by configureNormalSession, yet release() is always called in
     * beforeCloseCamera.
     */
    private val hdrModeController: HdrModeController


    /**
     * Capturers and queues are built before the controllers. The multi-shot limit (4, or 3 with
     * HDR or AI beauty) is evaluated only once, here, so toggling those switches later does not
     * change it.
     */
    init {
        Logger.d("ClassicCamera", "New classic camera instance.")

        timeoutImageCapturer = ScreenFrameCapturer(listener = OnTimeoutImageAvailableListener())
        continuousThumbnailCapturer =
            ScreenFrameCapturer(isThumbnail = true, listener = OnContinuousThumbnailAvailableListener())
        convergedThumbnailCapturer =
            ScreenFrameCapturer(isThumbnail = true, listener = OnConvergedThumbnailAvailableListener())
        screenFrameCapturer = ScreenFrameCapturer(listener = OnScreenShotAvailableListener())

        thumbnailImageQueue = LinkedBlockingDeque()
        timeoutImageQueue = LinkedBlockingDeque()

        // Fewer shots are allowed in parallel when HDR or AI beauty is on.
        multiShotCounter = MultiShotCounter(
                OnMultiShotCounterListener(),
                if (!classicMode.hdrSwitchProvider.get() && !classicMode.isAiBeautyEnabled.get()) 4 else 3
        )

        // The eye and capture controllers all get the activity's sound player right after
        // construction, so shutter sounds can play on their first capture.
        eyeCaptureController = EyeCaptureController(classicMode.isTakePictureSoundEnabled, this).also {
            it.configSoundPlay(classicMode.cameraActivity.soundPlayer)
        }
        previewController = PreviewController(
                cameraCommandExecutor,
                MCameraDevice.Template.PREVIEW
        )
        frameRateController = FrameRateController(cameraCommandExecutor)
        // AF, AE, preview, frame-rate, zoom, flash and HDR controllers all share the base class's
        // cameraCommandExecutor, so their commands run through one executor.
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
        // Receives afScanController.meteringParameters as the same object, so focus metering set
        // by autoFocus is visible to converged captures.
        convergedImageCaptureController = ConvergedImageCaptureController(
                this,
                cameraCommandExecutor,
                classicMode.flashModeProvider,
                classicMode.isTakePictureSoundEnabled,
                afScanController.meteringParameters,
                this,
                autoFlashFireNeeded = autoFlashFireNeeded,
                screenFlash = classicMode.screenFlash,
                cctStateProvider = classicMode.cctStateProvider
        ).also {
            it.configSoundPlay(classicMode.cameraActivity.soundPlayer)
        }
        continuousImageCaptureController = ContinuousImageCaptureController(
                cameraCommandExecutor,
                classicMode.isTakePictureSoundEnabled,
                this
        ).also {
            it.configSoundPlay(classicMode.cameraActivity.soundPlayer)
        }
        flashModeController = FlashModeController(cameraCommandExecutor, classicMode.flashModeProvider)
        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
        hdrModeController = HdrModeController(cameraCommandExecutor, classicMode.hdrSwitchProvider)
    }

    /**
     * Stops in-progress work and releases the controllers while the device is still open. The JPEG
     * reader is closed here, but imageWriter waits until afterCloseCamera.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        eyeCaptureController?.abortCapture()
        afScanController.release()
        convergedImageCaptureController.release()
        continuousImageCaptureController.release()
        flashModeController.release()
        hdrModeController.release()
        // The reader is closed but the field keeps the object, and setImageSize closes it again
        // before replacing it.
        imageReader?.close()
    }

    /**
     * Runs after the device closes: destroys the eye controller and drops the writer so the next
     * reprocess configuration creates a new one.
     */
    override fun afterCloseCamera() {
        super.afterCloseCamera()
        eyeCaptureController?.destroy()
        imageWriter?.close()
        imageWriter = null
    }

    /**
     * Must run before the session is created. Both branches rebuild the JPEG reader and size the
     * three thumbnail capturers. Only the eye branch also stores captureImageSize and creates the
     * YUV reader and input configuration that the reprocess session needs.
     */
    fun setImageSize(
            imageSize: Size,
            previewSize: Size,
            thumbnailSize: Size,
            aspectRatio: AspectRatio
    ) {
        if (classicMode.eyeSwitchProvider.get()) {
            Logger.d("ClassicCamera", "set Image Size ${imageSize.width} ${imageSize.height}")
            captureImageSize = imageSize
            this.thumbnailSize = thumbnailSize
            imageReader?.close()
            // The JPEG reader can hold 2 + 33 = 35 images at once. Saving is asynchronous, so
            // several shots can be waiting in it.
            imageReader = BufferedSafeImageReader(
                    ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.JPEG, 2 + 33),
                    ThreadManager.imageReaderHandler
            )
            // The smaller preview side becomes the width. Example: preview 1920x1080 sets the
            // timeout capturer to 1080x1920.
            val timeoutThumbnailWidth = min(previewSize.width, previewSize.height)
            val timeoutThumbnailHeight = max(previewSize.width, previewSize.height)
            timeoutImageCapturer.setSize(timeoutThumbnailWidth, timeoutThumbnailHeight)
            Logger.d(
                    "ClassicCamera",
                    "Set timeout image size: width = $timeoutThumbnailWidth; height = $timeoutThumbnailHeight"
            )


            // The YUV reader matches the JPEG size, and the InputConfiguration below uses the same
            // size and format. This lets ImageWriter send these frames back as reprocess input.
            yuvImageReader = YuvImageReader(
                    ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.YUV_420_888, 30)
            )

            inputConfiguration = InputConfiguration(imageSize.width, imageSize.height, ImageFormat.YUV_420_888)

            // This local shadows the field, which already holds the raw argument. If either side
            // is 0, the capturers are sized from getThumbnailSize(imageSize) instead.
            val thumbnailSize = if (thumbnailSize.width == 0 || thumbnailSize.height == 0) {
                getThumbnailSize(imageSize)
            } else {
                thumbnailSize
            }
            Logger.d(
                    "ClassicCamera",
                    "Set capture thumbnail size: width = ${thumbnailSize.width}; height = ${thumbnailSize.height}"
            )
            // Same portrait ordering as the timeout size. Example: a 480x360 thumbnail gives
            // capturers sized 360x480.
            val convergedThumbnailWidth = min(thumbnailSize.width, thumbnailSize.height)
            val convergedThumbnailHeight = max(thumbnailSize.width, thumbnailSize.height)
            convergedThumbnailCapturer.setSize(convergedThumbnailWidth, convergedThumbnailHeight)
            continuousThumbnailCapturer.setSize(
                    convergedThumbnailWidth, convergedThumbnailHeight
            )
        } else {
            // The normal branch leaves captureImageSize, yuvImageReader and inputConfiguration
            // untouched, because the normal session never reads them.
            imageReader?.close()
            this.thumbnailSize = thumbnailSize
            imageReader = BufferedSafeImageReader(
                    ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.JPEG, 2 + 33),
                    ThreadManager.imageReaderHandler
            )
            val timeoutThumbnailWidth = min(previewSize.width, previewSize.height)
            val timeoutThumbnailHeight = max(previewSize.width, previewSize.height)
            timeoutImageCapturer.setSize(timeoutThumbnailWidth, timeoutThumbnailHeight)
            Logger.d(
                "ClassicCamera",
                "Set timeout image size: width = $timeoutThumbnailWidth; height = $timeoutThumbnailHeight"
            )
            // Same zero-size fallback as the eye branch. Again the local, not the field, sizes the
            // capturers.
            val thumbnailSize = if (thumbnailSize.width == 0 || thumbnailSize.height == 0) {
                getThumbnailSize(imageSize)
            } else {
                thumbnailSize
            }
            val convergedThumbnailWidth = min(thumbnailSize.width, thumbnailSize.height)
            val convergedThumbnailHeight = max(thumbnailSize.width, thumbnailSize.height)
            convergedThumbnailCapturer.setSize(convergedThumbnailWidth, convergedThumbnailHeight)
            continuousThumbnailCapturer.setSize(
                convergedThumbnailWidth, convergedThumbnailHeight
            )
            Logger.d(
                "ClassicCamera",
                "Set thumbnail size: width = $convergedThumbnailWidth; height = $convergedThumbnailHeight"
            )
        }
    }

    /**
     * Returns the converged, timeout and screenshot capturers for the GL renderer. The continuous
     * thumbnail capturer is handed out only through its own getter.
     */
    fun getRenderers(): List<GLRendererManager.Renderer> {
        val renderers = ArrayList<GLRendererManager.Renderer>()
        renderers.add(convergedThumbnailCapturer)
        renderers.add(timeoutImageCapturer)
        renderers.add(screenFrameCapturer)
        return renderers
    }

    fun getContinuousThumbnailCapturerRenderer(): GLRendererManager.Renderer {
        return continuousThumbnailCapturer
    }

    /**
     * Eye mode asserts imageReader with !!, so it throws if setImageSize was not called. The
     * normal branch returns an empty list in that case.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        if (classicMode.eyeSwitchProvider.get()) {
            Logger.d("ClassicCamera", "onCreateSurfaces called")
            return arrayListOf(
                imageReader!!.surface,
                yuvImageReader.surface
            )
        } else {
            val surfaces = ArrayList<Surface>()
            imageReader?.let {
                surfaces.add(it.surface)
            }
            return surfaces
        }
    }

    /**
     * Reads the eye switch again. It has to give the same answer as in onCreateSurfaces and
     * onConfigSession, or the surfaces, session type and configuration will not match.
     */
    override fun onCreateSession(
        cameraDevice: MCameraDevice,
        outputs: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback,
        cameraHandler: Handler
    ) {
        if (classicMode.eyeSwitchProvider.get()) {
            Logger.d("ClassicCamera", "onCreateSession called")
            cameraDevice.createReprocessableCaptureSession(
                inputConfiguration, outputs, stateCallback)
        } else {
            cameraDevice.createCaptureSession(outputs, stateCallback)
            Logger.d("ClassicCamera", "Create normal capture session.")
        }
    }

    /**
     * Yields zero or one buffer, depending on whether setImageSize has created imageReader.
     */
    private fun getImageBuffers(): List<ImageBuffer> {
        val imageBuffers = ArrayList<ImageBuffer>()
        imageReader?.let {
            imageBuffers.add(it)
        }
        return imageBuffers
    }

    /**
     * Builds the eye-mode pipeline. Preview requests come from the base chain. YUV captures go to
     * yuvImageReader and are written back through imageWriter, and reprocess requests built on the
     * eye controller's results go to the JPEG reader.
     */
    private fun configureReprocessSession(
        device: MCameraDevice,
        session: MCameraCaptureSession,
        executor: CameraCommandExecutor,
        handler: Handler,
        previewSurface: Surface,
        extraSurface: Surface?
    ) {
        // Without a context, no saver can be built. Returning here leaves every controller
        // uninitialized for this session.
        val context = classicMode.context
        if (context == null) {
            Logger.e("ClassicCamera", "Failed to config session for context is null.")
            return
        }

        // These are read once per configuration. The crop region and metering objects are passed
        // by reference into the templates below, so later controller updates reach new requests.
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = classicMode.deviceOrientation
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val afMeteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val frameRateRange = frameRateController.getFrameRateRange()
        val fdSettingsParams = classicMode.fdSettingsParams
        val portraitParams = classicMode.portraitParams

        // The eye path attaches only face, lux, light-state, LUT-weight and exposure-index
        // detectors. HDR, flash-state, ADRC and CCT detection are wired only in the normal
        // configuration.
        val faceDetector = FaceDetector(
                cameraCharacteristics,
                FaceDetectionCallback(),
                classicMode.aspectRatio.get().value
        )
        val aeLuxDetector = AECLuxDetector(AECLuxCallBack())
        val lightStateDetector = LightStateDetector(LightStateCallback())
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
        val frameExpindexDetector = FrameExpindexDetector(FrameExpindexCallBack())

        // Both savers read from the same JPEG ImageBuffer list. The multi-shot saver also drains
        // the thumbnail and timeout queues that the capturers fill.
        val saver = MultiShotImageSaver(
            context,
            getImageBuffers(),
            thumbnailImageQueue,
            timeoutImageQueue,
            OnMultiShotImageSaveListener(),
            exifEditor = ExifEditor()
        )
        continuousImageCaptureSaver = ContinuousImageCaptureSaver(
            context,
            getImageBuffers(),
            classicMode.cameraActivity.continuousImagePools,
            OnContinuousImageSaveListener()
        )

        // Each add wraps the template built so far, in the order written.
        // ClassicBaseRequestTemplate is the last layer, and it attaches the preview target and the
        // detectors to every request built from this chain.
        val baseRequestBuilder = RequestTemplate.Builder(device)
            .add { request ->
                FlashModeRequestTemplate(
                    request,
                    classicMode.flashModeProvider,
                    classicMode.cameraFacing,
                    true
                )
            } // Flash mode parameters.
            .add { request -> MirrorRequestTemplate(request, isMirrorEnabled) }
            .add { request -> ZoomRequestTemplate(request, zoomedCropRegion) }
            .add { request ->
                AFScanRequestTemplate(request, cameraInfo, afMeteringParameters, zoomedCropRegion)
            }
            .add { request ->
                AEScanRequestTemplate(
                    request,
                    cameraInfo,
                    aeMeteringParameters,
                    zoomedCropRegion,
                    aeExposureValue
                )
            }
            .add { request -> FrameRateRequestTemplate(request, frameRateRange) }
            .add { request ->
                ClassicBaseRequestTemplate(
                        request,
                        portraitParams,
                        fdSettingsParams,
                        cameraId
                )
                        .apply {
                            // Every request derived from the base chain, captures included, also
                            // targets the preview surface, so the detectors see results from
                            // captures too.
                            addTarget(previewSurface)
                            addCaptureCallback(faceDetector)
                            addCaptureCallback(aeLuxDetector)
                            addCaptureCallback(lightStateDetector)
                            addCaptureCallback(lutWeightDetector)
                            addCaptureCallback(frameExpindexDetector)
                        }
            }
        val baseRequestTemplate = baseRequestBuilder.build()

        // Preview requests in eye mode use EyePreviewRequestTemplate over the shared base chain.
        val previewRequestBuilder = EyePreviewRequestTemplate(baseRequestTemplate)

        // The YUV capture template is built with the orientation provider and characteristics, so
        // it can orient captured frames.
        val captureRequestBuilder = EyeYuvCaptureRequestTemplate(baseRequestTemplate, cameraCharacteristics, deviceOrientation)

        imageWriter?.close()
        // The writer wraps the session's input surface and holds up to 5 images. The previous
        // writer is closed first so two are never bound at once.
        imageWriter = ImageWriter.newInstance(cameraCaptureSession!!.inputSurface, 5)

        // Must come before getResultProvider below, which gives the reprocess chain the capture
        // results this controller records.
        eyeCaptureController!!.init(session, Integer.valueOf(cameraInfo.cameraId), previewRequestBuilder,
                captureRequestBuilder, yuvImageReader, imageWriter!!, saver, captureImageSize)

        // This builder takes the eye controller's result provider, so reprocess requests are built
        // from a captured result rather than a fresh template.
        val classicReprocessRequestBuilder =
                RequestTemplate.Builder(
                        device,
                        eyeCaptureController!!.getResultProvider()
                )
                        .add { request ->
                            ClassicBaseRequestTemplate(request, portraitParams, fdSettingsParams, cameraId)
                        }
                        .build()

        // The reprocess output goes to the JPEG reader that both savers consume.
        eyeCaptureController!!.setReprocessTemplate(
                ClassicCaptureRequestTemplate(
                        classicReprocessRequestBuilder,
                        classicMode.faceBeautyParams,
                        classicMode.bodyBeautyParams,
                        classicMode.bodyPoseParams,
                        classicMode.filterParams,
                        classicMode.faceAlgoParams,
                        cameraCharacteristics,
                        classicMode.eyeSwitchProvider,
                        faceDetectedProvider,
                        deviceOrientation,
                        thumbnailSize
                )
                        .also {
                            it.addTarget(imageReader!!.surface)
                        }
        )

        // This template serves converged and continuous shots in eye mode. Because it is built on
        // the base chain, it carries the preview target as well as the JPEG target.
        val classicCaptureRequestBuilder = ClassicCaptureRequestTemplate(
                baseRequestTemplate,
                classicMode.faceBeautyParams,
                classicMode.bodyBeautyParams,
                classicMode.bodyPoseParams,
                classicMode.filterParams,
                classicMode.faceAlgoParams,
                cameraCharacteristics,
                classicMode.eyeSwitchProvider,
                faceDetectedProvider,
                deviceOrientation,
                thumbnailSize
        )
        classicCaptureRequestBuilder.addTarget(imageReader!!.surface)

        // The final true here contrasts with false in the normal configuration.
        continuousImageCaptureController.init(
                session,
                previewRequestBuilder,
                classicCaptureRequestBuilder,
                continuousImageCaptureSaver!!,
                arrayListOf(imageReader!!),
                classicMode.flashModeProvider,
                true
        )
        previewController.init(session, previewRequestBuilder)
        // No AWB tip and no HDR provider are passed in eye mode, and the JPEG orientation provider
        // is omitted.
        convergedImageCaptureController.init(
                session,
                previewRequestBuilder,
                classicCaptureRequestBuilder,
                saver,
                null,
                null
        )
        afScanController.init(session, baseRequestTemplate, previewRequestBuilder)
        aeScanController.init(session, baseRequestTemplate, previewRequestBuilder)
        zoomController.init(session, baseRequestTemplate)
        flashModeController.init(session, baseRequestTemplate)
    }

    /**
     * Builds the non-eye pipeline: one base chain with HDR capture mode and the full detector set,
     * a preview template, and one JPEG capture template shared by converged and continuous
     * capture.
     */
    private fun configureNormalSession(
        device: MCameraDevice,
        session: MCameraCaptureSession,
        executor: CameraCommandExecutor,
        handler: Handler,
        previewSurface: Surface,
        extraSurface: Surface?
    ) {
        val context = classicMode.context
        if (context == null) {
            Logger.e("ClassicCamera", "Failed to config session for context is null.")
            return
        }

        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = classicMode.deviceOrientation
        val flashModeProvider = classicMode.flashModeProvider
        val zoomedCropRegion = zoomController.zoomedCropRegion
        // Recomputes the JPEG orientation from the camera characteristics and the current device
        // orientation on every get(), so a rotation between setup and capture is respected.
        val jpegOrientationProvider = object : Provider<Int> {
            override fun get(): Int {
                return MCameraUtils.getJpegOrientation(
                    cameraCharacteristics,
                    classicMode.getCurrentDeviceOrientation()
                )
            }
        }
        val afMeteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val frameRateRange = frameRateController.getFrameRateRange()
        // Snapshot of the reader field. The capture template and the continuous controller use
        // this same reader object.
        val availableCaptureSurface = imageReader
        val isFacingFront = cameraInfo.cameraCharacteristics.isFacingFront()
        val fdSettingsParams = classicMode.fdSettingsParams

        val saver = MultiShotImageSaver(
            context,
            getImageBuffers(),
            thumbnailImageQueue,
            timeoutImageQueue,
            OnMultiShotImageSaveListener(),
            exifEditor = ExifEditor()
        )
        continuousImageCaptureSaver = ContinuousImageCaptureSaver(
            context,
            getImageBuffers(),
            classicMode.cameraActivity.continuousImagePools,
            OnContinuousImageSaveListener()
        )

        val faceDetector = FaceDetector(
                cameraCharacteristics,
                FaceDetectionCallback(),
                classicMode.aspectRatio.get().value
        )
        val hdrDetector = HdrDetector(HdrDetectionCallBack())
        val aeLuxDetector = AECLuxDetector(AECLuxCallBack())
        val lightStateDetector = LightStateDetector(LightStateCallback())
        val cctDetector = CCTDetector(CCTCallBack())
        // Kept in a field, not a local, so the screen-flash show and hide hooks can turn CCT-state
        // detection off while the screen flash is showing.
        cctStateDetector = CCTStateDetector(CCTStateCallBack())
        val flashStateDetector = FlashStateDetector(FlashStateCallBack())
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
        val frameExpindexDetector = FrameExpindexDetector(FrameExpindexCallBack())

        // Unlike the eye chain, this one adds CaptureModeRequestTemplate right after the flash
        // layer, driven by hdrModeValue and the camera facing.
        val baseRequestBuilder = RequestTemplate.Builder(device)
            .add { request ->
                FlashModeRequestTemplate(
                    request,
                    flashModeProvider,
                    classicMode.cameraFacing,
                    screenSplashSupport = true
                )
            } // Flash mode parameters.
            .add { request -> CaptureModeRequestTemplate(request, hdrModeValue, isFacingFront) } // HDR mode parameters.
            .add { request -> MirrorRequestTemplate(request, isMirrorEnabled) }
            .add { request -> ZoomRequestTemplate(request, zoomedCropRegion) }
            .add { request ->
                AFScanRequestTemplate(request, cameraInfo, afMeteringParameters, zoomedCropRegion)
            }
            .add { request ->
                AEScanRequestTemplate(
                    request,
                    cameraInfo,
                    aeMeteringParameters,
                    zoomedCropRegion,
                    aeExposureValue
                )
            }
            .add { request -> FrameRateRequestTemplate(request, frameRateRange) }
            .add { request ->
                ClassicBaseRequestTemplate(
                        request,
                        classicMode.portraitParams,
                        fdSettingsParams,
                        cameraId
                )
                        .apply {
                            addTarget(previewSurface)
                            addCaptureCallback(faceDetector)
                            addCaptureCallback(hdrDetector)
                            addCaptureCallback(aeLuxDetector)
                            addCaptureCallback(lightStateDetector)
                            addCaptureCallback(flashStateDetector)
                            // The ADRC detector is created inline because nothing else needs a
                            // reference to it.
                            addCaptureCallback(ADRCGainDetector(ADRCGainCallBack()))
                            addCaptureCallback(cctDetector)
                            addCaptureCallback(cctStateDetector!!)
                            addCaptureCallback(lutWeightDetector)
                            addCaptureCallback(frameExpindexDetector)
                        }

            }
        val baseRequestTemplate = baseRequestBuilder.build()

        val previewRequestBuilder = ClassicPreviewRequestTemplate(baseRequestTemplate)
        val captureRequestBuilder = ClassicCaptureRequestTemplate(
            baseRequestTemplate,
            classicMode.faceBeautyParams,
            classicMode.bodyBeautyParams,
            classicMode.bodyPoseParams,
            classicMode.filterParams,
            classicMode.faceAlgoParams,
            cameraCharacteristics,
            classicMode.eyeSwitchProvider,
            faceDetectedProvider,
            deviceOrientation,
            thumbnailSize
        ).also {
            // If setImageSize never ran, there is no reader, and configuration fails with
            // KotlinNullPointerException instead of building a template without an output.
            val surface = availableCaptureSurface?.surface
            if (surface == null) {
                throw KotlinNullPointerException("ImageReader must not be null.")
            } else {
                it.addTarget(surface)
            }
        }

        // Every controller gets the same session. The preview and capture templates share the base
        // chain, so changes to zoom, AF, AE or flash apply to both.
        previewController.init(session, previewRequestBuilder)
        afScanController.init(session, baseRequestTemplate, previewRequestBuilder)
        aeScanController.init(session, baseRequestTemplate, previewRequestBuilder)
        frameRateController.init(session, previewRequestBuilder)
        convergedImageCaptureController.init(
            session,
            previewRequestBuilder,
            captureRequestBuilder,
            saver,
            classicMode.awbTip,
            classicMode.hdrSwitchProvider,
            jpegOrientationProvider
        )
        continuousImageCaptureController.init(
            session,
            previewRequestBuilder,
            captureRequestBuilder,
            continuousImageCaptureSaver!!,
            arrayListOf(availableCaptureSurface!!),
            classicMode.flashModeProvider,
            false
        )
        zoomController.init(session, baseRequestTemplate)
        flashModeController.init(session, baseRequestTemplate)
        hdrModeController.init(session, baseRequestTemplate)
    }

    /**
     * Dispatches on the eye switch at configuration time. The chosen path must match the session
     * type onCreateSession created.
     */
    override fun onConfigSession(
        cameraDevice: MCameraDevice,
        captureSession: MCameraCaptureSession,
        commandExecutor: CameraCommandExecutor,
        cameraHandler: Handler,
        majorPreviewSurface: Surface,
        surface: Surface?
    ) {
        if (classicMode.eyeSwitchProvider.get()) {
            configureReprocessSession(
                cameraDevice,
                captureSession,
                commandExecutor,
                cameraHandler,
                majorPreviewSurface,
                surface
            )
        } else {
            configureNormalSession(
                cameraDevice,
                captureSession,
                commandExecutor,
                cameraHandler,
                majorPreviewSurface,
                surface
            )
        }
    }

    /**
     * Starts the repeating preview through the PreviewController that the active configure method
     * initialized.
     */
    override fun onStartPreview() {
        previewController.startPreview()
    }

    /**
     * Busy if any source is active. Example: one JPEG still pending in imageReader makes this true
     * even after the converged controller has finished capturing.
     */
    override fun isInFlight(): Boolean {
        val pendingImages = imageReader?.counting ?: 0
        Logger.d("ClassicCamera", "${super.isInFlight()} $pendingImages ${convergedImageCaptureController.isCapturing} ${eyeCaptureController?.isCapturing()}")
        return super.isInFlight() || pendingImages > 0 || convergedImageCaptureController.isCapturing ||
                eyeCaptureController?.isCapturing() == true
    }

    /**
     * Asserts the counter with !!. The init block always assigns it.
     */
    fun getCounting(): Int {
        return multiShotCounter!!.counting
    }

    /**
     * Marks the first frame unavailable until onFirstFrameAvailable, and resets the multi-shot
     * count from a system property that defaults to 0.
     */
    override fun beforeStartSession() {
        super.beforeStartSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
        eyeCaptureController?.setFirstFrameAvailable(false)
        continuousImageCaptureController.setFirstFrameAvailable(false)
        multiShotCounter?.resetShotCount(SystemProperties.getInt("sys.meitu.multishot.cnt", 0))
    }

    /**
     * Clears the first-frame flags before stopping, so no controller starts a capture against a
     * session that is going away.
     */
    override fun beforeStopSession() {
        super.beforeStopSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
        eyeCaptureController?.setFirstFrameAvailable(false)
        continuousImageCaptureController.setFirstFrameAvailable(false)
    }

    /**
     * Only after this call do the controllers treat the session as ready for capture.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
        eyeCaptureController?.setFirstFrameAvailable(true)
        continuousImageCaptureController.setFirstFrameAvailable(true)
    }

    /**
     * Pairs with increasePendingImages in onConvergedImageCaptureStart. Each saved image lowers
     * the pending count by one.
     */
    override fun onMultiShotImageSaved(uri: Uri?, path: String?) {
        super.onMultiShotImageSaved(uri, path)
        multiShotCounter?.decreasePendingImages(1)
    }

    /**
     * Clears the completion flag so the continuous thumbnail listener accepts frames. The saver is
     * told the controller's maxCount before images arrive.
     */
    override fun onContinuousImageCaptureStart() {
        super.onContinuousImageCaptureStart()
        isContinuousCompleted = false
        continuousImageCaptureSaver?.startReceiveContinuousImage(continuousImageCaptureController.maxCount)
        classicMode.setArDisable()
    }

    /**
     * Stops the saver with the actual count, reopens AR availability, and cancels AF and AE
     * metering.
     */
    override fun onContinuousImageCaptureCompleted(count: Int) {
        super.onContinuousImageCaptureCompleted(count)
        isContinuousCompleted = true
        continuousImageCaptureSaver?.stopReceiveContinuousImage(count)
        classicMode.restoreArAvailability()
        cancelAutoFocus()
    }

    /**
     * Each progress step grabs one rendered frame as the current continuous thumbnail.
     */
    override fun onContinuousImageCaptureProgressChanged(progress: Int) {
        super.onContinuousImageCaptureProgressChanged(progress)
        continuousThumbnailCapturer.capture(
            deviceOrientation,
            isMirrorEnabled,
            cameraInfo.cameraCharacteristics.isFacingFront()
        )
    }

    override fun onConvergedImageCaptureStart() {
        super.onConvergedImageCaptureStart()
        isCaptureStarted = true
        multiShotCounter?.increasePendingImages(1)
    }
    /**
     * The rear camera with the shutter sound off keeps the live orientation provider. In every
     * other case the orientation is frozen now. Example: for the front camera, Provider.instanceOf
     * records the orientation at exposure time.
     */
    override fun onConvergedImageCaptureExposure( isTakePictureSoundEnabled:Boolean) {
        super.onConvergedImageCaptureExposure(isTakePictureSoundEnabled)
        val isFacingFront = cameraInfo.cameraCharacteristics.isFacingFront()
        val useDeviceOrientation = !isFacingFront && !isTakePictureSoundEnabled
        convergedThumbnailCapturer.capture(
            if (useDeviceOrientation) deviceOrientation
            else Provider.instanceOf(classicMode.getCurrentDeviceOrientation()),
            isMirrorEnabled,
            isFacingFront,
            useDeviceOrientation
        )
        // Also records a preview-sized frame into timeoutImageQueue for the saver, using the live
        // orientation.
        timeoutImageCapturer.capture(
            deviceOrientation,
            isMirrorEnabled,
            isFacingFront
        )
        if (DebugInfo.IS_SCREEN_SHOT_ENABLED) {
            screenFrameCapturer.capture(
                deviceOrientation,
                isMirrorEnabled,
                isFacingFront
            )
        }
    }

    /**
     * Ends the capture window. If the flash fired during the capture, it posts
     * enablePreviewSkip(10) to the GL handler after 10 ms. The flag is cleared even when that
     * handler is null.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        if (classicMode.eyeSwitchProvider.get()) {
            classicMode.onConvergedImageCaptureShutter()
        }
        isCaptureStarted = false
        cancelAutoFocus()
        if (skipPreviewFrame) {
            classicMode.cameraActivity.glRendererManager.handler?.postDelayed({
                classicMode.cameraActivity.glRendererManager.enablePreviewSkip(10)
            }, 10)
            skipPreviewFrame = false
        }
    }

    /**
     * CCT-state detection is paused while the screen flash is shown, so it is not fed light from
     * the screen.
     */
    override fun onConvergedImageCaptureScreenFlashShow( isNeedAnimation:Boolean ) {
        super.onConvergedImageCaptureScreenFlashShow(isNeedAnimation)
        cctStateDetector?.setEnabled(false)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        cctStateDetector?.setEnabled(true)
    }

    /**
     * In eye mode, eye capture runs only when a face is detected and no converged capture is in
     * flight. Otherwise, and in normal mode, it uses converged capture. A successful eye capture
     * shows the repairing hint and sets shutter mode 2.
     */
    fun capture() {
        val faceData = classicMode.faceBeautyParams
        val makeupData = classicMode.filterParams
        Logger.d("ClassicCamera", "Capture StatefaceBeautyParams info = ${Arrays.toString(faceData)}  makeupState info = ${Arrays.toString(makeupData)}")

        if (classicMode.eyeSwitchProvider.get()) {
            if (isFaceDetected && !convergedImageCaptureController.isCapturing) {
                Logger.d("ClassicCamera", "eyeMode capture true")
                // This local shadows the isCaptureStarted field. A null controller counts as not
                // started.
                val isCaptureStarted = eyeCaptureController?.capture()
                if (isCaptureStarted == true) {
                    Logger.d("ClassicCamera", "capture true show hint")
                    classicMode.view.showEyeRepairingHint()
                    classicMode.view.setShutterButtonMode(2)
                } else {
                    Logger.d("ClassicCamera", "capture false")
                }
            } else {
                Logger.d("ClassicCamera", "eyeMode capture false")
                convergedImageCaptureController.capture()
            }
        } else {
            Logger.d("ClassicCamera", "normal capture false")
            convergedImageCaptureController.capture()
        }
    }

    fun startContinuousCapture() {
        continuousImageCaptureController.startContinuousCapture()
    }

    fun stopContinuousCapture() {
        continuousImageCaptureController.stopContinuousCapture()
    }

    fun isContinuousCapturing(): Boolean {
        return continuousImageCaptureController.isCapturing
    }

    /**
     * Passes the current zoomed crop region, so the tap point maps onto the zoomed sensor area.
     */
    override fun autoFocus(x: Float, y: Float, previewArea: Rect, reset:Boolean) {
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    /**
     * Resets both AF and AE metering, then sets the makeup alpha to 0 through classicMode.
     */
    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
        classicMode.changeMakeupAlphaByAE(0)
    }

    override fun setAEExposureValue(value: Int) {
        aeScanController.setAEExposureValue(value)
    }

    override fun setZoom(zoom: Float, postCommand:Boolean) {
        zoomController.setZoom(zoom, postCommand)
    }

    fun setPreviewFpsRange(minFps: Int, maxFps: Int) {
        frameRateController.setFrameRateRange(minFps, maxFps)
    }

    fun lockAF() {
        afScanController.lockAF()
    }

    fun unlockAF() {
        afScanController.unlockAF()
    }

    @Volatile
    private var isContinuousCompleted = true

    /**
     * Hands the timeout frame to the saver's queue. put() cannot block because the queue is
     * unbounded.
     */
    private inner class OnTimeoutImageAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(bitmap: Bitmap) {
            timeoutImageQueue.put(bitmap)
        }
    }

    /**
     * Frames that arrive after continuous capture completes are dropped, so a late frame cannot
     * replace the final thumbnail.
     */
    private inner class OnContinuousThumbnailAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(bitmap: Bitmap) {
            if (!isContinuousCompleted) {
                classicMode.thumbnailManager.updateThumbnail(bitmap)
            }
        }
    }

    private inner class OnConvergedThumbnailAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(bitmap: Bitmap) {
            thumbnailImageQueue.put(bitmap)
        }
    }

    /**
     * The file path and timestamp are fixed on the capturer's callback thread. The write itself is
     * posted to the main thread.
     */
    inner class OnScreenShotAvailableListener : ScreenFrameCapturer.OnScreenFameAvailableListener {
        override fun onScreenFrameAvailable(bitmap: Bitmap) {
            val timestamp = System.currentTimeMillis()
            val path = MediaManager.generateImagePath(MediaManager.generateSingleEarlyImageName(timestamp))
            ThreadManager.runOnMainThread {
                MediaManager.saveScreenShot(path, bitmap, timestamp)
            }
        }
    }

    /**
     * On each saved single shot, the thumbnail manager gets the new URI and the matching thumbnail
     * bitmap.
     */
    private inner class OnMultiShotImageSaveListener : MultiShotImageSaver.OnImageSaveListener {
        override fun onSaveImageSuccess(
            uri: Uri,
            isTakePictureImmediately: Boolean,
            thumbnailBitmap: Bitmap
        ) {
            classicMode.thumbnailManager.updateUri(uri)
            classicMode.thumbnailManager.updateThumbnail(thumbnailBitmap)
        }
    }

    /**
     * Keeps the camera marked in flight from the first to the last continuous save. Each partial
     * save updates only the thumbnail URI.
     */
    private inner class OnContinuousImageSaveListener :
        ContinuousImageCaptureSaver.OnImageSaveListener {
        override fun onSaveImageStart() {
            setInFlight(true)
        }

        override fun onSavePartialImageSuccess(uri: Uri, path: String) {
            classicMode.thumbnailManager.updateUri(uri)
        }

        override fun onSaveImageCompleted() {
            setInFlight(false)
        }
    }

    /**
     * A null timestamp throws at the !! before the flag is updated. A null or empty face list sets
     * isFaceDetected to false.
     */
    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        override fun update(time: Long?, result: List<FaceData>?) {
            classicMode.onFaceDetection(time!!, result)
            isFaceDetected = result != null && result.isNotEmpty()
        }
    }

    private inner class HdrDetectionCallBack : Updatable<Boolean> {
        override fun update(autoHdrNeeded: Boolean?) {
            classicMode.onAutoHdrDetection(autoHdrNeeded)
        }
    }

    /**
     * Null and NaN exposure indexes are dropped, so classicMode receives only real values.
     */
    private inner class FrameExpindexCallBack : Updatable<Float> {
        override fun update(frameExpindex: Float?) {
            frameExpindex ?: return
            if (frameExpindex.isNaN()) {
                return
            }
            classicMode.onFrameExpindexDetection(frameExpindex)
        }
    }

    /**
     * Hysteresis with a 10-lux gap. Example: while the flag is true, readings of 370 keep it true
     * and 360 clears it. After that, 370 keeps it false until a reading of at least 375.
     */
    private inner class AECLuxCallBack : Updatable<Float> {
        override fun update(lux: Float?) {
            lux ?: return
            if (lux.isNaN()) {
                return
            }

            if (!needFlashFiredOnAuto && lux >= 375) {
                needFlashFiredOnAuto = true
            } else if (needFlashFiredOnAuto && lux < 365) {
                needFlashFiredOnAuto = false
            }

            classicMode.onAECLuxDetection(lux)
        }
    }

    private inner class LightStateCallback : Updatable<LightState> {
        override fun update(lightState: LightState?) {
            lightState ?: return

            classicMode.onLightStateDetection(lightState)
        }
    }

    private inner class CCTCallBack : Updatable<Int> {
        override fun update(cctValue: Int?) {
            cctValue ?: return;

            classicMode.onCCTDetection(cctValue)
        }
    }

    private inner class CCTStateCallBack : Updatable<CCTState> {
        override fun update(cctState: CCTState?) {
            cctState ?: return

            classicMode.onCCTStateDetection(cctState)
        }
    }

    /**
     * skipPreviewFrame is set before the null check, but only during a converged capture with
     * flash state 1 on camera id "0". Null states are not forwarded.
     */
    private inner class FlashStateCallBack : Updatable<Byte> {
        override fun update(flashState: Byte?) {
            if (isCaptureStarted && flashState != null
                && flashState == 1.toByte() && cameraId == "0") {
                skipPreviewFrame = true
            }
            flashState ?: return

            classicMode.onFlashStateDetection(flashState == 1.toByte())
        }
    }

    private inner class ADRCGainCallBack : Updatable<Float> {
        override fun update(adrc: Float?) {
            adrc ?: return

            classicMode.onADRCGainDetection(adrc)
        }
    }

    private inner class LutWeightCallBack : Updatable<FloatArray> {
        override fun update(weight: FloatArray?) {
            weight ?: return

            classicMode.onLutWeightDetection(weight)
        }
    }

    /**
     * Adds the custom TAG_MT_TYPE tag with value 9 only while AI beauty is enabled. Otherwise the
     * EXIF is left as it is.
     */
    private inner class ExifEditor : MultiShotImageSaver.ExifEditor {
        override fun onEditExif(exif: ExifInterface) {
            if (classicMode.isAiBeautyEnabled.get()) {
                exif.setTag(exif.buildTag(ExifInterface.TAG_MT_TYPE, 9.toShort()))
            }
        }
    }

    /**
     * Leaves the shutter button untouched during an eye capture, and during a rear-camera capture
     * with HD quality on. Otherwise state true maps to mode 1 and false to mode 2.
     */
    private inner class OnMultiShotCounterListener : MultiShotCounter.OnCounterListener {
        override fun onMultiShotStateChange(currentState: Boolean) {
            Logger.d("ClassicCamera", "onMultiShotStateChange: currentState = $currentState")
            if ((classicMode.eyeSwitchProvider.get() == true) && (true == eyeCaptureController?.isCapturing())) {
                return
            }
            if (classicMode.isHdQualityEnabled.get() && isCaptureStarted && !cameraInfo.cameraCharacteristics.isFacingFront()) {
                return
            }
            classicMode.setShutterButtonMode(
                    if (currentState) 1 else 2
            )
        }

        override fun onCountChange(count: Int) {
        }
    }
}
