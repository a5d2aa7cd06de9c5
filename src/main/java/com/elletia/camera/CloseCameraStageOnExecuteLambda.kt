/*
 * Close-stage work: closes the activity's current camera device, or opens closeCameraBarrier at
 * once when none is held.
 */
package com.elletia.camera

import com.elletia.library.util.Logger

private const val TAG = "CameraActivity"

internal class CloseCameraStageOnExecuteLambda(
    private val stage: CameraActivity.CloseCameraStage
) : () -> Unit {

    override fun invoke() {
        if (stage.activity.cameraDevice != null) {
            stage.activity.cameraStateAware?.beforeCloseCamera()
            val closeDevice = stage.activity.cameraDevice
            // Cleared before close() so later reads see no device; this branch does not open the
            // barrier.
            stage.activity.cameraDevice = null
            if (closeDevice != null) {
                Logger.d(TAG, "Close camera with: cameraId = ${closeDevice.id}")
                closeDevice.close()
            }
        } else {
            Logger.w(TAG, "Camera has been closed.")
            stage.closeCameraBarrier.open()
        }
    }
}
