/*
 * Runs one camera of the party panorama mode: it adds no surfaces of its own and opens its session
 * on the outputs it is given. It then builds a layered request from AF, AE, frame-rate and
 * panorama templates and hands that request to a set of controllers. The controllers get their
 * session and templates only in onConfigSession, so the preview, focus, exposure, zoom and
 * panorama calls expect it to have run first. Face, LUT-weight and face-point results come back
 * through capture callbacks on the request and are passed to the owning mode by small inner
 * callback classes.
 */
package com.elletia.camera.mode.photo.party.partyPanorama

import android.graphics.Rect
import android.os.Handler
import android.view.Surface

import com.elletia.ae.AEScanRequestTemplate
import com.elletia.af.AFScanRequestTemplate
import com.elletia.camera.controller.AEScanController
import com.elletia.camera.controller.AFScanController
import com.elletia.camera.controller.FrameRateController
import com.elletia.camera.controller.PreviewController
import com.elletia.camera.controller.ZoomController
import com.elletia.camera.mode.photo.party.PartyChildCamera
import com.elletia.camera.mode.profession.panorama.request.PartyPanoramaBaseRequestTemplate
import com.elletia.camera.mode.profession.panorama.request.PartyPanoramaPreviewRequestTemplate
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraDevice
import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.cpu.CpuPerfController
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.mcamera.preview.FaceDetector
import com.elletia.library.mcamera.preview.FacePointDetector
import com.elletia.library.mcamera.preview.FrameRateTemplate
import com.elletia.library.mcamera.preview.LutWeightDetector
import com.elletia.library.mcamera.util.Updatable
import com.elletia.library.mcamera.util.Updatable2
import com.elletia.library.util.Logger

/**
 * a camera within panoramaMode
 */
class PartyPanoramaCamera(
  private val partyPanoramaMode: PartyPanoramaMode,
  cameraInfo: MCameraInfo,
  cameraHandler: Handler,
  cameraDevice: MCameraDevice
) : PartyChildCamera(partyPanoramaMode, cameraInfo, cameraHandler, cameraDevice) {

  /**
   * Kotlin runs initializers in declaration order, so this log line prints before any of the
   * controllers below exist.
   */
  init {
    Logger.d("PartyPanoramaCamera", "New panorama camera instance.")
  }

  /**
   * Each controller is built on the command executor from PartyChildCamera and has no session
   * until its init call in onConfigSession.
   */
  private val previewController = PreviewController(cameraCommandExecutor, MCameraDevice.Template.RECORD)
  private val frameRateController = FrameRateController(cameraCommandExecutor)
  private val afScanController = AFScanController(this, cameraCommandExecutor, this)
  private val aeScanController = AEScanController(cameraInfo, cameraCommandExecutor)
  private val zoomController = ZoomController(cameraInfo, cameraCommandExecutor)
  /**
   * Drives the panorama preview and recording calls in startPartPanoPreview and
   * startPartPanoRecording.
   */
  private val partyPanoController = CpuPerfController(cameraCommandExecutor, 1)

  /**
   * Adds no surfaces, so the session is built only from the outputs handed to onCreateSession.
   */
  override fun onCreateSurfaces(cameraHandler: Handler): List<Surface> = emptyList()

  /**
   * The camera handler is not used here. Only the outputs and the state callback reach
   * createCaptureSession.
   */
  override fun onCreateSession(
    cameraDevice: MCameraDevice,
    outputs: List<Surface>,
    stateCallback: MCameraCaptureSession.StateCallback,
    cameraHandler: Handler
  ) = cameraDevice.createCaptureSession(outputs, stateCallback)

  override fun onConfigSession(
    cameraDevice: MCameraDevice,
    captureSession: MCameraCaptureSession,
    commandExecutor: CameraCommandExecutor,
    cameraHandler: Handler,
    majorPreviewSurface: Surface,
    surface: Surface?
  ) {
    // The crop region and metering, exposure and frame-rate providers are read once here and
    // captured by the template lambdas below.
    val cameraCharacteristics = cameraInfo.cameraCharacteristics
    val zoomCropRegion = zoomController.zoomedCropRegion
    val afMeteringParametersProvider = afScanController.meteringParameters
    val aeMeteringParametersProvider = aeScanController.getMeteringParameters()
    val aeExposureValueProvider = aeScanController.getAEExposureValue()
    val frameRateRangeProvider = frameRateController.getFrameRateRange()
    // Gets the mode's current aspect ratio when the session is configured.
    val fD = FaceDetector(cameraCharacteristics, FaceDetectionCallback(), partyPanoramaMode.aspectRatio.get().value)
    val lutWeightDetector = LutWeightDetector(LutWeightCallBack())
    val facePointDetector = FacePointDetector(FacePointCallBack())

    // Layers the templates in order: AF, AE, frame rate, then the panorama base. The last layer
    // targets the major preview surface and registers the three detectors as capture callbacks, so
    // results from requests built on this template reach them.
    val baseRequestTemplate = RequestTemplate.Builder(cameraDevice)
      .add { builder ->
        AFScanRequestTemplate(
          builder, cameraInfo,
          afMeteringParametersProvider, zoomCropRegion
        )
      }
      .add { builder ->
        AEScanRequestTemplate(
          builder, cameraInfo,
          aeMeteringParametersProvider, zoomCropRegion,
          aeExposureValueProvider
        )
      }
      .add { builder -> FrameRateTemplate(builder, frameRateRangeProvider) }
      .add { builder -> PartyPanoramaBaseRequestTemplate(builder, partyPanoramaMode.fdSettingsParams).also { it.addTarget(majorPreviewSurface) }.also { it.addCaptureCallback(fD) }.also { it.addCaptureCallback(lutWeightDetector) }.also { it.addCaptureCallback(facePointDetector) } }
      .build()

    // The preview template wraps the base template.
    val previewRequestTemplate = PartyPanoramaPreviewRequestTemplate(baseRequestTemplate)

    // The controllers get different templates. AF and AE get both the base and preview templates,
    // zoom gets only the base, and preview, frame rate and the CPU controller get only the preview
    // template.
    previewController.init(captureSession, previewRequestTemplate)
    afScanController.init(captureSession, baseRequestTemplate, previewRequestTemplate)
    aeScanController.init(captureSession, baseRequestTemplate, previewRequestTemplate)
    zoomController.init(captureSession, baseRequestTemplate)
    frameRateController.init(captureSession, previewRequestTemplate)
    partyPanoController.init(captureSession, previewRequestTemplate)
  }

  fun startPartPanoRecording() {
    partyPanoController.partyPanoCapture()
  }

  fun startPartPanoPreview() {
    partyPanoController.partyPanoPreview()
  }

  override fun onStartPreview() {
    previewController.startPreview()
  }

  /**
   * Runs the parent's close steps first and then releases the AF controller.
   */
  override fun beforeCloseCamera() {
    super.beforeCloseCamera()
    afScanController.release()
  }

  override fun autoFocus(x: Float, y: Float, previewArea: Rect, refocus: Boolean) {
    afScanController.autoFocus(x, y, previewArea)
  }

  override fun aeFocus(x: Float, y: Float, previewArea: Rect) {
    // Passes the current zoomed crop region, so the metering area follows the zoomed view.
    aeScanController.updateAE(x, y, previewArea, zoomController.zoomedCropRegion)
  }

  /**
   * Cancels both the AF scan and the AE scan.
   */
  override fun cancelAutoFocus() {
    afScanController.cancelAutoFocus()
    aeScanController.cancelAutoFocus()
  }

  override fun setAEExposureValue(aeExposureValue: Int) = aeScanController.setAEExposureValue(aeExposureValue)

  override fun setZoom(zoomTarget: Float, smooth: Boolean) = zoomController.setZoom(zoomTarget, smooth)

  fun lockAE() = aeScanController.lockAE()

  fun unlockAE() = aeScanController.unlockAE()

  /**
   * Sends face results to the mode. A null timestamp throws through the non-null assertion, while
   * a null face list is passed on as it is.
   */
  private inner class FaceDetectionCallback : Updatable2<Long, List<FaceData>> {
    override fun update(timeStamp: Long?, data: List<FaceData>?) {
      partyPanoramaMode.onFaceDetection(timeStamp!!, data)
    }
  }

  private inner class LutWeightCallBack : Updatable<FloatArray> {
    override fun update(lutWeight: FloatArray?) {
      // A null result is dropped and never reaches the mode.
      lutWeight ?: return
      partyPanoramaMode.onLutWeightDetection(lutWeight)
    }
  }

  private inner class FacePointCallBack : Updatable<FloatArray> {
    override fun update(facePoint: FloatArray?) {
      // A null face-point array is dropped and never reaches the mode.
      facePoint ?: return
      partyPanoramaMode.onFacePointDetection(facePoint)
    }
  }
}
