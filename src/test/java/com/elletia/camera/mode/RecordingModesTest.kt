/*
 * Drives the camera screen through video, time-lapse and slow-motion recordings and through the
 * video flash panel, on a 360x780dp xxhdpi screen. Each test launches CameraActivity through
 * CameraScreen. A swipe on the mode selector reaches the wanted mode, and the test waits for that
 * mode's preview before it touches anything. Recordings start and stop through pressShutter, which
 * keeps tapping until the shutter reports the wanted state, and the results are read back as media
 * store rows.
 */
package com.elletia.camera.mode

import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.elletia.camera.CameraActivity
import com.elletia.camera.mode.profession.ProfessionMode
import com.elletia.camera.mode.profession.timelapse.TimeLapseMode
import com.elletia.camera.mode.video.VideoMode
import com.elletia.camera.preference.video.VideoPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.widget.shutterButtom.ShutterButtonVideo
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Video, time-lapse and slow-motion recordings, started and stopped with the shutter. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class RecordingModesTest : CameraScreen() {

    @Test
    fun aVideoIsInsertedIntoTheMediaStoreWithItsDuration() {
        // Launch returns only after the first frame of the camera's default mode.
        val activity = launch(CameraActivity::class.java)
        // A leftward swipe from 70% to 30% of the selector's width, which the next wait expects to
        // land on video.
        swipeModes(activity, 0.7f, 0.3f)
        // Waits for both the mode change and a running preview, so that later taps reach a camera
        // that is open.
        waitUntil("video mode's first frame") { activity.currentMode is VideoMode && activity.isPreviewing }
        val shutter = activity.findViewById<ShutterButtonVideo>(R.id.shutter_button)

        pressShutter(activity, R.id.shutter_button, true) { shutter.isRecording }
        // A non-zero recorder start time shows that recording has begun, so the 700 ms below count
        // from a started recorder.
        waitUntil("recording") { (activity.currentMode as VideoMode).getRecorderStartTime() != 0L }
        record(700)
        pressShutter(activity, R.id.shutter_button, false) { shutter.isRecording }

        // The row appears some time after the stop, so the test polls for it.
        waitUntil("a video in the media store") { mediaRows(activity).isNotEmpty() }
        // Calling single also fails if the stop produced more than one row.
        val video = mediaRows(activity).single()
        assertTrue(video.getAsLong(MediaStore.Video.VideoColumns.DURATION) > 0)
        assertTrue(File(video.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
        assertTrue(video.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".mp4"))
    }

    @Test
    fun videoTakes16To9FromItsRatioPanel() {
        val activity = launch(CameraActivity::class.java)
        swipeModes(activity, 0.7f, 0.3f)
        waitUntil("video mode's first frame") { activity.currentMode is VideoMode && activity.isPreviewing }
        tap(activity, R.id.preview_aspect_ratio_button)
        // The panel's view can be missing at first, hence the null-safe lookup; it must be both
        // shown and laid out before a tap can reach it.
        waitUntil("ratio panel shown") { activity.findViewById<View>(R.id.preview_aspect_ratio_16_9)?.let { it.isShown && it.isLaidOut } == true }

        tap(activity, R.id.preview_aspect_ratio_16_9)
        // The test also waits for the preview to come back, not just for the ratio value to
        // change.
        waitUntil("16:9 preview") { (activity.currentMode as VideoMode).aspectRatio.get() == AspectRatio.RATIO_16_9 && activity.isPreviewing }
    }

    @Test
    fun timeLapseAndSlowMotionRecordThroughTheirModes() {
        val activity = launch(CameraActivity::class.java)
        // The opposite swipe, from 30% to 70%, reaches the profession mode.
        swipeModes(activity, 0.3f, 0.7f)
        waitUntil("profession mode's first frame") { activity.currentMode is ProfessionMode && activity.isPreviewing }
        val profession = activity.currentMode as ProfessionMode

        // A click in the sub-mode panel, as the panel's own listener takes it.
        val pick = { item: Int -> activity.findViewById<View>(item).performClick() }
        // The click selects time-lapse, which then starts opening its camera.
        pick(R.id.sub_model_time_lapse)
        // Picked while time-lapse's camera is still starting, slow motion is refused: time-lapse stays the current one.
        pick(R.id.sub_model_slowmo)
        // Checked at once, before any looper time passes.
        assertTrue(profession.currentChildMode is TimeLapseMode)
        val recorded = mutableMapOf<String, Long>()
        for ((item, tag) in listOf(R.id.sub_model_time_lapse to "TimeLapseMode", R.id.sub_model_slowmo to "SlowMotionMode")) {
            // Each poll that finds the wrong child, no camera yet or a switch in flight clicks the
            // item again and returns false.
            waitUntil("$tag's first frame") {
                val child = profession.currentChildMode
                child.tag() == tag && child.camera != null && !profession.isInFlight || run { pick(item); false }
            }
            val child = profession.currentChildMode
            // Timed from before the shutter presses, so the measured span includes the
            // pressShutter waits.
            val start = System.currentTimeMillis()
            pressShutter(activity, R.id.timelapse_shutter_button, true) { child.isRecording }
            // Time-lapse keeps one frame in five: it takes longer to fill what it keeps.
            if (child is TimeLapseMode) record(1800) else {
                // Slow motion shows the time recorded in whole seconds: a second or two, not minutes.
                val time = activity.findViewById<TextView>(R.id.recording_time)
                // The text stays empty or at zero until the first whole second has been shown.
                waitUntil("a second recorded") { time.text.isNotEmpty() && time.text != "00:00:00" }
                // A prefix of 00:00:0 means under ten seconds, and the assertion message is the
                // text itself.
                assertTrue(time.text.toString(), time.text.startsWith("00:00:0"))
            }
            pressShutter(activity, R.id.timelapse_shutter_button, false) { child.isRecording }
            // The wall-clock milliseconds from the first shutter press to the stop.
            recorded[tag] = System.currentTimeMillis() - start
        }

        waitUntil("both clips in the media store") { mediaRows(activity).size == 2 }
        // The title prefixes match clips to modes, and single fails if a prefix matches zero rows
        // or several.
        val (timeLapse, slowMotion) = listOf("TIME_LAP_", "SLOW_MO_").map { name ->
            mediaRows(activity).single { it.getAsString(MediaStore.MediaColumns.TITLE).startsWith(name) }
        }
        // A time-lapse clip plays several times faster than it was recorded.
        assertTrue(timeLapse.getAsLong(MediaStore.Video.VideoColumns.DURATION) * 4 < recorded["TimeLapseMode"]!!)
        // For slow motion, only a non-empty file is checked.
        assertTrue(File(slowMotion.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
    }

    @Test
    fun videoFilmTakesTheFlashByTouch() {
        // Set before launch so that video opens on the back camera.
        VideoPreferences.cameraFacing.set(CameraFacing.BACK)
        val activity = launch(CameraActivity::class.java)
        swipeModes(activity, 0.7f, 0.3f)
        waitUntil("video mode's first frame") { activity.currentMode is VideoMode && activity.isPreviewing }
        // Film state waits for the preview shade's move, which its draw starts (Robolectric draws no window): the shade is
        // drawn and the tap repeated until it takes.
        val splash = activity.findViewById<View>(R.id.film_splash)
        waitUntil("film controls shown") {
            splash.isShown && splash.isLaidOut || run { activity.previewShade.draw(Canvas()); tap(activity, R.id.control_fiml_state); false }
        }
        // Tapping the film splash opens the flash panel.
        tap(activity, R.id.film_splash)
        waitUntil("flash panel shown") { activity.findViewById<View>(R.id.film_btn_flash_on)?.let { it.isShown && it.isLaidOut } == true }

        // Video offers On and Off only.
        assertFalse(activity.findViewById<View>(R.id.film_btn_flash_auto).isShown)
        // The tap is expected to set the mode's flash provider directly to ON.
        tap(activity, R.id.film_btn_flash_on)
        assertEquals(FlashMode.ON, (activity.currentMode as VideoMode).flashModeProvider.get())
    }
}
