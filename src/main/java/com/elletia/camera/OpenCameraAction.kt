/*
 * Queues the open-camera stage followed by the callback's open barrier, so later stages wait until
 * the barrier opens or times out.
 */
package com.elletia.camera

import com.elletia.camera.CameraActivity.CameraStateCallback
import com.elletia.camera.CameraActivity.OpenCameraStage
import com.elletia.camera.CameraStageManager.Enqueueing

internal class OpenCameraAction(private val openCameraStage: OpenCameraStage, private val cameraStateCallback: CameraStateCallback) : (Enqueueing) -> Unit {

    override fun invoke(enqueueing: Enqueueing) {
        enqueueing.enqueue(openCameraStage)
        enqueueing.enqueue(cameraStateCallback.openCameraBarrier)
    }
}
