/*
 * Implements CameraManagerProxy by delegating every call directly to the supplied CameraManager
 * with the same arguments and returning its result unchanged.
 */
package com.elletia.library.mcamera

import android.annotation.SuppressLint
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler

/**
 * This suppresses only the lint permission check for openCamera. The CAMERA permission must still
 * be granted at runtime, or the platform manager throws SecurityException.
 */
@SuppressLint("MissingPermission")
class DefaultCameraManagerProxy(
    private val cameraManager: CameraManager
) : CameraManagerProxy{

    override fun getCameraIdList(): Array<String> = cameraManager.cameraIdList

    override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)

    @Throws(CameraAccessException::class)
    override fun openCamera(cameraId: String, callback: CameraDevice.StateCallback, handler: Handler?) = cameraManager.openCamera(cameraId, callback, handler)

    override fun setTorchMode(cameraId: String, enabled: Boolean) = cameraManager.setTorchMode(cameraId, enabled)

    override fun registerTorchCallback(callback: CameraManager.TorchCallback, handler: Handler?) = cameraManager.registerTorchCallback(callback, handler)

    override fun unregisterTorchCallback(callback: CameraManager.TorchCallback) = cameraManager.unregisterTorchCallback(callback)

    /**
     * A null handler makes the platform deliver availability events on the calling thread's
     * Looper, as with the torch registration above.
     */
    override fun registerAvailabilityCallback(callback: CameraManager.AvailabilityCallback, handler: Handler?) = cameraManager.registerAvailabilityCallback(callback, handler)

    override fun unregisterAvailabilityCallback(callback: CameraManager.AvailabilityCallback) = cameraManager.unregisterAvailabilityCallback(callback)
}
