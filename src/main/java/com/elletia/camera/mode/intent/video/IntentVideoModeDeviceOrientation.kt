/*
 * Supplies the current device orientation, read from the mode's camera activity observer on each
 * get.
 */
package com.elletia.camera.mode.intent.video

import com.elletia.library.mcamera.util.Provider

class IntentVideoModeDeviceOrientation(private val mode: IntentVideoMode) : Provider<Int> {
    override fun get(): Int = mode.cameraActivity.deviceOrientationObserver.deviceOrientation
}
