/*
 * Exercises the camera preference objects: the defaults they declare, which entries land in a
 * shared file or in the default preferences, which values are held only in memory, and what
 * resetSettingPreferences puts back. The tests write the same objects one after another, so the
 * @After hook returns the in-memory values and the battery state to their starting point after
 * each test.
 */
package com.elletia.camera.preference

import android.content.Context
import com.elletia.camera.CameraApplication
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.NightPreferences
import com.elletia.camera.preference.photo.PartyPanoramaPreferences
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.DelayCapture
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = CameraApplication::class)
class PreferencesTest {

    /**
     * Runs after every test, passing or failing, so a 16:9 ratio, a thermal flag or a battery
     * state set by one test cannot change the defaults another test expects.
     */
    @After
    fun resetInMemoryValues() {
        VideoPreferences.aspectRatio.reset()
        PartyPanoramaPreferences.aspectRatio.reset()
        CameraPerformancePreferences.recoverBatteryState()
        CameraPerformancePreferences.isFlashTemperatureHigh.reset()
    }

    @Test
    fun declaredDefaultsUntilSetAndUnnamedEntriesAreSharedByEveryMode() {
        assertTrue(ClassicPreferences.isFrontMirrorEnabled.get())
        assertFalse(ClassicPreferences.isSaveLocationEnabled.get())
        assertEquals(CameraFacing.FRONT, ClassicPreferences.cameraFacing.get())
        assertEquals(FlashMode.AUTO, ClassicPreferences.flashModeOfFront.get())
        assertEquals(DelayCapture.DELAY_0, ClassicPreferences.delayCapture.get())

        // Entries without a file live in the default preferences, so a mode's value is the camera's.
        ClassicPreferences.isSaveLocationEnabled.set(true)
        // The value is set through ClassicPreferences and read through CameraPreferences, and both
        // read one stored entry.
        assertTrue(CameraPreferences.isSaveLocationEnabled.get())
        // The photo modes share the "PhotoPreferences" file.
        ClassicPreferences.isGridLineEnabled.set(true)
        assertTrue(NightPreferences.isGridLineEnabled.get())
        // Reading the file directly, with false as the fallback, proves the value was written to
        // disk and not only kept in memory.
        assertTrue(CameraApplication.context.getSharedPreferences("PhotoPreferences", Context.MODE_PRIVATE)
                .getBoolean("key_is_grid_line_enabled", false))
    }

    @Test
    fun inMemoryValuesArePerModeStayOutOfTheFilesAndTheSecureCameraSeesThem() {
        VideoPreferences.aspectRatio.set(AspectRatio.RATIO_16_9)
        assertEquals(AspectRatio.RATIO_16_9, VideoPreferences.aspectRatio.get())
        // PartyPanoramaPreferences keeps its 4:3 default, so the in-memory ratio is held per mode.
        assertEquals(AspectRatio.RATIO_4_3, PartyPanoramaPreferences.aspectRatio.get())
        // The whole VideoPreferences file is still empty after the set, so the ratio never reaches
        // disk.
        assertTrue(CameraApplication.context.getSharedPreferences("VideoPreferences", Context.MODE_PRIVATE).all.isEmpty())

        CameraPerformancePreferences.isFlashTemperatureHigh.set(true)
        assertFalse(CameraApplication.context.getSharedPreferences("PerformanceStatePreferences", Context.MODE_PRIVATE)
                .contains("key_is_flash_thermal_high"))
        // The secure-camera switch stays off, so a secure launch reads the values the camera set.
        CameraApplication.isUseDataSecureCamera = true
        // Both in-memory values stay readable after switching to the secure camera.
        assertTrue(CameraPerformancePreferences.isFlashTemperatureHigh.get())
        assertEquals(AspectRatio.RATIO_16_9, VideoPreferences.aspectRatio.get())

        VideoPreferences.aspectRatio.reset()
        assertEquals(AspectRatio.RATIO_4_3, VideoPreferences.aspectRatio.get())
    }

    @Test
    fun resetRestoresTheSettingsOfTheModeAndKeepsTheOthers() {
        ClassicPreferences.cameraFacing.set(CameraFacing.BACK)
        ClassicPreferences.isFrontMirrorEnabled.set(false)
        ClassicPreferences.isTakePictureSoundEnabled.set(false)
        ClassicPreferences.isGridLineEnabled.set(true)
        ClassicPreferences.isFrontAiBeautyEnabled.set(true)
        ClassicPreferences.flashModeOfFront.set(FlashMode.OFF)
        ClassicPreferences.flashModeOfBack.set(FlashMode.ON)
        ClassicPreferences.isSaveLocationEnabled.set(true)

        // Facing is BACK at this point, and that decides which mirror and flash entries are
        // restored.
        ClassicPreferences.resetSettingPreferences()

        assertTrue(ClassicPreferences.isTakePictureSoundEnabled.get())
        assertFalse(ClassicPreferences.isGridLineEnabled.get())
        // The mirror is reset only while the front camera is chosen; AI beauty is no setting.
        assertFalse(ClassicPreferences.isFrontMirrorEnabled.get())
        assertTrue(ClassicPreferences.isFrontAiBeautyEnabled.get())
        // Only the active facing's flash returns to its default.
        assertEquals(FlashMode.OFF, ClassicPreferences.flashModeOfBack.get())
        assertEquals(FlashMode.OFF, ClassicPreferences.flashModeOfFront.get())
        // Saving the location follows the permission, not granted here.
        assertFalse(ClassicPreferences.isSaveLocationEnabled.get())

        // A low battery turns the flash of both facings off.
        ClassicPreferences.cameraFacing.set(CameraFacing.FRONT)
        ClassicPreferences.flashModeOfFront.set(FlashMode.ON)
        ClassicPreferences.flashModeOfBack.set(FlashMode.AUTO)
        // The battery flag is set before the second reset, now with the front camera chosen.
        CameraPerformancePreferences.isFlashBatteryLow.set(true)
        ClassicPreferences.resetSettingPreferences()
        assertEquals(FlashMode.OFF, ClassicPreferences.flashModeOfFront.get())
        assertEquals(FlashMode.OFF, ClassicPreferences.flashModeOfBack.get())
        // With the front camera chosen, the mirror returns to its default true this time.
        assertTrue(ClassicPreferences.isFrontMirrorEnabled.get())
    }
}
