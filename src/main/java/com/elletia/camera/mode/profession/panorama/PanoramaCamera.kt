/*
 * Runs a panorama-mode camera session that streams preview through a single RECORD-template
 * request while passing focus, exposure, zoom and lock commands to four controllers. The init
 * block builds the controllers over the shared command executor. onConfigSession then composes one
 * request from AF, AE and panorama base templates, with AF and AE both reading the zoom crop
 * region, and hands it to every controller. The controllers must be set up with the session there
 * before onStartPreview begins streaming, and the AF controller is released as the camera closes.
 */
package com.elletia.camera.mode.profession.panorama

import android.graphics.Rect
import android.os.Handler
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.profession.ProfessionChildCamera
import com.elletia.camera.mode.profession.panorama.request.PanoramaBaseRequestTemplate
import com.elletia.camera.mode.profession.panorama.request.PanoramaPreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.util.Logger

class PanoramaCamera(panoramaMode: PanoramaMode, cameraInfo: MCameraInfo, cameraHandler: Handler, cameraDevice: MCameraDevice) : ProfessionChildCamera(panoramaMode, cameraInfo, cameraHandler, cameraDevice) {

    private val previewController: PreviewController

    private val afScanController: AFScanController

    private val aeScanController: AEScanController

    private val zoomController: ZoomController

    init {

        Logger.d("PanoramaCamera", "New panorama camera instance.")

        // Preview requests are issued from the RECORD device template, not a preview template.
        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.RECORD)

        // This camera is passed in two argument positions of the AF controller, which also handles
        // the AE and AF lock calls below.
        afScanController = AFScanController(this, cameraCommandExecutor, this)

        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)

        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    /**
     * No surfaces of its own; the composed request targets only majorPreviewSurface, added in
     * onConfigSession.
     */
    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        return emptyList()
    }

    override fun onCreateSession(cameraDevice: MCameraDevice, outputs: List<Surface>, stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        cameraDevice.createCaptureSession(outputs, stateCallback)
    }

    override fun onConfigSession(cameraDevice: MCameraDevice, captureSession: MCameraCaptureSession, commandExecutor: CameraCommandExecutor, cameraHandler: Handler, majorPreviewSurface: Surface, sourceSurface: Surface?) {

        // The same crop region feeds both the AF and AE templates, so both meter against the
        // current zoom.
        val cropRegionProvider = zoomController.zoomedCropRegion
        val afMeteringRegionProvider = afScanController.meteringParameters
        val aeMeteringRegionProvider = aeScanController.getMeteringParameters()
        val aeExposureValueProvider = aeScanController.getAEExposureValue()

        // Each step receives a template and returns a new template built around it; the last step
        // also adds majorPreviewSurface as the output target.
        val builder = RequestTemplate.Builder(cameraDevice)
        builder.add { template -> AFScanRequestTemplate(template, cameraInfo, afMeteringRegionProvider, cropRegionProvider) }
        builder.add { template -> AEScanRequestTemplate(template, cameraInfo, aeMeteringRegionProvider, cropRegionProvider, aeExposureValueProvider) }
        builder.add { template ->
            val baseRequestTemplate: RequestTemplate = PanoramaBaseRequestTemplate(template)
            baseRequestTemplate.addTarget(majorPreviewSurface)
            baseRequestTemplate
        }

        // AF and AE controllers get both the composed request and its panorama wrapper, the zoom
        // controller only the composed request, and the preview controller only the wrapper.
        val previewRequest = builder.build()
        val flexibleRequestTemplate = PanoramaPreviewRequestTemplate(previewRequest)

        // All four controllers must be initialised here before onStartPreview calls startPreview.
        previewController.init(captureSession, flexibleRequestTemplate)
        afScanController.init(captureSession, previewRequest, flexibleRequestTemplate)
        aeScanController.init(captureSession, previewRequest, flexibleRequestTemplate)
        zoomController.init(captureSession, previewRequest)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    override fun beforeCloseCamera() {
        // Base-class shutdown runs first, then the AF controller is released.
        super.beforeCloseCamera()
        afScanController.release()
    }

    override fun autoFocus(oriX: Float, oriY: Float, previewArea: Rect, focusWithLock: Boolean) {
        afScanController.autoFocus(oriX, oriY, previewArea)
    }

    override fun aeFocus(oriX: Float, oriY: Float, previewArea: Rect) {
        // Hands over the touch point and preview area together with the current zoomed crop
        // region.
        aeScanController.updateAE(oriX, oriY, previewArea, zoomController.zoomedCropRegion)
    }

    override fun cancelAutoFocus() {
        // Cancels touch metering on both controllers so AF and AE stay in step.
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun setAEExposureValue(exposureValue: Int) {
        aeScanController.setAEExposureValue(exposureValue)
    }

    override fun setZoom(zoomRatio: Float, isReset: Boolean) {
        zoomController.setZoom(zoomRatio, isReset)
    }

    fun lockAE() {
        // AE locking goes through the AF controller, not aeScanController.
        afScanController.lockAE()
    }

    fun unlockAE() {
        afScanController.unlockAE()
    }

    fun lockAF() {
        afScanController.lockAF()
    }

    fun unlockAF() {
        afScanController.unlockAF()
    }

}
