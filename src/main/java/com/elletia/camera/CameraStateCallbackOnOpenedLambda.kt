/*
 * Camera opened callback: opens openCameraBarrier first, then passes the opened device to the
 * state listener, if set.
 */
package com.elletia.camera

import com.elletia.library.mcamera.MCameraDevice

internal class CameraStateCallbackOnOpenedLambda(
    private val callback: CameraActivity.CameraStateCallback,
    private val camera: MCameraDevice
) : () -> Unit {

    override fun invoke() {
        callback.openCameraBarrier.open()
        callback.activity.cameraStateAware?.onCameraOpened(camera)
    }
}
