/*
 * Runs one still-photo capture session for the intent photo mode: JPEG frames from an ImageReader
 * are handed to the mode as bytes, and preview results feed face, light and colour-temperature
 * detectors. setImageSize must run before the session is built, because both the reader and the
 * thumbnail size are lateinit fields that later steps read. onConfigSession stacks request layers
 * into one base template, derives the preview and capture templates from it, and hands them to the
 * focus, exposure, zoom, flash and capture controllers. A capture adds one pending image to the
 * reader at its start, and the receiver listener removes it again when the bytes arrive.
 */
package com.elletia.camera.mode.intent.photo

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.ConvergedImageCaptureController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.intent.photo.request.IntentPhotoBaseRequestTemplate
import com.elletia.camera.mode.intent.photo.request.IntentPhotoCaptureRequestTemplate
import com.elletia.camera.mode.intent.photo.request.IntentPhotoPreviewRequestTemplate
import com.elletia.camera.util.ThreadManager
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.capture.BufferedSafeImageReader
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.CCTDetector
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.preview.CCTStateDetector
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.LightState
import com.elletia.library.mcamera.preview.LightStateDetector
import com.elletia.library.mcamera.request.MirrorRequestTemplate
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.util.Logger

import java.io.IOException

class IntentPhotoCamera(
    private val intentPhotoMode: IntentPhotoMode,
    cameraInfo: MCameraInfo,
    cameraHandler: Handler,
    cameraDevice: MCameraDevice,
) : CameraBase(intentPhotoMode, cameraInfo, cameraHandler, cameraDevice) {

    // Mirroring applies only to the front camera when the mode enables it
    private val isMirrorEnabled = object : Provider<Boolean> {
        // The value is computed on every get call rather than once, so a later change to the
        // mode's front mirror setting is seen the next time the provider is read.
        override fun get(): Boolean {
            return (cameraInfo.cameraCharacteristics.isFacingFront()
                    && intentPhotoMode.isFrontMirrorEnabled.get())
        }
    }

    init {
        Logger.d(
            TAG,
            "New intent photo camera instance."
        )
    }

    private val previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.PREVIEW)
    private val afScanController = AFScanController(this, cameraCommandExecutor, this)
    private val aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
    /**
     * Property initializers run in textual order, so afScanController must stay above this one,
     * since its meteringParameters are read here; the mode's sound player is attached right after
     * construction.
     */
    private val convergedImageCaptureController = ConvergedImageCaptureController(
        this,
        cameraCommandExecutor,
        intentPhotoMode.flashModeProvider,
        intentPhotoMode.isTakePictureSoundEnabled,
        afScanController.meteringParameters,
        this,
        screenFlash = intentPhotoMode.screenFlash,
        cctStateProvider = intentPhotoMode.cctStateProvider
    ).apply {
        configSoundPlay(intentPhotoMode.cameraActivity.soundPlayer)
    }
    private val flashModeController = FlashModeController(cameraCommandExecutor, intentPhotoMode.flashModeProvider)
    private val zoomController = ZoomController(cameraInfo, cameraCommandExecutor)

    /**
     * Assigned only in setImageSize; beforeCloseCamera, onCreateSurfaces and onConfigSession all
     * read it, and reading it before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var imageReader: BufferedSafeImageReader
    /**
     * Stays null until onConfigSession, and a new receiver replaces it each time a session is
     * configured.
     */
    private var intentImageReceiver: IntentImageReceiver? = null
    /**
     * Kept as a field so the screen flash hooks can switch it off and on; before the first
     * configuration those safe calls do nothing.
     */
    private var cctStateDetector: CCTStateDetector? = null

    private lateinit var thumbnailSize: Size

    /**
     * The controllers are released first and the JPEG reader is closed last, after the base class
     * has done its own close work.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        afScanController.release()
        convergedImageCaptureController.release()
        flashModeController.release()
        imageReader.close()
    }

    /**
     * The first-frame flag is cleared when a session starts and when it stops, so the capture
     * controller sees false until onFirstFrameAvailable reports a frame from the new session.
     */
    override fun beforeStartSession() {
        super.beforeStartSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
    }

    override fun beforeStopSession() {
        super.beforeStopSession()
        convergedImageCaptureController.setFirstFrameAvailable(false)
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        convergedImageCaptureController.setFirstFrameAvailable(true)
    }

    /**
     * The reader can hold at most five JPEG images at the requested size, and its callbacks run on
     * the shared image reader handler.
     */
    fun setImageSize(imageSize: Size, thumbnailSize: Size) {
        this.thumbnailSize = thumbnailSize
        imageReader = BufferedSafeImageReader(
            ImageReader.newInstance(imageSize.width, imageSize.height, ImageFormat.JPEG, 5),
            ThreadManager.imageReaderHandler
        )
    }

    /**
     * The JPEG reader's surface is the only output created here; the preview surface arrives
     * separately as majorPreviewSurface in onConfigSession.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        return arrayListOf(
            imageReader.surface
        )
    }

    override fun onCreateSession(cameraDevice: MCameraDevice, outputs: List<Surface>, stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    override fun onConfigSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession, commandExecutor: CameraCommandExecutor, cameraHandler: Handler, majorPreviewSurface: Surface, thumbNailPreviewSurface: Surface?) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val deviceOrientation = intentPhotoMode.deviceOrientation
        val flashModeProvider = intentPhotoMode.flashModeProvider

        val faceCallBack = FaceDetectionCallback()
        val faceDetector = FaceDetector(cameraCharacteristics, faceCallBack)
        val lightStateCallBack = LightStateCallback()
        val lightStateDetector = LightStateDetector(lightStateCallBack)
        val cctCallback = CCTCallBack()
        val cctDetector = CCTDetector(cctCallback)
        val cctStateCallBack = CCTStateCallBack()
        cctStateDetector = CCTStateDetector(cctStateCallBack)

        // These values are read once per configuration, and the same zoomedCropRegion object goes
        // to the zoom, AF and AE layers so that all three work from one crop region.
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val afMeteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()

        val imageReceiverListener = OnIntentImageReceiverListener()
        intentImageReceiver = IntentImageReceiver(imageReader, imageReceiverListener)

        // Each add lambda gets it from the builder and builds one layer from it: mirroring, zoom
        // crop, flash mode, AF metering, AE metering and exposure, and last the mode's own base
        // template.
        val baseRequestTemplate: RequestTemplate = RequestTemplate.Builder(cameraDevice)
            .add { MirrorRequestTemplate(it, isMirrorEnabled) }
            .add { ZoomRequestTemplate(it, zoomedCropRegion) }
            .add { FlashModeRequestTemplate(it, flashModeProvider, intentPhotoMode.cameraFacing) }
            .add { AFScanRequestTemplate(it, cameraInfo, afMeteringParameters, zoomedCropRegion) }
            .add { AEScanRequestTemplate(it, cameraInfo, aeMeteringParameters, zoomedCropRegion, aeExposureValue) }
            .add {
                // The base layer targets the preview surface and attaches all four detectors, so
                // every preview result feeds face, light, CCT and CCT state detection; the !!
                // cannot fail because the field was assigned just above in this method.
                IntentPhotoBaseRequestTemplate(it).also {
                    it.addTarget(majorPreviewSurface)
                    it.addCaptureCallback(faceDetector)
                    it.addCaptureCallback(lightStateDetector)
                    it.addCaptureCallback(cctDetector)
                    it.addCaptureCallback(cctStateDetector!!)
                }
            }
            .build()

        // Preview and capture both wrap the same base template; the capture one also takes the
        // sensor characteristics, the device orientation and the thumbnail size from setImageSize.
        val previewRequestTemplate: RequestTemplate = IntentPhotoPreviewRequestTemplate(baseRequestTemplate)

        val captureRequestTemplate: RequestTemplate = IntentPhotoCaptureRequestTemplate(baseRequestTemplate, cameraCharacteristics, deviceOrientation, thumbnailSize)
        // Only the capture template targets the JPEG reader, so preview frames never reach the
        // image receiver.
        captureRequestTemplate.addTarget(imageReader.surface)

        previewController.init(captureSession, previewRequestTemplate)
        // AF and AE get both the base and the preview template, while zoom and flash further down
        // get only the base one.
        afScanController.init(captureSession, baseRequestTemplate, previewRequestTemplate)
        aeScanController.init(captureSession, baseRequestTemplate, previewRequestTemplate)
        // The receiver built above is passed with !!, which cannot fail here since it was just
        // assigned.
        convergedImageCaptureController.init(captureSession, previewRequestTemplate, captureRequestTemplate, intentImageReceiver!!, null, null)
        zoomController.init(captureSession, baseRequestTemplate)
        flashModeController.init(captureSession, baseRequestTemplate)
    }

    override fun onConvergedImageCaptureStart() {
        super.onConvergedImageCaptureStart()
        // Each capture adds one to the reader's pending count, and
        // OnIntentImageReceiverListener.onReceive takes it away again when the JPEG arrives.
        imageReader.increasePendingImages(1)
    }

    override fun onConvergedImageCaptureScreenFlashShow(value: Boolean) {
        super.onConvergedImageCaptureScreenFlashShow(value)
        // CCT state detection is turned off while the screen flash is showing, so frames lit by
        // the flash do not produce CCT state updates; the hide hook below turns it back on.
        cctStateDetector?.setEnabled(false)
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        super.onConvergedImageCaptureScreenFlashHide()
        cctStateDetector?.setEnabled(true)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    fun capture() {
        convergedImageCaptureController.capture()
    }

    override fun autoFocus(x: Float, y: Float, previewArea: Rect, canAELock: Boolean) {
        // canAELock is ignored here, and the tap is handed to AF together with the current zoom
        // crop region.
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun cancelAutoFocus() {
        // Cancelling focus also cancels the AE scan controller's own pending focus work.
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun setAEExposureValue(value: Int) {
        aeScanController.setAEExposureValue(value)
    }

    override fun setZoom(zoom: Float, zoomLockEnabled: Boolean) {
        zoomController.setZoom(zoom, zoomLockEnabled)
    }

    // region CallBacks
    private inner class OnIntentImageReceiverListener : IntentImageReceiver.OnIntentImageReceiverListener {
        /**
         * In-flight is cleared and the pending count is lowered before the bytes go to the mode,
         * so an IOException thrown by onTakePictureSuccess still leaves both updated.
         */
        @Throws(IOException::class)
        override fun onReceive(bytes: ByteArray) {
            setInFlight(false)
            imageReader.decreasePendingImages(1)
            intentPhotoMode.onTakePictureSuccess(bytes)
        }
    }

    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        /**
         * The timestamp is dropped, and the face list goes to the mode as it is, even when it is
         * null.
         */
        override fun update(updatedTimestamp: Long?, updatedFaceDataList: List<FaceData>?) {
            intentPhotoMode.onFaceDetection(updatedFaceDataList)
        }
    }

    private inner class LightStateCallback : Updatable<LightState> {
        override fun update(updatedLightState: LightState?) {
            // Null light-state updates are dropped, so the mode only ever receives non-null
            // values.
            updatedLightState ?: return
            intentPhotoMode.onLightStateDetection(updatedLightState)
        }
    }

    private inner class CCTCallBack : Updatable<Int> {
        override fun update(updatedCCT: Int?) {
            // A null CCT value ends the call early, and no update reaches the mode.
            updatedCCT ?: return
            intentPhotoMode.onCCTDetection(updatedCCT)
        }
    }

    private inner class CCTStateCallBack : Updatable<CCTState> {
        override fun update(updatedCCTState: CCTState?) {
            // Null CCT state updates are ignored here in the same way as the other detector
            // callbacks.
            updatedCCTState ?: return
            intentPhotoMode.onCCTStateDetection(updatedCCTState)
        }
    }
    // endregion

    companion object {
        private const val TAG = "IntentPhotoCamera"
    }
}
