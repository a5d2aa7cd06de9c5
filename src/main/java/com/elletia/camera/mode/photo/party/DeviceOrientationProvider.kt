/*
 * Reads the device orientation from the mode's activity afresh on every get and never stores it.
 */
package com.elletia.camera.mode.photo.party

import com.elletia.library.mcamera.util.Provider

internal class DeviceOrientationProvider(private val mode: PartyChildMode<*, *, *>) : Provider<Int> {

    override fun get(): Int = mode.cameraActivity.deviceOrientationObserver.deviceOrientation

}
