/*
 * Follows a custom temperature-stage broadcast, stores whether the flash counts as overheated in
 * CameraPerformancePreferences and reports the stage to one callback, but only when the stage
 * differs from the last one seen.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.elletia.camera.preference.CameraPerformancePreferences

class ThermalReceiver : BroadcastReceiver() {
    private var temperatureChangeCallback: TemperatureChangeCallback? = null
    private var tempStage = -1

    fun registerReceiver(
        context: Context,
        temperatureChangeCallback: TemperatureChangeCallback
    ): ThermalReceiver {
        this.temperatureChangeCallback = temperatureChangeCallback
        context.registerReceiver(this, IntentFilter(ACTION_TEMP_STATE_CHANGE))
        return this
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val action = intent.action
        if (action == ACTION_TEMP_STATE_CHANGE) {
            // A missing extra reads as -1; before any stage arrives this equals tempStage and is
            // ignored.
            val curTempStage = intent.getIntExtra(TEMP_STATE, -1)
            // Stages 0, 1, 1, 2 produce flags false, true, skipped, false, and three callbacks.
            if (tempStage != curTempStage) {
                tempStage = curTempStage
                CameraPerformancePreferences
                    .isFlashTemperatureHigh().set(isFlashTemperatureHigh())
                temperatureChangeCallback?.onTemperatureChange(tempStage)
            }
        }
    }

    // Only stage 1 counts as high temperature for the flash
    private fun isFlashTemperatureHigh(): Boolean {
        // Reads the field, so it must run after tempStage is updated in onReceive.
        return when (tempStage) {
            0 -> false
            1 -> true
            else -> false
        }
    }

    interface TemperatureChangeCallback {
        fun onTemperatureChange(temperature: Int)
    }

    companion object {
        private const val ACTION_TEMP_STATE_CHANGE = "action_temp_state_change"
        private const val TEMP_STATE = "temp_state"
    }
}
