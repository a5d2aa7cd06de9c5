/*
 * Runs the time-lapse capture mode on one camera device, with separate controllers for preview,
 * autofocus, exposure, flash and zoom. When the session is configured, it chains AE scan, AF scan
 * and time-lapse base request templates into one repeating request. It hands that template to each
 * controller's init. Tap-to-focus, exposure value and zoom requests go to the matching controller,
 * along with the current zoom crop region. Face and LUT weight results from the repeating request
 * are passed back to the mode.
 */
package com.elletia.camera.mode.profession.timelapse

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.os.Handler
import android.view.Surface
import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.profession.ProfessionChildCamera
import com.elletia.camera.mode.profession.timelapse.request.TimeLapseBaseRequestTemplate
import com.elletia.camera.mode.profession.timelapse.request.TimeLapsePreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.LutWeightDetector
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.mcamera.zoom.ZoomedCropRegion
import com.elletia.library.util.Logger

/**
 * timeLapseMode supplies the flash mode provider, aspect ratio and face-detection settings, and
 * receives the face and LUT weight results.
 */
class TimeLapseCamera(
    private val timeLapseMode: TimeLapseMode, cameraInfo: MCameraInfo,
    cameraHandler: Handler, cameraDevice: MCameraDevice
) : ProfessionChildCamera(timeLapseMode, cameraInfo, cameraHandler, cameraDevice) {
    /** Controllers.  */
    private val previewController: PreviewController
    private val afScanController: AFScanController
    private val aeScanController: AEScanController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController

    /**
     * Controllers are built here but only get a capture session and request template in
     * onConfigSession.
     */
    init {
        Logger.d("TimeLapseCamera", "New time lapse camera instance.")
        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.RECORD)
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
        flashModeController = FlashModeController(
            cameraCommandExecutor, timeLapseMode.flashModeProvider
        )
        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    /**
     * No mode-specific output surfaces are created, so the session outputs are only the surfaces
     * the caller supplies.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        return emptyList()
    }

    override fun onCreateSession(
        cameraDevice: MCameraDevice, outputs: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback,
        cameraHandler: Handler
    ) {
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    override fun onConfigSession(
        cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession,
        commandExecutor: CameraCommandExecutor, cameraHandler: Handler,
        majorPreviewSurface: Surface, depthPreviewSurface: Surface?
    ) {
        val cameraCharacteristics: CameraCharacteristics = cameraInfo.cameraCharacteristics
        // The aspect ratio is read once here, so a later change takes effect only when the session
        // is configured again.
        val faceDetector = FaceDetector(
            cameraCharacteristics,
            FaceDetectionCallback(), timeLapseMode.aspectRatio.get().value, false
        )
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())

        // Metering parameters, crop region and exposure value are fetched once, so the request
        // templates read the same objects that the controllers hold.
        val zoomedCropRegion: ZoomedCropRegion = zoomController.zoomedCropRegion
        val afMeteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue: UpdatableProvider<Int> = aeScanController.getAEExposureValue()
        // Request chain: AE scan, then AF scan, then the time lapse base settings with preview target.
        val builder: RequestTemplate.Builder =
            RequestTemplate.Builder(cameraDevice)
                .add({ requestTemplate ->
                    AEScanRequestTemplate(
                        requestTemplate,
                        cameraInfo,
                        aeMeteringParameters,
                        zoomedCropRegion,
                        aeExposureValue
                    )
                }).add(
                    { requestTemplate ->
                        AFScanRequestTemplate(
                            requestTemplate,
                            cameraInfo,
                            afMeteringParameters,
                            zoomedCropRegion
                        )
                    }).add({ requestTemplate ->
                    val baseRequestTemplate =
                        TimeLapseBaseRequestTemplate(
                            requestTemplate,
                            timeLapseMode.fdSettingsParams
                        )
                    // Only the innermost base template gets the preview target and both detectors
                    // as capture callbacks, so results of the repeating request reach face and LUT
                    // detection.
                    baseRequestTemplate.addTarget(majorPreviewSurface)
                    baseRequestTemplate.addCaptureCallback(faceDetector)
                    baseRequestTemplate.addCaptureCallback(lutWeightDetector)
                    baseRequestTemplate
                })
        // The built chain is the repeating request. The preview template wraps it for
        // previewController, while the AF and AE controllers receive both templates.
        val repeatingRequestTemplate: RequestTemplate = builder.build()
        val requestTemplate =
            TimeLapsePreviewRequestTemplate(repeatingRequestTemplate)
        previewController.init(captureSession, requestTemplate)
        afScanController.init(
            captureSession,
            repeatingRequestTemplate, requestTemplate
        )
        aeScanController.init(
            captureSession,
            repeatingRequestTemplate,
            requestTemplate
        )
        zoomController.init(captureSession, repeatingRequestTemplate)
        flashModeController.init(captureSession, repeatingRequestTemplate)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    /**
     * Runs the parent teardown first, then releases the AF and flash controllers; this method
     * makes no release call for AE, zoom or preview.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        afScanController.release()
        flashModeController.release()
    }

    /**
     * The current zoom crop region is passed so the tapped point is placed within the zoomed area.
     */
    override fun autoFocus(x: Float, y: Float, previewArea: Rect, smooth: Boolean) {
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    /**
     * Cancel is forwarded to both the AF and AE controllers.
     */
    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun setAEExposureValue(exposureValue: Int) {
        aeScanController.setAEExposureValue(exposureValue)
    }

    override fun setZoom(zoom: Float, smooth: Boolean) {
        zoomController.setZoom(zoom, smooth)
    }


    /**
     * Drops the timestamp and forwards only the face list, which may be null, to the mode.
     */
    private inner class FaceDetectionCallback :
        Updatable2<Long?, List<FaceData>?> {
        override fun update(timestamp: Long?, faceData: List<FaceData>?) {
            timeLapseMode.onFaceDetection(faceData)
        }
    }

    private inner class LutWeightCallBack : Updatable<FloatArray?> {
        override fun update(value: FloatArray?) {
            // Null weights are dropped, so the mode only ever receives a non-null array.
            if (value == null) {
                return
            }
            timeLapseMode.onLutWeightDetection(value)
        }
    }
}
