/*
 * Camera closed callback: runs the listener's afterCloseCamera first, and only then opens
 * closeCameraBarrier.
 */
package com.elletia.camera

internal class CameraStateCallbackOnClosedLambda(
    private val callback: CameraActivity.CameraStateCallback
) : () -> Unit {

    override fun invoke() {
        callback.activity.cameraStateAware?.afterCloseCamera()
        callback.closeCameraBarrier.open()
    }
}
