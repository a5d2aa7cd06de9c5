/*
 * Runs the camera for slow-motion recording as a ProfessionChildCamera. init creates preview, AF,
 * AE, flash and zoom controllers on the shared command executor. onCreateSurfaces and
 * onCreateSession then open a constrained high-speed session pinned to 120 fps on the mode's
 * surface. onConfigSession builds a layered request chain and hands it to every controller. Later
 * calls such as preview, tap-to-focus, exposure and zoom are each forwarded to one or two of those
 * controllers.
 */
package com.elletia.camera.mode.profession.slowmotion

import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Range
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.profession.ProfessionChildCamera
import com.elletia.camera.mode.profession.slowmotion.request.SlowMotionBaseRequestTemplate
import com.elletia.camera.mode.profession.slowmotion.request.SlowMotionPreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.util.Logger

/**
 * A child camera which controls necessary controllers, configures runtime parameters and builds capture session.
 */
class SlowMotionCamera internal constructor(
        private val slowMotionMode: SlowMotionMode,
        cameraInfo: MCameraInfo,
        cameraHandler: Handler,
        cameraDevice: MCameraDevice) : ProfessionChildCamera(slowMotionMode, cameraInfo, cameraHandler, cameraDevice) {
    /**
     * These controllers are created in init but only receive a capture session and request
     * templates in onConfigSession.
     */
    private val previewController: PreviewController
    private val afScanController: AFScanController
    private val aeScanController: AEScanController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController

    init {
        Logger.d("SlowMotionCamera", "New slow motion camera instance.")

        // Preview uses the RECORD template, the same template used for the request that creates
        // the constrained session.
        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.RECORD)

        afScanController = AFScanController(this, cameraCommandExecutor, this)

        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)

        flashModeController = FlashModeController(cameraCommandExecutor, slowMotionMode.flashModeProvider)

        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        // Only the surface provided by slow motion mode is used.
        return arrayListOf(slowMotionMode.surface ?: throw NullPointerException())
    }

    override fun onCreateSession(cameraDevice: MCameraDevice, outputs: List<Surface>, stateCallback: MCameraCaptureSession.StateCallback, cameraHandler: Handler) {
        // For high frame rate recording mode, createConstrainedCaptureSession needs to be called with captureRequest whose TARGET_FPS_RANGE has high frame rate.
        val captureRequest = cameraDevice.createCaptureRequest(MCameraDevice.Template.RECORD)
        // If createCaptureRequest returns null, no session is created and stateCallback is not
        // invoked from this method.
        captureRequest?.let { captureRequestBuilder ->
            for (surface in outputs) {
                captureRequestBuilder.addTarget(surface)
            }
            // The minimum and maximum are both 120, so the request pins the frame rate at 120 fps.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range<Int>(120, 120))

            // Session operation mode passed to the constrained session.
            cameraDevice.createConstrainedCaptureSession(32888,
                    captureRequestBuilder.build(), outputs, stateCallback)
        }
    }

    override fun onConfigSession(
            cameraDevice: MCameraDevice,
            captureSession: MCameraCaptureSession,
            commandExecutor: CameraCommandExecutor, cameraHandler: Handler, majorPreviewSurface: Surface, surface: Surface?) {
        // Each provider is fetched once and captured by the lambdas below, so every request built
        // from this chain reads these same provider objects.
        val flashModeProvider = slowMotionMode.flashModeProvider
        val cropRegionProvider = zoomController.zoomedCropRegion
        val meteringParametersProvider = afScanController.meteringParameters
        val aeMeteringParametersProvider = aeScanController.getMeteringParameters()
        val aeCompensationProvider = aeScanController.getAEExposureValue()

        // Each lambda receives the template made by the previous step and wraps it, so the order
        // of the add calls sets the nesting: flash first, slow-motion base last.
        val previewRequestTemplate = RequestTemplate.Builder(cameraDevice).apply {
            val flash = { previousRequestTemplate: RequestTemplate ->
                FlashModeRequestTemplate(previousRequestTemplate, flashModeProvider, slowMotionMode.cameraFacing, true)
            }
            add(flash)

            // Zoom, AF and AE all share cropRegionProvider, so focus and metering regions are
            // computed against the same zoomed crop.
            val zoom = { previousRequestTemplate: RequestTemplate ->
                ZoomRequestTemplate(previousRequestTemplate, cropRegionProvider)
            }
            add(zoom)

            val afScan = { previousRequestTemplate: RequestTemplate ->
                AFScanRequestTemplate(previousRequestTemplate, cameraInfo, meteringParametersProvider, cropRegionProvider)
            }
            add(afScan)

            val aeScan = { previousRequestTemplate: RequestTemplate ->
                AEScanRequestTemplate(previousRequestTemplate, cameraInfo, aeMeteringParametersProvider,
                        cropRegionProvider, aeCompensationProvider)
            }
            add(aeScan)

            // The base step targets both the major preview surface and the mode's surface, so
            // requests from this chain feed both; a null mode surface throws when this step runs.
            val slowMotionBase = { previousRequestTemplate: RequestTemplate ->
                SlowMotionBaseRequestTemplate(previousRequestTemplate,
                        cameraId, slowMotionMode.fdSettingsParams, slowMotionMode.isRecordingState).apply {
                    addTarget(majorPreviewSurface)
                    addTarget(slowMotionMode.surface ?: throw NullPointerException())
                }
            }
            add(slowMotionBase)
        }.build()

        // The preview controller gets only this outer template, AF and AE get both templates, and
        // zoom and flash get only the inner chain.
        val schemaRequestTemplate = SlowMotionPreviewRequestTemplate(previewRequestTemplate)

        previewController.init(captureSession, schemaRequestTemplate)
        afScanController.init(captureSession, previewRequestTemplate, schemaRequestTemplate)
        aeScanController.init(captureSession, previewRequestTemplate, schemaRequestTemplate)
        zoomController.init(captureSession, previewRequestTemplate)
        flashModeController.init(captureSession, previewRequestTemplate)
    }

    /**
     * previewController only has a session and template once onConfigSession has run.
     */
    override fun onStartPreview() {
        previewController.startPreview()
    }

    override fun beforeCloseCamera() {
        super.beforeCloseCamera()
        // Only the AF and flash controllers are released here; preview, AE and zoom get no release
        // call.
        afScanController.release()
        flashModeController.release()
    }

    override fun autoFocus(x: Float, y: Float, previewArea: Rect, isCrop: Boolean) {
        // For camera id "1" the x coordinate is mirrored as 1080 minus x, so a tap at x = 200 is
        // sent as 880, and y is unchanged. The zoomed crop region is read at the time of the call.
        if (cameraId == "1") {
            afScanController.autoFocus(1080f - x, y, previewArea, zoomController.zoomedCropRegion)
        } else {
            afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
        }
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        // This applies the same x mirroring as autoFocus for camera "1" before updating AE.
        if (cameraId == "1") {
            aeScanController.updateAE(1080f - x, y, previewArea, zoomController.zoomedCropRegion)
        } else {
            aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
        }

    }

    override fun cancelAutoFocus() {
        // Both the AF and AE controllers are asked to cancel their scans.
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()

    }

    override fun setAEExposureValue(value: Int) {
        // This goes to the same AE controller whose exposure-value provider was added to the
        // request chain in onConfigSession.
        aeScanController.setAEExposureValue(value)
    }

    override fun setZoom(zoom: Float, smoothZoom: Boolean) {
        // The zoom controller owns the crop region that the AF and AE templates also read through
        // cropRegionProvider.
        zoomController.setZoom(zoom, smoothZoom)
    }
}
