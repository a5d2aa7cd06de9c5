/*
 * Tracks pending multi-shot images and reports every count change to a listener. It disables
 * multi-shot when the count reaches maxMultiShot and re-enables it on any decrease that leaves the
 * count below.
 */
package com.elletia.library.mcamera.capture

import com.elletia.library.util.Logger

class MultiShotCounter(
    private val listener: OnCounterListener,
    private val maxMultiShot: Int = 4
) {

    @Volatile
    private var shotCount: Int = 0
    /**
     * Lets resetShotCount take effect only once per counter instance.
     */
    private var resetFlag: Boolean = true

    val counting: Int get() = shotCount

    fun increasePendingImages(count: Int) {
        shotCount += count
        listener.onCountChange(shotCount)
        if (shotCount >= maxMultiShot) {
            listener.onMultiShotStateChange(false)
        }
        Logger.d("MultiShotCounter", "increasePendingImages shotCount:$shotCount")
    }

    fun decreasePendingImages(count: Int) {
        // Once the count is zero or negative nothing is subtracted, yet the listener is still
        // notified; from 1, decreasing by 3 gives -2.
        shotCount -= if (shotCount <= 0) 0 else count
        listener.onCountChange(shotCount)
        if (shotCount < maxMultiShot) {
            listener.onMultiShotStateChange(true)
        }
        Logger.d("MultiShotCounter", "decreasePendingImages shotCount:$shotCount")
    }

    /**
     * Only the disable notification is sent here, never the enable one.
     */
    fun resetShotCount(shotCount: Int) {
        if (resetFlag) {
            this.shotCount = shotCount
            listener.onCountChange(shotCount)
            if (shotCount >= maxMultiShot) {
                listener.onMultiShotStateChange(false)
            }
            resetFlag = false
            Logger.d("MultiShotCounter", "resetShotCount shotCount:${this.shotCount}")
        }
    }

    interface OnCounterListener {
        fun onCountChange(count: Int)
        fun onMultiShotStateChange(enabled: Boolean)
    }
}
