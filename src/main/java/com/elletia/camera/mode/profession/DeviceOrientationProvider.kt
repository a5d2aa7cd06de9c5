/*
 * Reads the current device orientation from the mode's activity observer on every get, with no
 * caching.
 */
package com.elletia.camera.mode.profession

import com.elletia.library.mcamera.util.Provider

internal class DeviceOrientationProvider(private val mode: ProfessionChildMode<*, *, *>) :
    Provider<Int> {
    override fun get() = mode.cameraActivity.deviceOrientationObserver.deviceOrientation
}
