/*
 * Handles disconnection like an error: reports onCameraError to the listener, if any, then opens
 * openCameraBarrier.
 */
package com.elletia.camera

internal class CameraStateCallbackOnDisconnectedLambda(
    private val callback: CameraActivity.CameraStateCallback
) : () -> Unit {

    override fun invoke() {
        callback.activity.cameraStateAware?.onCameraError()
        callback.openCameraBarrier.open()
    }
}
