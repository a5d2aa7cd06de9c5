/*
 * Camera device contract shaped like camera2's CameraDevice. It exposes the device's id, info and
 * closed state, builds capture requests from templates, and creates ordinary, custom,
 * reprocessable or constrained sessions. Session creation returns nothing; the outcome arrives
 * through MCameraCaptureSession.StateCallback.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.view.Surface

interface MCameraDevice {

    val id: String

    val cameraInfo: MCameraInfo

    val isClosed: Boolean

    /**
     * The builder is nullable, so callers must handle the case where none is produced.
     */
    fun createCaptureRequest(template: Template): MCaptureRequest.Builder?

    fun createCaptureSession(
        outputs: List<Surface>,
        callback: MCameraCaptureSession.StateCallback
    )

    fun createCustomCaptureSession(outputs: List<OutputConfiguration>, sessionType: Int, callback: MCameraCaptureSession.StateCallback)

    fun createReprocessableCaptureSession(
        inputConfig: InputConfiguration,
        outputs: List<Surface>,
        callback: MCameraCaptureSession.StateCallback
    )

    fun createConstrainedCaptureSession(
        inputId: Int,
        request: MCaptureRequest,
        outputs: List<Surface>,
        callback: MCameraCaptureSession.StateCallback
    )

    fun createReprocessCaptureRequest(inputResult: MTotalCaptureResult): MCaptureRequest.Builder?

    fun close()

    /**
     * A callback objects for receiving updates about the state of an [MCameraDevice].
     */
    interface StateCallback {

        fun onOpened(device: MCameraDevice)

        fun onDisconnected(device: MCameraDevice)

        fun onError(device: MCameraDevice, error: Int)

        fun onClosed(device: MCameraDevice)

        // The empty companion gives extension functions a place to attach as static-style members.
        companion object
    }

    /**
     * Request templates; each value matches the corresponding CameraDevice.TEMPLATE_* constant.
     */
    enum class Template(val value: Int) {
        PREVIEW(1),

        /**
         * Constants are listed out of numeric order, so code must use value rather than ordinal to
         * get the platform constant; for example, ZERO_SHUTTER_LAG has ordinal 1 but value 5.
         */
        ZERO_SHUTTER_LAG(5),

        STILL_CAPTURE(2),

        MANUAL(6),

        RECORD(3),

        VIDEO_SNAPSHOT(4);
    }

    companion object
}
