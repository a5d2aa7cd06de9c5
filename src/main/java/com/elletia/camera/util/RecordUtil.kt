package com.elletia.camera.util

import android.os.SystemClock

/**
 * Shutter debounce of the recording modes: a start or stop pressed again within
 * DELAY_RESPOND_MILLIS of the last one that was taken is dropped.
 */
object RecordUtil {
    private const val DELAY_RESPOND_MILLIS = 500L

    private var lastRespondTime = 0L

    /**
     * @return true when the press comes too soon and must be ignored
     */
    @Synchronized
    fun delayRespondShutterButton(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastRespondTime != 0L && now - lastRespondTime < DELAY_RESPOND_MILLIS) {
            return true
        }
        lastRespondTime = now
        return false
    }
}
