/*
 * Checks ClassicMode's rules on a bare instance with no camera open: how the eye switch and the AI
 * beauty and HD quality preferences pick the capture type string, how beauty slider and
 * catch-light changes land in the face and body parameter byte arrays and in the two real-time
 * renderers, and when the screen flash is armed. The mode's answers follow preference changes made
 * after it is built, as the facing switches below show, so each test sets the preferences it
 * depends on before asserting.
 */
package com.elletia.camera.mode.photo.classic

import android.graphics.drawable.ColorDrawable
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.CatchLightEnum
import com.elletia.camera.widget.CameraBeautySelector
import com.elletia.feature.render.RealTimeBeautyRender
import com.elletia.feature.render.RealTimeFaceARRender
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.LightState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ClassicMode's own rules, through a ClassicMode as PhotoMode creates it (no camera open).
 */
@RunWith(RobolectricTestRunner::class)
class ClassicModeTest {

    /**
     * Builds a BeautyMode with empty drawables and zero int arguments, then sets currentValue, the
     * number the mode's callbacks carry into the parameter arrays.
     */
    private fun beautyMode(modelId: String, typeId: String, value: Int) =
        CameraBeautySelector.BeautyMode(modelId, typeId, modelId, ColorDrawable(), ColorDrawable(), 0, 0)
            .apply { currentValue = value }

    @Test
    fun eyeSwitchSelectsTheEyeCaptureTypeForItsFacing() {
        CameraPreferences.cameraFacing.set(CameraFacing.BACK)
        val mode = ClassicMode()
        ClassicPreferences.isBackAiBeautyEnabled.set(true)
        // With back AI beauty on and the eye switch off, the type is "4".
        assertEquals("4", mode.getType())

        // Setting the eye switch writes captureOpenEyeBack for the back camera and moves the type
        // to "2"; adding HD quality on top gives "6".
        mode.eyeSwitchProvider.set(true)
        assertTrue(ClassicPreferences.captureOpenEyeBack.get())
        assertEquals("2", mode.getType())
        ClassicPreferences.isBackHdQualityEnabled.set(true)
        assertEquals("6", mode.getType())

        // The front camera keeps its own switch, which is off.
        CameraPreferences.cameraFacing.set(CameraFacing.FRONT)
        // Back AI beauty is still set here, yet the front facing reports type "1".
        assertFalse(mode.eyeSwitchProvider.get())
        assertEquals("1", mode.getType())
    }

    @Test
    fun beautyValuesReachTheCaptureParametersAndRenderers() {
        val mode = ClassicMode()
        val beautyRender = RealTimeBeautyRender()
        val faceRender = RealTimeFaceARRender(1)
        mode.realTimeBeautyRender = beautyRender
        mode.realTimeFaceARRender = faceRender

        mode.onBeautyModeSeekBarChanged(beautyMode("MB001", "MB", 60))
        mode.onBeautyModeSeekBarChanged(beautyMode("MB006", "MB", 80))
        mode.onBeautyModeSeekBarChanged(beautyMode("QS001", "QS", 40))
        mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD2, beautyMode("CATCH_LIGHT", "MB", 50))
        // MB001 is stored unchanged at face index 1, while MB006 is scaled by
        // faceRender.makeupAlpha first, so an alpha of 0.5 would turn 80 into 40 at index 6. QS001
        // goes to body index 2, and the catch light stores its enum tag at face index 24.
        assertEquals(60.toByte(), mode.faceBeautyParams[1])
        assertEquals((80 * faceRender.makeupAlpha).toInt().toByte(), mode.faceBeautyParams[6])
        assertEquals(40.toByte(), mode.bodyBeautyParams[2])
        assertEquals(CatchLightEnum.CATCH_LIGHT_CHILD2.tag, mode.faceBeautyParams[24])

        // Holding the compare button switches the face beauty off until it is released.
        val face = CameraBeautySelector.BeautyType("MB", "face")
        mode.onBeautyDisappear(face)
        assertTrue(mode.isComparing)
        assertFalse(beautyRender.isEnabled || faceRender.isEnabled)
        mode.onBeautyDisplay(face)
        assertFalse(mode.isComparing)
        assertTrue(beautyRender.isEnabled && faceRender.isEnabled)

        // With AI beauty on, the catch light is left as it was.
        ClassicPreferences.isBackAiBeautyEnabled.set(true)
        // AI beauty is switched on for both facings, so the result does not depend on which facing
        // the preferences hold.
        ClassicPreferences.isFrontAiBeautyEnabled.set(true)
        mode.onBeautyEyeChange(CatchLightEnum.CATCH_LIGHT_CHILD3, null)
        assertEquals(CatchLightEnum.CATCH_LIGHT_CHILD2.tag, mode.faceBeautyParams[24])
    }

    @Test
    fun screenFlashFiresOnlyOnTheFrontCamera() {
        val mode = ClassicMode()
        CameraPreferences.cameraFacing.set(CameraFacing.BACK)
        PhotoChildPreferences.flashModeOfBack.set(FlashMode.ON)
        // On the back camera, flash ON does not arm the screen flash.
        assertFalse(mode.screenFlash.get())

        CameraPreferences.cameraFacing.set(CameraFacing.FRONT)
        PhotoChildPreferences.flashModeOfFront.set(FlashMode.AUTO)
        assertFalse(mode.screenFlash.get())
        // With the front camera on AUTO, only a DARK light state arms it, and switching to OFF
        // disarms it again.
        mode.onLightStateDetection(LightState.DARK)
        assertTrue(mode.screenFlash.get())
        PhotoChildPreferences.flashModeOfFront.set(FlashMode.OFF)
        assertFalse(mode.screenFlash.get())
    }
}
