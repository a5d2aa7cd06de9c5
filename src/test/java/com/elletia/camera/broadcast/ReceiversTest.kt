/*
 * Sends system broadcasts through the application and runs the main looper so the receivers act
 * before each assert. BatteryReceiver and ThermalReceiver are checked for the
 * CameraPerformancePreferences flags they set and for the values they pass to their callbacks.
 * Media mount and eject broadcasts are checked for where MediaManager.CAMERA_DIR points. After
 * each test, resetInMemoryValues restores the battery and thermal flags so one test's state does
 * not carry into the next.
 */
package com.elletia.camera.broadcast

import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import com.elletia.camera.CameraApplication
import com.elletia.camera.media.MediaManager
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.camera.util.PriorityStorageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = CameraApplication::class)
class ReceiversTest {

    private val app = CameraApplication.application

    /**
     * sendBroadcast only queues delivery on the main looper, and idle runs the receivers before
     * the caller reads any flag.
     */
    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun resetInMemoryValues() {
        // The tests change these flags; restoring them here keeps one test's battery or thermal
        // state out of the next test.
        CameraPerformancePreferences.recoverBatteryState()
        CameraPerformancePreferences.isFlashTemperatureHigh.reset()
    }

    @Test
    fun lowBatteryMarksFlashThenVideoAsUnavailable() {
        val levels = mutableListOf<Int>()
        BatteryReceiver().registerReceiver(app, object : BatteryReceiver.BatteryChangeCallback {
            override fun onBatteryChange(batteryLevel: Int) {
                levels.add(batteryLevel)
            }
        })
        fun battery(level: Int) = send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level))

        // At 50 neither flag is set; at 10 the flash is marked low and the state change flag turns
        // on.
        battery(50)
        assertFalse(CameraPerformancePreferences.isFlashBatteryLow.get())
        assertFalse(CameraPerformancePreferences.isLowerBatteryStateChange.get())
        battery(10)
        assertTrue(CameraPerformancePreferences.isFlashBatteryLow.get())
        assertTrue(CameraPerformancePreferences.isLowerBatteryStateChange.get())
        assertFalse(CameraPerformancePreferences.isVideoBatteryLow.get())
        // At 5 video is also marked low, but the state change flag goes back to false.
        battery(5)
        assertTrue(CameraPerformancePreferences.isVideoBatteryLow.get())
        assertFalse(CameraPerformancePreferences.isLowerBatteryStateChange.get())
        // Going back up to 60 clears flash-low and sets the state change flag again.
        battery(60)
        assertFalse(CameraPerformancePreferences.isFlashBatteryLow.get())
        assertTrue(CameraPerformancePreferences.isLowerBatteryStateChange.get())
        // The callback gets every level in order, including levels that change no flag.
        assertEquals(listOf(50, 10, 5, 60), levels)
    }

    @Test
    fun onlyThermalStageOneMarksTheFlashTooHotAndOnlyChangesAreReported() {
        val stages = mutableListOf<Int>()
        ThermalReceiver().registerReceiver(app, object : ThermalReceiver.TemperatureChangeCallback {
            override fun onTemperatureChange(temperature: Int) {
                stages.add(temperature)
            }
        })
        fun thermal(stage: Int) = send(Intent("action_temp_state_change").putExtra("temp_state", stage))

        // Stage 1 marks the flash too hot; repeating stage 1 reaches no callback, and stage 2
        // clears the flag.
        thermal(1)
        assertTrue(CameraPerformancePreferences.isFlashTemperatureHigh.get())
        thermal(1)
        thermal(2)
        assertFalse(CameraPerformancePreferences.isFlashTemperatureHigh.get())
        // Only changes of stage are reported, so the repeated 1 is missing.
        assertEquals(listOf(1, 2), stages)
    }

    @Test
    fun mountedCardTakesThePicturesWhenChosenAndEjectGivesThemBackToThePhone() {
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        val user = UserHandle.getUserHandleForUid(0)
        val phone = Environment.getExternalStorageDirectory()
        val card = File(app.cacheDir, "ABCD-1234")
        storage.addStorageVolume(StorageVolumeBuilder("phone", phone, "phone", user, Environment.MEDIA_MOUNTED)
                .setIsRemovable(false).build())
        storage.addStorageVolume(StorageVolumeBuilder("card", card, "card", user, Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build())
        // With priority storage on, a mounted removable volume should be used for pictures.
        PriorityStorageUtil.setPriorityStorageEnabled(app, true)

        // Sent to the receiver the manifest declares; Robolectric keeps no <data> of its filter, so
        // the card's file: Uri is left out.
        send(Intent(Intent.ACTION_MEDIA_MOUNTED))
        assertEquals("$card/DCIM/Camera", MediaManager.CAMERA_DIR)
        // The background saver is told the same folder.
        assertEquals(MediaManager.CAMERA_DIR, DefaultPreferences.cameraSaveDir.get())

        // After eject the folder returns to DCIM/Camera on the phone's own storage.
        send(Intent(Intent.ACTION_MEDIA_EJECT))
        assertEquals("$phone/DCIM/Camera", MediaManager.CAMERA_DIR)
    }
}
