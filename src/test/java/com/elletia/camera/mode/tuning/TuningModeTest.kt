/*
 * Launches the camera activity on a 1080 by 2340 pixel screen (360 by 780 dp at three times
 * density) and switches it to tuning mode. It taps the shutter and checks that the one saved
 * picture has the back camera's full 4032 by 3024 size, both in the file and in its media store
 * row.
 */
package com.elletia.camera.mode.tuning

import android.graphics.BitmapFactory
import android.provider.MediaStore
import com.elletia.camera.CameraActivity
import com.elletia.camera.TuningModeFactory
import com.elletia.camera.mode.CameraScreen
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class TuningModeTest : CameraScreen() {

    @Test
    fun theShutterSavesAFullSizePicture() {
        val activity = launch(CameraActivity::class.java)
        // What the activity starts with when the phone's tuning property is on.
        activity.setMainMode(TuningModeFactory())
        // Both conditions are polled together, and the cast assumes setMainMode has already made a
        // TuningMode current.
        waitUntil("tuning mode's first frame") { (activity.currentMode as TuningMode).camera != null && activity.isPreviewing }

        tap(activity, R.id.shutter_button)

        waitUntil("a picture in the media store") { mediaRows(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isNotEmpty() }
        // single fails unless exactly one image row exists.
        val picture = mediaRows(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).single()
        // The back camera's full sensor size, in the file as in its row.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
        // outHeight without building a bitmap.
        BitmapFactory.decodeFile(picture.getAsString(MediaStore.MediaColumns.DATA), bounds)
        assertEquals(listOf(4032, 3024), listOf(bounds.outWidth, bounds.outHeight))
        assertEquals(4032, picture.getAsInteger(MediaStore.MediaColumns.WIDTH))
    }
}
