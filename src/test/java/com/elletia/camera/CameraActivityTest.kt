/*
 * Runs the camera activity end to end. Each test launches it through an activity controller and
 * waits for preview frames with a polling helper that also advances the main looper. It then
 * drives the activity with synthetic touches and checks the mode, camera id, media store, caller
 * result or error dialog. Setup grants the permissions, sets the facing to back and mounts storage
 * with free space. Teardown closes the activity and waits for the camera to close. A shadow camera
 * manager can fail a set number of opens.
 */
package com.elletia.camera

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.finishPendingInflations
import com.elletia.camera.mode.intent.confirm.ConfirmMediaMode
import com.elletia.camera.mode.intent.photo.IntentPhotoMode
import com.elletia.camera.mode.photo.PhotoMode
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.video.VideoMode
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.library.mcamera.facing.CameraFacing
import com.ralvilia.cam.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import standin.StandInCameraManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor

/** The camera screen as the user drives it, on the camera device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class CameraActivityTest {

    /**
     * Kept so tearDown can close whatever the last launch opened; it stays null when a test never
     * launches.
     */
    private var controller: ActivityController<out CameraActivity>? = null

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*CameraActivity.REQUIRED_PERMISSIONS)
        // Every test starts on the back camera, so the first preview the checks expect comes from
        // camera "0".
        ClassicPreferences.cameraFacing.set(CameraFacing.BACK)
        // A phone with room for pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Total, free and available block counts for the camera directory, with half the blocks
        // free, so a free-space check sees room.
        ShadowStatFs.registerStats(MediaManager.CAMERA_DIR, 1_000_000, 500_000, 500_000)
    }

    @After
    fun tearDown() {
        val activity = controller?.get() ?: return
        finishPendingInflations(activity)
        // An activity the test already finished or destroyed is left alone; any other is driven
        // through pause, stop and destroy.
        if (!activity.isDestroyed) controller!!.pause().stop().destroy()
        // The camera closes on its own threads; a camera left open would hold the next test's open.
        waitUntil("camera closed") { !activity.isCameraOpened }
    }

    /**
     * also runs before setup, so the controller is recorded even if setup throws, and tearDown can
     * still reach the activity.
     */
    private fun <T : CameraActivity> launch(activityClass: Class<T>, intent: Intent = Intent()): T {
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass)
        return Robolectric.buildActivity(activityClass, intent).also { controller = it }.setup().get()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Frames come from camera threads in real time, so the deadline is wall-clock time, a
        // minute ahead.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Sleeping lets the camera threads make progress, and idling the main looper by the
            // same 20 ms runs posted and delayed main-thread work, so the condition can change
            // between checks.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** A finger down and up at [x], [y] of the window, as the screen delivers it. */
    private fun tap(activity: Activity, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Both events share the down time, and the up follows 50 ms later in event time.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A quick horizontal swipe from [fromX] to [toX] at height [y] of the window. */
    private fun swipe(activity: Activity, fromX: Float, toX: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0))
        // One move at the midpoint, 10 ms in, then the up at 20 ms, so the gesture covers the full
        // distance within 20 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(activity: Activity, viewId: Int) {
        val view = activity.findViewById<View>(viewId)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        tap(activity, location[0] + view.width / 2f, location[1] + view.height / 2f)
    }

    /**
     * Needs both a running preview and the id of the opened device, so during a switch the
     * previous camera's preview does not satisfy a wait for the new one.
     */
    private fun previewing(activity: CameraActivity, cameraId: String) =
        activity.isPreviewing && activity.cameraDevice?.id == cameraId

    /**
     * Classic is a child of the photo mode, so both levels are checked.
     */
    private fun classicIsCurrent(activity: CameraActivity) =
        activity.currentMode is PhotoMode && activity.currentMode!!.childMode is ClassicMode

    @Test
    fun launchOpensTheBackCameraAndShowsItsFirstFrameInClassicMode() {
        val activity = launch(CameraActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        waitUntil("first frame of camera 0") { previewing(activity, "0") }
        assertTrue(classicIsCurrent(activity))
    }

    @Test
    fun shutterSavesAPhoto() {
        val activity = launch(CameraActivity::class.java)
        waitUntil("first frame") { previewing(activity, "0") }
        // Queries afresh on each call so the wait sees the new row; use closes the cursor.
        val photos = {
            activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }
        }
        val before = photos()

        tap(activity, R.id.shutter_button)

        waitUntil("a photo in the media store") { photos() == before + 1 }
    }

    @Test
    fun thePhonesNewestPictureOpensFromTheThumbnailAtStart() {
        val phone = Environment.getExternalStorageDirectory()
        // Adds the phone's external directory as a mounted storage volume, so pictures in its
        // camera folder can be found.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("phone", phone, "phone", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build())
        // A picture taken before, in the phone's camera folder.
        val picture = File(phone, "DCIM/Camera/IMG_1.jpg").apply { parentFile!!.mkdirs() }
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The DATA column ties the row to the file's path, and the returned uri is what the
        // thumbnail must open.
        val uri = RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DATA, picture.path); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") })
        val activity = launch(CameraActivity::class.java)
        waitUntil("first frame") { previewing(activity, "0") }
        // Bursts are saved beside single shots.
        assertEquals("$phone/DCIM/Camera", MultiShotHidlObserver.getSavePath())

        // The tap is repeated inside the wait until the thumbnail opens the picture.
        // nextStartedActivity removes the intent it returns, so each poll sees only what the
        // latest tap started.
        waitUntil("the picture opened") { tap(activity, R.id.camera_thumbnail); shadowOf(activity).nextStartedActivity?.data == uri }
    }

    @Test
    fun mainModeSelectorSwitchesToVideoAndBack() {
        val activity = launch(CameraActivity::class.java)
        waitUntil("first frame") { previewing(activity, "0") }
        val selector = activity.findViewById<View>(R.id.camera_mode_selector)
        // The selector's vertical centre. A swipe from 70% to 30% of its width reaches video mode,
        // and the reverse returns to classic.
        val y = selector.top + selector.height / 2f

        swipe(activity, selector.width * 0.7f, selector.width * 0.3f, y)
        waitUntil("video mode's first frame") { activity.currentMode is VideoMode && activity.isPreviewing }
        swipe(activity, selector.width * 0.3f, selector.width * 0.7f, y)
        waitUntil("photo mode's first frame") { classicIsCurrent(activity) && activity.isPreviewing }
    }

    @Test
    fun cameraSwitchOpensTheFrontCameraThenTheBackOne() {
        val activity = launch(CameraActivity::class.java)
        waitUntil("first frame of camera 0") { previewing(activity, "0") }

        tap(activity, R.id.camera_switch)
        // Waits on id "1", so the new camera's own first frame is required, not the preview of the
        // camera before it.
        waitUntil("first frame of camera 1") { previewing(activity, "1") }
        tap(activity, R.id.camera_switch)
        waitUntil("first frame of camera 0 again") { previewing(activity, "0") }
    }

    @Test
    fun imageCaptureIntentEndsWithThePictureForTheCaller() {
        // Where the calling app wants the picture.
        val output = Uri.parse("content://com.example.caller/picture.jpg")
        val picture = ByteArrayOutputStream()
        // Writes to the output uri land in this byte stream, so the picture can be read back after
        // the activity finishes.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(output, picture)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
        val activity = launch(CaptureActivity::class.java, intent)
        waitUntil("first frame") { activity.currentMode is IntentPhotoMode && activity.isPreviewing }

        tap(activity, R.id.shutter_button)
        // Waits for the done button as well as the mode, because the tap needs the button in the
        // view tree.
        waitUntil("confirm screen") { activity.currentMode is ConfirmMediaMode && activity.findViewById<View>(R.id.done_button) != null }
        tap(activity, R.id.done_button)

        waitUntil("result") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A JPEG.
        assertEquals(0xFF.toByte(), picture.toByteArray()[0])
        assertEquals(0xD8.toByte(), picture.toByteArray()[1])
    }

    @Test
    @Config(shadows = [FailingCameraManager::class])
    fun cameraErrorsWhileOpeningAreRetriedThenShowTheErrorDialog() {
        FailingCameraManager.failures = 2
        val activity = launch(CameraActivity::class.java)
        // Two failed opens are retried; the third open succeeds.
        waitUntil("first frame after two retries") { previewing(activity, "0") }
        // Each failed open counted down once, so 0 shows both failures happened before the third
        // open succeeded.
        assertEquals(0, FailingCameraManager.failures)

        // Three failed opens are more than are retried, unlike the two above, so the switch ends
        // in the error dialog.
        FailingCameraManager.failures = 3
        tap(activity, R.id.camera_switch)
        waitUntil("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.camera_error_restart_camera),
            dialog.findViewById<TextView>(com.elletia.camera.R.id.message).text.toString())
        dialog.findViewById<View>(com.elletia.camera.R.id.positiveButton).performClick()
        assertTrue(activity.isFinishing)
    }

    /** The camera service failing the next [failures] opens with a device error. */
    @Implements(CameraManager::class)
    class FailingCameraManager : StandInCameraManager() {
        companion object {
            /**
             * Volatile because the wrapper counts it down on the camera callback thread while the
             * test thread sets and reads it.
             */
            @Volatile
            var failures = 0
        }

        @Implementation
        override fun openCameraDeviceUserAsync(
            cameraId: String, callback: CameraDevice.StateCallback, executor: Executor, uid: Int, oomScoreOffset: Int,
            rotationOverride: Int
        ): CameraDevice {
            // While failures remain, the real callback is wrapped. When the device opens, the
            // wrapper counts one failure down and reports ERROR_CAMERA_DEVICE instead of onOpened.
            // The other events pass through unchanged. At 0, the real callback is passed on as it
            // is.
            val reported = if (failures == 0) callback else object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    failures--
                    callback.onError(camera, ERROR_CAMERA_DEVICE)
                }

                override fun onDisconnected(camera: CameraDevice) = callback.onDisconnected(camera)

                override fun onError(camera: CameraDevice, error: Int) = callback.onError(camera, error)

                override fun onClosed(camera: CameraDevice) = callback.onClosed(camera)
            }
            // The open itself still goes through the base manager, so a real device exists to hand
            // to onError.
            return super.openCameraDeviceUserAsync(cameraId, reported, executor, uid, oomScoreOffset, rotationOverride)
        }
    }
}
