/*
 * Runs the panorama sub-mode through the full camera screen with the CameraScreen helpers. It
 * switches to the profession mode, waits for panorama's preview, and starts two sweeps. Each sweep
 * must stop recording by itself and add one media row, and every saved picture must be a wide
 * PANO_ image whose stored width matches the file.
 */
package com.elletia.camera.mode.profession.panorama

import android.graphics.BitmapFactory
import android.provider.MediaStore
import com.elletia.camera.CameraActivity
import com.elletia.camera.mode.CameraScreen
import com.elletia.camera.mode.profession.ProfessionMode
import com.elletia.camera.widget.shutterButtom.ShutterButtonProfession
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class PanoramaModeTest : CameraScreen() {

    @Test
    fun eachSweepEndsWhenThePictureIsFullAndIsSavedAsAPanorama() {
        val activity = launch(CameraActivity::class.java)
        // The swipe moves the mode picker to the profession mode, which the wait below confirms.
        swipeModes(activity, 0.3f, 0.7f)
        // Panorama is the profession mode's first sub-mode.
        waitUntil("panorama's first frame") {
            ((activity.currentMode as? ProfessionMode)?.childMode as? PanoramaMode)?.camera != null && activity.isPreviewing
        }
        val shutter = activity.findViewById<ShutterButtonProfession>(R.id.timelapse_shutter_button)
        // Two sweeps in a row: each ends by itself when the engine's picture is full, and its picture is saved.
        for (sweeps in 1..2) {
            // The press counts only once the shutter reports recording, so a sweep has really
            // begun.
            pressShutter(activity, R.id.timelapse_shutter_button, true) { shutter.isRecording }
            // Both conditions are needed: the row count shows the picture was saved, and the
            // stopped shutter shows the sweep ended without a second press.
            waitUntil("panorama $sweeps in the media store") {
                mediaRows(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size == sweeps && !shutter.isRecording
            }
        }
        for (picture in mediaRows(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            assertTrue(picture.getAsString(MediaStore.MediaColumns.TITLE).startsWith("PANO_"))
            // Decoding only the bounds reads the size without loading pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(picture.getAsString(MediaStore.MediaColumns.DATA), bounds)
            assertEquals(bounds.outWidth, picture.getAsInteger(MediaStore.MediaColumns.WIDTH))
            assertTrue(bounds.outWidth > bounds.outHeight)
        }
    }
}
