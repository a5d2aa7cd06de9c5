/*
 * Callbacks for camera open, before and after close, and error events.
 */
package com.elletia.camera

import com.elletia.library.mcamera.MCameraDevice

interface CameraStateAware {

    fun onCameraOpened(cameraDevice: MCameraDevice)

    fun beforeCloseCamera()

    fun afterCloseCamera()

    fun onCameraError()

}
