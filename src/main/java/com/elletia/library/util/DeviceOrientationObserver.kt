/*
 * Listens to orientation sensor updates and snaps each reading to the nearest multiple of
 * threshold degrees. It notifies the listener only when that snapped value changes, and keeps the
 * last value readable through deviceOrientation.
 */
package com.elletia.library.util

import android.content.Context
import android.view.OrientationEventListener

class DeviceOrientationObserver(
    context: Context,
    private val threshold: Int,
    private val orientationListener: DeviceOrientationListener?
) : OrientationEventListener(context) {

    interface DeviceOrientationListener {
        fun onDeviceOrientationChanged(orientation: Int)
    }

    // orientation rounded to the nearest multiple of threshold
    var deviceOrientation = 0
        private set

    @Synchronized
    override fun onOrientationChanged(orientation: Int) {
        if (orientation != ORIENTATION_UNKNOWN) {
            // Rounds to the nearest step and wraps 360 to 0. With threshold 90, a reading of 50
            // gives (50+45)/90*90 = 90, and 350 gives 360 % 360 = 0.
            val updateOrientation = (orientation + threshold / 2) / threshold * threshold % 360
            if (deviceOrientation != updateOrientation) {
                deviceOrientation = updateOrientation
                orientationListener?.onDeviceOrientationChanged(deviceOrientation)
            }
        }
    }
}
