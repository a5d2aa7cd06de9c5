/*
 * Keeps one VibrateHelper per process, which plays haptic effects through a VibrateManager.
 */
package com.elletia.camera.util

import android.content.Context

class VibrateHelper private constructor(context: Context) {

    private var vibrateManager: VibrateManager? = null

    companion object {
        private var vibrateHelper: VibrateHelper? = null

        /**
         * The first call's context builds the instance; later calls return that instance and
         * ignore their context.
         */
        fun getInstance(context: Context): VibrateHelper? {
            if (vibrateHelper == null) {
                vibrateHelper = VibrateHelper(context)
            }
            return vibrateHelper
        }
    }

    init {
        vibrateManager = VibrateManager(context)
    }

    /**
     * @param effectId haptic effect to play
     */
    fun vibrate(effectId: Int) {
        vibrateManager?.let {
            // On a device that can't play these effects, the call does nothing and reports
            // nothing.
            if (it.canPlayHDEffects()) {
                it.performHapticFeedback(effectId, false)
            }
        }
    }
}
