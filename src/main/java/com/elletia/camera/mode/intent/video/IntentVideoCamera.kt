/*
 * Runs a camera session for intent video recording. It stacks several request templates into one
 * request and shares that request among five controllers. The init block creates the controllers,
 * and the preview controller uses the RECORD template. onConfigSession must run before
 * onStartPreview, because it builds the request and calls init on each controller. Focus,
 * exposure, zoom and flash calls from the UI are forwarded to the matching controller. The zoom
 * controller's current crop region feeds both the AF and AE requests, and detected faces are
 * passed to the mode.
 */
package com.elletia.camera.mode.intent.video

import android.graphics.Rect
import android.os.Handler
import android.view.Surface
import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.intent.video.request.IntentVideoBaseRequestTemplate
import com.elletia.camera.mode.intent.video.request.IntentVideoPreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.util.Logger

class IntentVideoCamera(private val intentVideoMode: IntentVideoMode,
                        cameraInfo: MCameraInfo,
                        cameraHandler: Handler,
                        cameraDevice: MCameraDevice) :

    CameraBase(intentVideoMode, cameraInfo, cameraHandler, cameraDevice) {


    private val previewController: PreviewController
    private val afScanController: AFScanController
    private val aeScanController: AEScanController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController

    init {
        Logger.d("IntentVideoCamera", "New intent video camera instance.")

        previewController = PreviewController(cameraCommandExecutor,
            MCameraDevice.Template.RECORD)
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
        flashModeController =
                FlashModeController(cameraCommandExecutor, this.intentVideoMode.flashModeProvider)
        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        // Reads the zoom crop region at call time, so the AE update uses the current zoom level.
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        // The mode's recording surface is the only output. A null surface throws here, before any
        // session is created.
        return arrayListOf(intentVideoMode.surface ?: throw NullPointerException())
    }

    override fun onCreateSession(cameraDevice: MCameraDevice,
                                 outputs: List<Surface>,
                                 stateCallback: MCameraCaptureSession.StateCallback,
                                 cameraHandler: Handler) {
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    override fun onConfigSession(cameraDevice: MCameraDevice,
                                 captureSession: MCameraCaptureSession,
                                 commandExecutor: CameraCommandExecutor,
                                 cameraHandler: Handler,
                                 majorPreviewSurface: Surface,
                                 surface: Surface?) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val flashModeProvider = this.intentVideoMode.flashModeProvider
        val cameraFacing = this.intentVideoMode.cameraFacing
        val aspectRatio = this.intentVideoMode.aspectRatio
        val aspectRatioInfo =
                this.intentVideoMode.getAspectRatioInfo(aspectRatio.get(), cameraFacing.get())
        // The float conversion avoids integer division. For example, 1920 by 1080 gives about
        // 1.778 here, while integer division would give 1.
        val aspectRatioValue =
                aspectRatioInfo.previewSize.width.toFloat() / aspectRatioInfo.previewSize.height
        val faceDetector = FaceDetector(cameraCharacteristics,
            FaceDetectionCallback(), aspectRatioValue)
        // These values are snapshots taken at configuration time. The template lambdas below
        // capture them rather than reading the controllers later.
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val meteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()

        // Each add receives the template built so far and wraps it, so build returns a chain of
        // five templates.
        val builder = RequestTemplate.Builder(cameraDevice)
        builder.add { requestTemplate ->
            FlashModeRequestTemplate(requestTemplate,
                    flashModeProvider,
                    this@IntentVideoCamera.intentVideoMode.cameraFacing,
                    true)
        }
        builder.add { requestTemplate -> ZoomRequestTemplate(requestTemplate, zoomedCropRegion) }
        builder.add { requestTemplate ->
            AFScanRequestTemplate(requestTemplate,
                                  cameraInfo,
                                  meteringParameters,
                                  zoomedCropRegion)
        }
        builder.add { requestTemplate ->
            AEScanRequestTemplate(requestTemplate, cameraInfo,
                                  aeMeteringParameters, zoomedCropRegion, aeExposureValue)
        }
        builder.add { requestTemplate ->
            IntentVideoBaseRequestTemplate(requestTemplate, cameraId).apply {
                addTarget(majorPreviewSurface)
                addTarget(this@IntentVideoCamera.intentVideoMode.surface
                                  ?: throw NullPointerException())
                addCaptureCallback(faceDetector)
            }
        }
        // The AF, AE, zoom and flash controllers receive the chained request. The preview
        // controller receives only the preview wrapper around it.
        val previewRequestTemplate = builder.build()
        val videoPreviewRequestTemplate = IntentVideoPreviewRequestTemplate(previewRequestTemplate)

        previewController.init(captureSession, videoPreviewRequestTemplate)
        // The AF and AE controllers get both the chained template and its preview wrapper.
        afScanController.init(captureSession, previewRequestTemplate, videoPreviewRequestTemplate)
        aeScanController.init(captureSession, previewRequestTemplate, videoPreviewRequestTemplate)
        zoomController.init(captureSession, previewRequestTemplate)
        flashModeController.init(captureSession, previewRequestTemplate)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    override fun beforeCloseCamera() {
        // The base class cleanup runs first, and then the AF and flash controllers are released.
        super.beforeCloseCamera()
        afScanController.release()
        flashModeController.release()
    }

    override fun autoFocus(x: Float, y: Float, previewArea: Rect, refocus: Boolean) {
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun cancelAutoFocus() {
        // Cancelling focus also cancels the AE scan, so both metering regions are dropped
        // together.
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun setAEExposureValue(value: Int) {
        aeScanController.setAEExposureValue(value)
    }

    override fun setZoom(zoom: Float, animate: Boolean) {
        zoomController.setZoom(zoom, animate)
    }

    /**
     * Forwards face lists to the mode without the timestamp.
     */
    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        override fun update(timestamp: Long, faces: List<FaceData>) {
            intentVideoMode.onFaceDetection(faces)
        }
    }
}
