/*
 * Plays short single-segment haptic waveforms for camera events through the system vibrator.
 * performHapticFeedback turns its flag into a repeat index, getWaveIdEffect picks the timing and
 * amplitude pair for the id, and the resulting effect goes to the vibrator fetched at
 * construction.
 */
package com.elletia.camera.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class VibrateManager(context: Context) {

    /**
     * Each pattern has one duration in milliseconds and one amplitude from 1 to 255, so the two
     * arrays of a pair must keep equal length.
     */
    private val panoramaDoneTimings = longArrayOf(15)
    private val panoramaDoneAmplitudes = intArrayOf(90)
    private val panoramaShiftTimings = longArrayOf(40)
    private val panoramaShiftAmplitudes = intArrayOf(80)
    private val numberpickerLightTimings = longArrayOf(10)
    private val numberpickerLightAmplitudes = intArrayOf(60)

    private val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun canPlayHDEffects(): Boolean {
        return vibrator != null
    }

    fun performHapticFeedback(effectId: Int, isNeedHightLightEffects: Boolean) {
        val effect: VibrationEffect
        // A repeat index of 0 makes createWaveform loop the segment until cancelled, while -1
        // plays it once; e.g. id 2 with the flag false gives a single 40 ms pulse at amplitude 80.
        effect = if (isNeedHightLightEffects) {
            getWaveIdEffect(effectId, 0)
        } else {
            getWaveIdEffect(effectId, -1)
        }
        vibrator?.vibrate(effect)
    }

    // Effect ids: 1 = panorama done, 2 = panorama shift, anything else = light number picker tick
    private fun getWaveIdEffect(effectId: Int, repeat: Int): VibrationEffect {
        return when (effectId) {
            1 -> VibrationEffect.createWaveform(
                panoramaDoneTimings,
                panoramaDoneAmplitudes,
                repeat
            )

            2 -> VibrationEffect.createWaveform(
                panoramaShiftTimings,
                panoramaShiftAmplitudes,
                repeat
            )

            3 -> VibrationEffect.createWaveform(
                numberpickerLightTimings,
                numberpickerLightAmplitudes,
                repeat
            )

            else -> VibrationEffect.createWaveform(
                numberpickerLightTimings,
                numberpickerLightAmplitudes,
                repeat
            )
        }
    }
}
