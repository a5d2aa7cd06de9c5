/*
 * Checks what CaptureActivity hands back to the calling app for image and video capture intents.
 * Each test launches the activity with its intent and drives it by taps, then reads the result
 * code and result intent from the activity's Robolectric shadow. Both a photo and a video pass
 * through ConfirmMediaMode, and its done button is what ends a successful capture.
 */
package com.elletia.camera.mode.intent

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.elletia.camera.CaptureActivity
import com.elletia.camera.mode.CameraScreen
import com.elletia.camera.mode.intent.confirm.ConfirmMediaMode
import com.elletia.camera.mode.intent.photo.IntentPhotoMode
import com.elletia.camera.widget.shutterButtom.ShutterButtonVideo
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Capture for another app: what goes back to the caller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class CaptureIntentTest : CameraScreen() {

    @Test
    fun theShootingScreensCancelReturnsCanceled() {
        // No output extra is given here, since the test only checks the cancel path.
        val activity = launch(CaptureActivity::class.java, Intent(MediaStore.ACTION_IMAGE_CAPTURE))

        // This cancel is on the shooting screen, before any picture is taken.
        tap(activity, R.id.cancel)

        assertTrue(activity.isFinishing)
        // RESULT_CANCELED is the code the caller sees when no capture is returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aPhotoRetakenAfterCancelIsWrittenToTheCallersOutput() {
        // The caller's output is a temporary file passed as a file URI, and the accepted photo
        // must be written into it.
        val output = File.createTempFile("shot", ".jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output))
        val activity = launch(CaptureActivity::class.java, intent)
        // Waits for the confirm mode and its done button, since that button can be missing just
        // after the mode switch.
        val shoot = {
            tap(activity, R.id.shutter_button)
            waitUntil("confirm screen") { activity.currentMode is ConfirmMediaMode && activity.findViewById<View>(R.id.done_button) != null }
        }

        shoot()
        // Cancel on the confirm screen goes back to IntentPhotoMode instead of ending the
        // activity.
        tap(activity, R.id.cancel_button)
        waitUntil("the camera again") { activity.currentMode is IntentPhotoMode && activity.isPreviewing }
        shoot()
        tap(activity, R.id.done_button)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Decoding the output file checks that the second shot really landed there as a picture.
        assertTrue(BitmapFactory.decodeFile(output.path).width > 0)
    }

    @Test
    fun aVideoStoppedAtTheCallersDurationLimitIsReturnedAsItsMediaStoreUri() {
        // The caller limits the recording to one second.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1)
        val activity = launch(CaptureActivity::class.java, intent)
        val shutter = activity.findViewById<ShutterButtonVideo>(R.id.shutter_button)

        pressShutter(activity, R.id.shutter_button, true) { shutter.isRecording }
        // No second press: the recording ends at the one-second limit and the confirm screen shows its first frame.
        waitUntil("confirm screen") { activity.currentMode is ConfirmMediaMode && activity.findViewById<View>(R.id.done_button) != null }
        tap(activity, R.id.done_button)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent's data is a media store URI, and querying it must give exactly one
        // row.
        val video = mediaRows(activity, shadowOf(activity).resultIntent.data!!).single()
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(File(video.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
    }
}
