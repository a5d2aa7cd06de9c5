/*
 * Reads and writes the camera facing straight through the shared CameraPreferences entry, so every
 * holder of this provider sees the same stored value.
 */
package com.elletia.camera.mode

import com.elletia.camera.preference.CameraPreferences
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.util.SettableProvider

internal class CameraFacingProvider : SettableProvider<CameraFacing> {
    override fun set(value: CameraFacing) {
        CameraPreferences.cameraFacing.set(value)
    }

    override fun get(): CameraFacing {
        return CameraPreferences.cameraFacing.get()
    }
}
