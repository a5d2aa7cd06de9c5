/*
 * Gives camera mode views empty default handlers for session, preview, sensor and capture
 * callbacks, so a subclass overrides only the ones it needs, and implements the touch focus and
 * exposure callbacks itself. Those handlers drive two overlays on cameraActivity. When a scan
 * starts they clear and hide faceView so face boxes do not overlap the focus indicator, then they
 * report the outcome on focusView.
 */
package com.elletia.camera.mode

import android.graphics.Rect
import android.hardware.SensorEvent

import androidx.lifecycle.Lifecycle

import com.elletia.af.AFScanStateCallback
import com.elletia.camera.preference.CameraPreferences
import com.elletia.feature.render.PreviewRender
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ContinuousImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.util.Logger

/**
 * Base view for camera modes; receives capture, AF and preview callbacks.
 */
abstract class CameraView<Mode : CameraMode<Mode, View, Camera>, View : CameraView<Mode, View, Camera>, Camera : CameraBase>
constructor(mode: Mode, lifecycle: Lifecycle) : BaseView<Mode, View>(mode, lifecycle),
    ConvergedImageCaptureCommand.OnConvergedImageCaptureListener,
    ContinuousImageCaptureCommand.OnContinuousImageCaptureListener,
    AFScanStateCallback,
    PreviewRender.PreviewStateCallback {
    open fun onPreviewAreaChanged(previewArea: Rect) {}
    open fun onFaceAreaChange(faceCount: Int, sizeRatio: Float) {}
    open fun onDeviceSensorChanged(event: SensorEvent?) {}
    open fun beforeStartSession() {}
    open fun afterStartSession() {}
    open fun beforeStopSession() {}
    open fun afterStopSession() {}
    open fun beforeCloseCamera() {}
    open fun afterCloseCamera() {}

    //*** 回调空实现, 供子类选择性地重写所需的方法 ***
    open fun onCameraOpened(cameraId: String) {}

    //*** PreviewStateCallback start ***
    override fun onFirstFrameAvailable() {}
    //*** PreviewStateCallback end ***
    override fun onConvergedImageCaptureShutter() {}
    override fun onConvergedImageCaptureAFScanStart() {}
    override fun onConvergedImageCaptureAFScanCompleted(afResult: MCaptureResult?) {}

    override fun onConvergedImageCaptureAFScanCancel() {}
    override fun onConvergedImageCaptureScreenFlashShow(isFrontFacing: Boolean) {}
    override fun onConvergedImageCaptureScreenFlashHide() {}
    override fun onConvergedImageCaptureStart() {}
    override fun onConvergedImageCapturePrepared() {}
    override fun onConvergedImageCaptureCompleted(captureResult: MCaptureResult?, failCause: MCaptureFailure?) {}
    override fun onContinuousImageCaptureStart() {
        // Part for the OnContinuousImageCaptureListener interface
    }

    override fun onContinuousImageCapturePrepared() {}
    override fun onContinuousImageCaptureProgressChanged(progress: Int) {}
    override fun onContinuousImageCaptureCompleted(tag: Int) {}
    //*** 回调空实现, 供子类选择性地重写所需的方法 end ***
    // *** AFScanStateCallback start ***
    override fun onTouchAFScanStart(trackingTriggered: Boolean) {
        // Clear face detection results while doing AF, for not collide with AF UI.
        if (cameraActivity.faceView != null) {
            cameraActivity.faceView!!.clear()
            cameraActivity.faceView!!.setVisibility(android.view.View.GONE)
        }
        // focusView gets trackingTriggered unchanged, and faceView is hidden first, so the focus
        // indicator is the only overlay while the scan runs.
        cameraActivity.focusView.showStart(trackingTriggered)
    }

    /**
     * This is not part of AFScanStateCallback, so callers invoke it directly; it hides faces like
     * onTouchAFScanStart but starts focusView without a tracking argument.
     */
    fun onTouchAEScanStart() {
        if (cameraActivity.faceView != null) {
            cameraActivity.faceView!!.clear()
            cameraActivity.faceView!!.setVisibility(android.view.View.GONE)
        }
        cameraActivity.focusView.showStart()
    }

    /**
     * This always reports success: unlike onTouchAFScanCompleted it has no failure path and no
     * failSilent check, so the feedback call depends only on the preference.
     */
    fun onTouchAEScanCompleted() {
        cameraActivity.focusView.showSuccess()
        if (CameraPreferences.isTakePictureSoundEnabled().get()) {
            cameraActivity.onTouchAFScanSuccess()
        }
    }

    override fun onTouchAFScanning(afResult: MCaptureResult) {}

    override fun onTouchAFScanCompleted(success: Boolean, afResult: MCaptureResult?, failSilent: Boolean) {
        Logger.d("CameraView", "onTouchAFScanCompleted " + success)
        if (success) {
            cameraActivity.focusView.showSuccess()
            // Success feedback needs the preference enabled and failSilent false; with failSilent
            // true the indicator still shows success, but onTouchAFScanSuccess is skipped.
            if (CameraPreferences.isTakePictureSoundEnabled().get() && !failSilent) {
                cameraActivity.onTouchAFScanSuccess()
            }
        } else {
            // Neither completion handler in this class makes faceView visible again; in this class
            // only onTouchAFScanCancel does.
            cameraActivity.focusView.showFail()
        }
    }

    override fun onTouchAFScanCancel() {
        cameraActivity.focusView.clear()
        // Faces come back only once the preview has delivered its first frame and no blur
        // animation is running; otherwise faceView stays hidden after the focus indicator is
        // cleared.
        if (cameraActivity.previewRenderer != null && cameraActivity.previewRenderer!!.isFirstFrameAvailable &&
            !cameraActivity.previewRenderer!!.isDoingBlurAnimation
        ) {
            if (cameraActivity.faceView != null) {
                cameraActivity.faceView!!.setVisibility(android.view.View.VISIBLE)
            }
        }
    }
    // *** AFScanStateCallback end ***
}
