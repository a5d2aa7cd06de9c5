/*
 * Runs one video camera session on top of CameraBase. The init block builds six controllers around
 * the inherited command executor. onCreateSession wraps the outputs and picks the session
 * operating mode. onConfigSession nests the flash, zoom, AF, AE, frame-rate and video base
 * templates into one chain that targets the major preview surface, wraps that chain for preview
 * and hands both to the controllers. Controllers receive a session and templates only in
 * onConfigSession. Focus, exposure, zoom and FPS calls forward to the matching controller, and
 * face and LUT-weight results return to videoMode through the inner callbacks.
 */
package com.elletia.camera.mode.video

import android.graphics.Rect
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface
import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.FlashModeController
import com.elletia.camera.controller.FrameRateController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.video.request.VideoBaseRequestTemplate
import com.elletia.camera.mode.video.request.VideoPreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.flash.FlashModeRequestTemplate
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.preview.LutWeightDetector
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.mcamera.zoom.ZoomRequestTemplate
import com.elletia.library.util.Logger

/**
 * videoMode is kept as a property because session setup and the inner callbacks read its providers
 * and report back to it.
 */
class VideoCamera(
    private val videoMode: VideoMode,
    cameraInfo: MCameraInfo,
    cameraHandler: Handler,
    cameraDevice: MCameraDevice
) : CameraBase(
    videoMode,
    cameraInfo,
    cameraHandler,
    cameraDevice
) {
    private val previewController: PreviewController
    private val frameRateController: FrameRateController
    private val aeScanController: AEScanController
    private val afScanController: AFScanController
    private val flashModeController: FlashModeController
    private val zoomController: ZoomController

    /**
     * Kotlin runs the CameraBase constructor before this block, so cameraCommandExecutor inherited
     * from it is available when the controllers are built.
     */
    init {
        Logger.d(TAG, "New video camera instance.")

        // The preview controller is built with MCameraDevice.Template.RECORD.
        previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.RECORD)
        frameRateController = FrameRateController(cameraCommandExecutor)
        aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
        afScanController = AFScanController(this, cameraCommandExecutor, this)
        flashModeController = FlashModeController(cameraCommandExecutor, videoMode.flashModeProvider)
        zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
    }

    override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> {
        return emptyList()
    }

    override fun onCreateSession(
        cameraDevice: MCameraDevice,
        outputs: List<Surface>,
        stateCallback: MCameraCaptureSession.StateCallback,
        cameraHandler: Handler
    ) {
        // Each output Surface is wrapped in its own OutputConfiguration in list order, and the
        // list is presized to the output count.
        val outputConfig = ArrayList<OutputConfiguration>(outputs.size)
        for (output in outputs) {
            outputConfig.add(OutputConfiguration(output))
        }
        // The EIS operating mode is used only when the camera id is exactly "0" and the eisEnable
        // provider returns true; !! throws if it returns null.
        if (cameraId == "0" && videoMode.eisEnable.get()!!) {
            // vendor session operating mode with EIS enabled
            cameraDevice.createCustomCaptureSession(
                outputConfig,
                32772,
                stateCallback
            )
        } else {
            // Example: camera "1" with EIS on still takes this branch with operating mode 0.
            cameraDevice.createCustomCaptureSession(outputConfig, 0, stateCallback)
        }
    }

    override fun onConfigSession(
        cameraDevice: MCameraDevice,
        captureSession: MCameraCaptureSession,
        commandExecutor: CameraCommandExecutor,
        cameraHandler: Handler,
        majorPreviewSurface: Surface,
        minorPreviewSurface: Surface?
    ) {
        val cameraCharacteristics = cameraInfo.cameraCharacteristics
        val flashModeProvider = videoMode.flashModeProvider

        // config face detector. 这里暂时使用AspectRatio选择的比例来构建DetectAspectRatio
        val faceDetector =
            FaceDetector(
                cameraCharacteristics,
                FaceDetectionCallback(),
                videoMode.aspectRatio.get()!!.value,
                false
            )

        // config lut weight detector
        val lutWeightDetector = LutWeightDetector(LutWeightCallBack())

        // These controller values are read once, before the chain is built, and are captured by
        // the lambdas below.
        val zoomedCropRegion = zoomController.zoomedCropRegion
        val meteringParameters = afScanController.meteringParameters
        val aeMeteringParameters = aeScanController.getMeteringParameters()
        val aeExposureValue = aeScanController.getAEExposureValue()
        val frameRateRange = frameRateController.getFrameRateRange()

        // Each add lambda receives a RequestTemplate and wraps it in the next template type.
        val requestTemplateBuilder = RequestTemplate.Builder(cameraDevice)
        requestTemplateBuilder
            .add { requestTemplate ->
                FlashModeRequestTemplate(
                    requestTemplate,
                    flashModeProvider,
                    videoMode.cameraFacing,
                    true
                )
            }
            .add { requestTemplate ->
                ZoomRequestTemplate(
                    requestTemplate,
                    zoomedCropRegion
                )
            }
            .add { requestTemplate ->
                AFScanRequestTemplate(
                    requestTemplate,
                    cameraInfo,
                    meteringParameters,
                    zoomedCropRegion
                )
            }
            .add { requestTemplate ->
                AEScanRequestTemplate(
                    requestTemplate,
                    cameraInfo,
                    aeMeteringParameters,
                    zoomedCropRegion,
                    aeExposureValue
                )
            }
            .add { requestTemplate ->
                FrameRateTemplate(
                    requestTemplate,
                    frameRateRange
                )
            }
            .add { requestTemplate ->
                VideoBaseRequestTemplate(
                    requestTemplate,
                    cameraId,
                    videoMode.fdSettingsParams
                ).apply {
                    // The target and both capture callbacks are attached to the video base
                    // template, the last one added.
                    addTarget(majorPreviewSurface)
                    // Face and LUT results reach videoMode only through these two detectors and
                    // the inner callbacks they were given.
                    addCaptureCallback(faceDetector)
                    addCaptureCallback(lutWeightDetector)
                }
            }
        val requestTemplate = requestTemplateBuilder.build()
        // AF, AE and preview work with both the full chain and this preview wrapper. Frame rate
        // gets only the wrapper. Zoom and flash get only the chain.
        val videoPreviewRequestTemplate = VideoPreviewRequestTemplate(requestTemplate)

        // init controllers with request template.
        previewController.init(captureSession, videoPreviewRequestTemplate)
        frameRateController.init(captureSession, videoPreviewRequestTemplate)
        afScanController.init(captureSession, requestTemplate, videoPreviewRequestTemplate)
        aeScanController.init(captureSession, requestTemplate, videoPreviewRequestTemplate)
        zoomController.init(captureSession, requestTemplate)
        flashModeController.init(captureSession, requestTemplate)
    }

    override fun onStartPreview() {
        previewController.startPreview()
    }

    /**
     * The base cleanup runs first, then only the AF and flash controllers are released here.
     */
    override fun beforeCloseCamera() {
        super.beforeCloseCamera()

        afScanController.release()
        flashModeController.release()
    }

    /**
     * The crop region is read at call time, so the focus area is computed against the latest zoom.
     */
    override fun autoFocus(x: Float, y: Float, previewArea: Rect, isRemoveOld: Boolean) {
        afScanController.autoFocus(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
        aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
    }

    /**
     * Cancelling focus clears both the AF and the AE metering state.
     */
    override fun cancelAutoFocus() {
        afScanController.cancelAutoFocus()
        aeScanController.cancelAutoFocus()
    }

    override fun setAEExposureValue(value: Int) {
        aeScanController.setAEExposureValue(value)
    }

    override fun setZoom(zoomValue: Float, isDirect: Boolean) {
        zoomController.setZoom(zoomValue, isDirect)
    }

    fun setPreviewFpsRange(minFps: Int, maxFps: Int) {
        frameRateController.setFrameRateRange(minFps, maxFps)
    }

    /**
     * Forwards each detected face list to videoMode.
     */
    private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
        override fun update(timestamp: Long, faces: List<FaceData>) {
            videoMode.onFaceDetection(faces)
        }
    }

    private inner class LutWeightCallBack : Updatable<FloatArray> {
        override fun update(lutWeights: FloatArray?) {
            // Null updates are dropped, so videoMode only ever receives a non-null weight array.
            if (lutWeights == null) return
            videoMode.onLutWeightDetection(lutWeights)
        }
    }

    companion object {
        private const val TAG = "VideoCamera"
    }
}
