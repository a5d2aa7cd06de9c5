/*
 * Updates the zoom control bar with the opened device's maximum digital zoom;
 * CameraCharacteristics.get can return null, which is passed through unchanged.
 */
package com.elletia.camera

import android.hardware.camera2.CameraCharacteristics
import com.elletia.library.mcamera.MCameraDevice

internal class CameraStateCallbackOnOpenedZoomLambda(
    private val callback: CameraActivity.CameraStateCallback,
    private val camera: MCameraDevice
) : () -> Unit {

    override fun invoke() {
        callback.activity.zoomControlBar.update(
            camera.cameraInfo.cameraCharacteristics.get(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
            )
        )
    }
}
