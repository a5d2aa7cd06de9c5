/*
 * Abstraction over the CameraManager operations this library uses: listing ids, reading
 * characteristics, opening devices, torch control and callback registration. Callers can therefore
 * be given an implementation other than the platform manager.
 */
package com.elletia.library.mcamera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler

interface CameraManagerProxy {
    fun getCameraIdList(): Array<String>

    fun getCameraCharacteristics(cameraId: String): CameraCharacteristics

    /**
     * Only openCamera declares CameraAccessException for Java callers; the other methods carry no
     * throws clause.
     */
    @Throws(CameraAccessException::class)
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback, handler: Handler?)

    fun setTorchMode(cameraId: String, enabled: Boolean)

    fun registerTorchCallback(callback: CameraManager.TorchCallback, handler: Handler?)

    fun unregisterTorchCallback(callback: CameraManager.TorchCallback)

    fun registerAvailabilityCallback(callback: CameraManager.AvailabilityCallback, handler: Handler?)

    fun unregisterAvailabilityCallback(callback: CameraManager.AvailabilityCallback)
}
