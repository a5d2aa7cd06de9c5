package com.elletia.camera.mode.photo

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.hardware.Sensor
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.ralvilia.cam.R
import com.elletia.camera.CameraActivity
import com.elletia.camera.CameraApplication
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.photo.movie.MovieMode
import com.elletia.camera.mode.photo.nightshot.NightShotMode
import com.elletia.camera.mode.photo.party.PartyMode
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashCaptureState
import com.elletia.camera.mode.photo.party.partyFlash.PartyFlashMode
import com.elletia.camera.mode.photo.party.partyPanorama.PartyPanoramaMode
import com.elletia.camera.preference.photo.PartyChildPreferences
import com.elletia.camera.preference.photo.PartyFlashPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.type.material.MaterialDataManager
import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.mode.CameraMode
import com.elletia.camera.mode.finishPendingInflations
import com.elletia.camera.mode.lensSees
import com.elletia.camera.mode.showsTheLens
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.ObservableProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import java.awt.Color
import java.io.File
import java.time.Duration

/** Movie, night-shot, party-flash and party-panorama pictures, taken with the shutter on the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
// A phone's screen: on Robolectric's default one the movie screen's bottom row lies below the window, out of a finger's reach.
@Config(application = CameraApplication::class, qualifiers = "w360dp-h780dp-xxhdpi")
class PhotoChildModesTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<CameraActivity>
    private lateinit var leaf: CameraMode<*, *, *>

    @Before
    fun phoneWithStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        File(MediaManager.CAMERA_DIR).mkdirs()
        ShadowStatFs.registerStats(MediaManager.CAMERA_DIR, 1 shl 20, 1 shl 19, 1 shl 19)
    }

    @After
    fun closeCamera() {
        finishPendingInflations(activity.get())
        // Leaving the screen closes the camera; the next test opens it again.
        activity.pause().stop().destroy()
        runUntil("closed") { leaf.camera == null }
    }

    /** Starts the camera and selects [tag] in the photo mode selector; returns the mode the camera opened for. */
    private fun open(tag: String): Pair<CameraActivity, CameraMode<*, *, *>> {
        activity = Robolectric.buildActivity(CameraActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val photo = activity.get().currentMode as PhotoMode
        runUntil("started") { !photo.isInFlight }
        photo.setPhotoChildMode(tag)
        // The party mode adds its own child (flash or panorama, by the facing) once it is created.
        val opened = { photo.childMode.let { (it as? PartyMode)?.childMode ?: it } as? CameraMode<*, *, *> }
        runUntil("opened $tag") { opened()?.camera != null && !photo.isInFlight }
        leaf = opened()!!
        return activity.get() to leaf
    }

    /**
     * Lets the main looper, and with it the clock, run beside the camera and save threads until [done], for up to a minute
     * of real time: recording, GIF conversion and saving run on the wall clock, slower on a busy machine.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("not $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** A finger down and up on [view], as the window delivers it. */
    private fun tap(activity: CameraActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The GIF button, and the camera reopened for the GIF's square picture if it had another ratio. */
    private fun openGif(activity: CameraActivity, movie: MovieMode) {
        val before = movie.camera.takeIf { movie.aspectRatio.get() != AspectRatio.RATIO_1_1 }
        movie.view.onClick(activity.findViewById(R.id.record_gif))
        runUntil("the GIF's camera") { movie.camera.let { it != null && it !== before } && !movie.isInFlight }
    }

    private fun inserted(activity: CameraActivity, mime: String): List<ContentValues> =
        shadowOf(activity.contentResolver).insertStatements.map { it.contentValues }
            .filter { it.getAsString(MediaStore.MediaColumns.MIME_TYPE) == mime }

    @Test
    fun aMoviePhotoIsTakenWithTheChosenFilterAndSaved() {
        val (activity, mode) = open("MovieMode")
        val movie = mode as MovieMode
        val filters = FilterDataUtil().apply {
            addFilterData(app, "LJ", MaterialDataManager.getLocalFilterData(app, MaterialDataManager.Model.MOVIE))
        }
        val filter = filters.filterDataMap["LJ"]!![1]

        // As the filter selector reports a tap on the second filter, then the shutter.
        movie.view.onFilterModeSelect(1, filter)
        movie.view.readyTakePictureClick(0)

        runUntil("saved") { inserted(activity, "image/jpeg").isNotEmpty() }
        assertEquals(filter.algorithmId, movie.filterParams[0])
        val picture = inserted(activity, "image/jpeg").single()
        assertTrue(File(picture.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
    }

    @Test
    fun aGifRecordedInMovieModeIsConvertedAndInserted() {
        val (activity, mode) = open("MovieMode")
        val movie = mode as MovieMode

        // The GIF button, then the shutter: the clip is recorded up to the GIF's maximum length.
        openGif(activity, movie)
        movie.view.readyTakePictureClick(0)

        val clips = { File(MediaManager.CAMERA_DIR).listFiles { _, name -> name.endsWith(".mp4") }!!.toList() }
        runUntil("converted") { inserted(activity, "image/gif").isNotEmpty() && clips().isEmpty() }
        val gif = inserted(activity, "image/gif").single()
        assertEquals(400, gif.getAsInteger(MediaStore.MediaColumns.WIDTH))
        assertEquals("GIF89a", File(gif.getAsString(MediaStore.MediaColumns.DATA)).readBytes().copyOf(6).decodeToString())
    }

    @Test
    fun theBackCameraChosenByTouchTakesAMoviePhotoAndAGifOfWhatItsLensSees() {
        val lens = Color(200, 40, 120)
        lensSees(lens) {
            val (activity, mode) = open("MovieMode")
            val movie = mode as MovieMode
            // A tap on the camera switch, as the user's finger gives it.
            tap(activity, activity.findViewById(R.id.camera_switch))
            runUntil("back camera's first frame") { movie.camera?.cameraId == "61" && !movie.isInFlight }

            val lensColoured = { mime: String ->
                inserted(activity, mime).singleOrNull()?.let { showsTheLens(it.getAsString(MediaStore.MediaColumns.DATA), lens) } == true }
            movie.view.readyTakePictureClick(0)
            runUntil("photo of the lens") { lensColoured("image/jpeg") }
            openGif(activity, movie)
            movie.view.readyTakePictureClick(0)
            runUntil("GIF of the lens") { lensColoured("image/gif") }
        }
    }

    @Test
    fun aNightShotSavesOnePicture() {
        val (activity, mode) = open("NightShotMode")
        val night = mode as NightShotMode

        // What the shutter does after its storage check.
        night.startNightShotCapture()

        runUntil("saved") { inserted(activity, "image/jpeg").isNotEmpty() && !night.isNightShotCapture() }
        val picture = inserted(activity, "image/jpeg").single()
        assertTrue(File(picture.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
    }

    @Test
    fun aPartyFlashCaptureTakesBothFlashFramesAroundTheShake() {
        PartyChildPreferences.cameraFacing.set(CameraFacing.BACK)
        PartyFlashPreferences.isFlashCaptureEnabled.set(true)
        val (activity, mode) = open("PartyMode")
        val flash = mode as PartyFlashMode
        val states = mutableListOf<PartyFlashCaptureState>()
        flash.captureStateProvider.addOnValueChangeListener(object : ObservableProvider.OnValueChangeListener<PartyFlashCaptureState> {
            override fun onValueChanged(value: PartyFlashCaptureState) {
                states += value
            }
        })

        flash.view.readyTakePictureClick()
        // The first flash frame is saved, then the mode waits for the phone to be shaken.
        runUntil("first frame") { flash.captureStateProvider.get() == PartyFlashCaptureState.WAITING_FOR_SHAKE }
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        runUntil("second frame") {
            flash.onDeviceSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(floatArrayOf(1f, 1f, 1f)).build())
            flash.captureStateProvider.get() == PartyFlashCaptureState.CAPTURE_FINISH
        }

        assertEquals(listOf(PartyFlashCaptureState.FIRST_FRAME_START, PartyFlashCaptureState.FIRST_FRAME_FINISH,
            PartyFlashCaptureState.SHAKE_START, PartyFlashCaptureState.SECOND_FRAME_START,
            PartyFlashCaptureState.SECOND_FRAME_FINISH, PartyFlashCaptureState.CAPTURE_FINISH),
            states.filter { it in setOf(PartyFlashCaptureState.FIRST_FRAME_START, PartyFlashCaptureState.FIRST_FRAME_FINISH,
                PartyFlashCaptureState.SHAKE_START, PartyFlashCaptureState.SECOND_FRAME_START,
                PartyFlashCaptureState.SECOND_FRAME_FINISH, PartyFlashCaptureState.CAPTURE_FINISH) })
        assertFalse(flash.isPartyCapturing)
        // The vendor camera service finishes the pair into one picture.
        runUntil("the pair's picture") { inserted(activity, "image/jpeg").size == 1 }
    }

    @Test
    fun aPartyPanoramaSweepIsStitchedAndSaved() {
        PartyChildPreferences.cameraFacing.set(CameraFacing.FRONT)
        val (activity, mode) = open("PartyMode")
        val panorama = mode as PartyPanoramaMode

        panorama.view.readyTakePictureClick()
        assertTrue(panorama.isRecording.get())

        // The engine stitches the frames the camera keeps delivering and ends the sweep when its
        // picture is full; the picture is then saved.
        runUntil("saved") { inserted(activity, "image/jpeg").isNotEmpty() }
        val picture = inserted(activity, "image/jpeg").single()
        assertTrue(picture.getAsString(MediaStore.MediaColumns.TITLE).startsWith("PANO_"))
        assertTrue(File(picture.getAsString(MediaStore.MediaColumns.DATA)).length() > 0)
        assertFalse(panorama.view.partyView!!.shutterButton!!.isRecording)
    }

    @Test
    fun aFlashTappedInTheFilmPanelBecomesTheFlashMode() {
        val (activity, mode) = open("MovieMode")
        val movie = mode as MovieMode
        // Film mode, as its button opens it, then the flash button; then a finger on On.
        movie.view.changeFilmState(true)
        movie.view.onClick(activity.findViewById(R.id.film_splash))
        val on = activity.findViewById<View>(R.id.film_btn_flash_on)
        runUntil("flash panel shown") { on.isShown && on.isLaidOut }
        // Movie's film mode offers Auto as well.
        assertTrue(activity.findViewById<View>(R.id.film_btn_flash_auto).isShown)
        tap(activity, on)
        assertEquals(FlashMode.ON, movie.flashModeProvider.get())
    }
}
