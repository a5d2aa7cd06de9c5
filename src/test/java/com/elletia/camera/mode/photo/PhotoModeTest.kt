package com.elletia.camera.mode.photo

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.os.SystemProperties
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.elletia.camera.CameraActivity
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.finishPendingInflations
import com.elletia.camera.mode.lensSees
import com.elletia.camera.mode.showsTheLens
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.photo.nightshot.NightShotMode
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.type.DelayCapture
import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.util.BeautyDataUtil
import com.elletia.library.mcamera.MCameraManager
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.ralvilia.cam.R
import com.xiaomi.stat.MiStat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.awt.Color
import java.io.File
import java.time.Duration

/** Photo mode and its classic child on the camera screen, on the camera device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class PhotoModeTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CameraActivity>
    private lateinit var photoMode: PhotoMode

    /** Launches the camera screen from the launcher on the back camera and waits for classic mode's preview. */
    private fun startClassic(): ClassicMode {
        shadowOf(app).grantPermissions(*CameraActivity.REQUIRED_PERMISSIONS)
        CameraPreferences.cameraFacing.set(CameraFacing.BACK)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CameraActivity::class.java)
        controller = Robolectric.buildActivity(CameraActivity::class.java, launcher).setup()
        photoMode = controller.get().currentMode as PhotoMode
        waitUntil("classic preview") { photoMode.childMode is ClassicMode && controller.get().isPreviewing && !photoMode.isInFlight }
        // A phone with room in the camera folder, which the start has just chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(MediaManager.CAMERA_DIR, 1_000_000, 500_000, 500_000)
        return photoMode.childMode as ClassicMode
    }

    @After
    fun closeCamera() {
        finishPendingInflations(controller.get())
        controller.pause().stop().destroy()
        waitUntil("camera closed") { MCameraManager.cameraDevice?.isClosed != false }
    }

    /** Runs the main looper beside the camera, GL, save and analytics threads until the condition holds. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A finger down and up on [view], as the window delivers it. */
    private fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for ((action, offset) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_UP to 50)) {
            controller.get().dispatchTouchEvent(MotionEvent.obtain(time, time + offset, action,
                at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The files the pending-picture database still waits on the vendor service for. */
    private fun pendingPaths() = app.contentResolver.query(com.elletia.database.Constant.CONTENT_URI, null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("media_path")) else null }.toList() }

    private fun pictures() = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        .use { it.count }

    @Test
    fun eyeSwitchReopensTheCameraForTheEyeCaptureAndItsShotIsSavedAndRecorded() {
        PhotoChildPreferences.flashModeOfBack.set(FlashMode.ON)
        val classic = startClassic()
        val camera = classic.camera
        classic.eyeSwitchProvider.set(true)
        waitUntil("reopened camera") { classic.camera.let { it != null && it !== camera } && controller.get().isPreviewing }
        // The vendor camera service picks its pipeline by the mode type set before the open.
        assertEquals("2", SystemProperties.get("sys.meitu.camera.modetype"))

        val pictures = pictures()
        val events = MiStat.getEvents().size
        tap(photoMode.view.shutterButton!!)
        // With no face in sight, the eye session takes the photo through its converged capture.
        waitUntil("saved picture") { pictures() == pictures + 1 }
        waitUntil("flash event") { MiStat.getEvents().drop(events).any { it.name == "capture_flash" } }
        val recorded = MiStat.getEvents().drop(events).associateBy { it.name }
        assertEquals("闭眼修复", recorded.getValue("shoot_1").params["shoot_mode"])
        assertEquals("开", recorded.getValue("shoot_3").params["repair"])
        assertEquals("48M", recorded.getValue("shoot_3").params["camera"])
        assertEquals("打开", recorded.getValue("capture_flash").params["flash"])
        assertEquals("开", recorded.getValue("capture_flash").params["flash_status"])
    }

    /** [startClassic] for a user who has seen the guides, once [panel] (inflated on its own) is there. */
    private fun startClassicWith(panel: Int): ClassicMode {
        ClassicPreferences.isShowAiBeautyDialog.set(false)
        ClassicPreferences.isShowHdDialog.set(false)
        return startClassic().also { waitUntil("panel") { controller.get().findViewById<View>(panel) != null } }
    }

    private fun view(id: Int): View = controller.get().findViewById(id)

    @Test
    fun aHeldShutterSavesOnlyTheBurstsPictures() {
        val classic = startClassic()
        // A burst is saved in the default camera folder, which the process named in its first test; single shots in the
        // camera folder.
        File(MediaManager.DEFAULT_DIR).mkdirs()
        ShadowStatFs.registerStats(MediaManager.DEFAULT_DIR, 1_000_000, 500_000, 500_000)
        val files = { setOf(MediaManager.DEFAULT_DIR, MediaManager.CAMERA_DIR).flatMap { File(it).list().orEmpty().toList() }.toSet() }
        val before = files()
        val shutter = photoMode.view.shutterButton!!
        val at = IntArray(2).also { shutter.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        val finger = { action: Int -> controller.get().dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action,
            at[0] + shutter.width / 2f, at[1] + shutter.height / 2f, 0)) }
        // A finger held on the shutter: the long press starts a burst, the lift ends it.
        finger(MotionEvent.ACTION_DOWN)
        val taken = { files() - before }
        waitUntil("a burst of three") { taken().size >= 3 }
        finger(MotionEvent.ACTION_UP)
        waitUntil("the burst saved") { !classic.isContinuousCapturing && pictures() >= taken().size }

        // Only the burst's own pictures, none of them still pending for the vendor service.
        assertTrue(taken().toString(), taken().all { Regex("IMG_.*_BURST\\d+\\.jpg").matches(it) })
        val pending = pendingPaths().map { File(it).name }
        assertTrue(pending.toString(), pending.none { it in taken() })
    }

    @Test
    fun flashAndTimerAreSetByTouchInTheSettingsPanel() {
        PhotoChildPreferences.flashModeOfBack.set(FlashMode.OFF)
        val classic = startClassicWith(R.id.btn_flash_on)
        // A choice closes the panel, so it is opened for each.
        for (button in listOf(R.id.btn_delay_capture_3, R.id.btn_flash_on)) {
            waitUntil("settings panel closed") { !view(button).isShown }
            tap(view(R.id.camera_setting))
            waitUntil("settings panel shown") { view(button).isShown && view(button).isLaidOut }
            tap(view(button))
        }
        assertEquals(DelayCapture.DELAY_3, classic.delayCaptureTime.get())
        assertEquals(FlashMode.ON, classic.flashModeProvider.get())
    }

    @Test
    fun theRatioPanelOffersOnlyTheRatiosOfThePhotoModes() {
        startClassicWith(R.id.preview_aspect_ratio_button)
        tap(view(R.id.preview_aspect_ratio_button))
        waitUntil("ratio panel shown") { controller.get().findViewById<View>(R.id.preview_aspect_ratio_18_9)?.isShown == true }
        assertTrue(view(R.id.preview_aspect_ratio_4_3).isShown && view(R.id.preview_aspect_ratio_1_1).isShown)
        assertFalse(view(R.id.preview_aspect_ratio_16_9).isShown)
        // The tap also starts a touch focus; the screen is left once it has settled.
        waitUntil("focus settled") { !photoMode.isInFlight }
    }

    @Test
    fun aFaceFeatureTappedInTheBeautyPanelBecomesTheFaceType() {
        // The panel opens on the tab used last in the process: the face tab in a fresh one.
        BeautyDataUtil.recoverBeautyDataIndicate()
        startClassicWith(R.id.rv_beauty_mode)
        tap(view(R.id.beauty_selector_toggle))
        val opened = SystemClock.uptimeMillis()
        waitUntil("panel slid in") { SystemClock.uptimeMillis() > opened + 300 }
        val row = { name: Int ->
            ArrayList<View>().also { view(R.id.rv_beauty_mode).findViewsWithText(it, app.getString(name), View.FIND_VIEWS_WITH_TEXT) }.firstOrNull { it.isShown }
        }
        waitUntil("features row") { row(R.string.photo_beauty_feature) != null }
        tap(row(R.string.photo_beauty_feature)!!)
        waitUntil("baby face row") { row(R.string.photo_beauty_feature3) != null }

        tap(row(R.string.photo_beauty_feature3)!!)
        assertEquals(PhotoBeautyFaceModel.FEATURE_CHILD3.modelId, PhotoChildPreferences.beautyFaceFeatureTypeId.get())
    }

    @Test
    fun photoModeSwitchesItsChildOnlyWhenNoCameraIsStarting() {
        startClassic()
        photoMode.setPhotoChildMode("NightShotMode")
        val night = photoMode.childMode
        assertTrue(night is NightShotMode)
        // The night camera is still starting, so a second switch is refused.
        photoMode.setPhotoChildMode("ClassicMode")
        assertSame(night, photoMode.childMode)
        waitUntil("night preview") { !photoMode.isInFlight }
        photoMode.setPhotoChildMode("ClassicMode")
        assertTrue(photoMode.childMode is ClassicMode)
        waitUntil("classic preview") { controller.get().isPreviewing && !photoMode.isInFlight }
    }

    @Test
    fun aClassicPhotoIsSavedAsTheLensSeesIt() {
        val lens = Color(200, 40, 120)
        lensSees(lens) {
            startClassic()
            tap(photoMode.view.shutterButton!!)

            // The vendor service hands back the camera's JPEG, which replaces any provisional picture; its row is no longer
            // pending (the pending-picture database outlives a test, so only this picture's rows count).
            val path = { app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                null, null, null)!!.use { it.moveToFirst(); it.getString(0) } }
            waitUntil("one picture of the lens, none pending") {
                pictures() == 1 && path().let { picture -> pendingPaths().none { it == picture } && showsTheLens(picture, lens) }
            }
        }
    }

    @Test
    fun theFirstShotAfterAnHdrChangeIsWhatTheThumbnailOpens() {
        val classic = startClassicWith(R.id.switch_hdr)
        // A look at the scene first: the preview's GL chain, slower than the camera here, must keep up with its frames.
        val looked = System.currentTimeMillis() + 4000
        waitUntil("a look at the scene") { System.currentTimeMillis() > looked }
        val hdr = view(R.id.switch_hdr)
        tap(view(R.id.camera_setting))
        waitUntil("settings panel") { hdr.isShown && hdr.isLaidOut }
        tap(hdr)
        waitUntil("HDR on") { classic.hdrSwitchProvider.get() }
        // A choice closes the panel.
        waitUntil("settings panel closed") { !hdr.isShown }

        val pictures = pictures()
        tap(photoMode.view.shutterButton!!)
        waitUntil("saved picture") { pictures() == pictures + 1 }
        val shot = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC")!!
            .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow("_id")) }
        waitUntil("thumbnail opening the shot") {
            shadowOf(controller.get()).nextStartedActivity?.data?.lastPathSegment == shot || run { tap(view(R.id.camera_thumbnail)); false }
        }
    }
}
