/*
 * Tracks the battery level from battery-changed broadcasts, writes low-battery flags for video and
 * flash into CameraPerformancePreferences, then reports the level to one callback. Thresholds come
 * from system properties read once when the class loads, and the preferences are updated before
 * the callback so it sees the new flags.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemProperties
import com.elletia.camera.preference.CameraPerformancePreferences

class BatteryReceiver : BroadcastReceiver() {

    private var batteryChangeCallback: BatteryChangeCallback? = null
    private var mBatteryLevel = 100
    /**
     * 10% for flash and 5% for video when the feature property is on (default true); otherwise 0,
     * so the flag is set only at level 0.
     */
    private val flashLowBattery = if (FEATURE_LOW_BATTERY_FLASH) 10 else 0
    private val videoLowBattery = if (FEATURE_LOW_BATTERY_VIDEO) 5 else 0

    fun registerReceiver(
        context: Context, batteryChangeCallback: BatteryChangeCallback
    ): BatteryReceiver {
        this.batteryChangeCallback = batteryChangeCallback
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Battery-changed is sticky, so the current level arrives right after registration.
        context.registerReceiver(this, filter)
        return this
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        val action = intent.action
        if (Intent.ACTION_BATTERY_CHANGED == action) {
            mBatteryLevel = intent.getIntExtra(
                BatteryManager.EXTRA_LEVEL, 100
            )
            // Written on every broadcast, not only on change.
            CameraPerformancePreferences.isVideoBatteryLow().set(
                videoLowBattery.isVideoBatteryLower()
            )
            val curFlashState = flashLowBattery.isFlashBatteryLower()
            // The change flag reflects only the latest broadcast: level 11 to 10 sets it true, and
            // the next broadcast at 10 resets it to false.
            if (CameraPerformancePreferences
                    .isFlashBatteryLow().get() != curFlashState) {
                CameraPerformancePreferences
                    .isLowerBatteryStateChange().set(true)
                CameraPerformancePreferences
                    .isFlashBatteryLow().set(curFlashState)
            } else {
                CameraPerformancePreferences
                    .isLowerBatteryStateChange().set(false)
            }

            batteryChangeCallback?.onBatteryChange(mBatteryLevel)
        }
    }

    /**
     * The receiver Int is the threshold and is compared with the last received level.
     */
    private fun Int.isFlashBatteryLower(): Boolean {
        return mBatteryLevel <= this
    }

    private fun Int.isVideoBatteryLower(): Boolean {
        return mBatteryLevel <= this
    }

    interface BatteryChangeCallback {
        fun onBatteryChange(batteryLevel: Int)
    }

    companion object {
        private val FEATURE_LOW_BATTERY_FLASH =
            SystemProperties.getBoolean("feature.cam.bat.low.flash", true)
        private val FEATURE_LOW_BATTERY_VIDEO =
            SystemProperties.getBoolean("feature.cam.bat.low.video", true)
    }
}
