/*
 * Drives the settings screen under Robolectric and checks what its switches change: the grid drawn
 * by the camera, the location preference behind its consent dialog, the picture folder on a
 * removable card, and the result handed back to the caller. Each test first starts the screen for
 * result from a camera activity, then rebuilds SettingActivity from the recorded intent. switchOf
 * lays out the list and finds one row's switch by its visible title. topTask sets which package
 * the system reports on top, and must run before the screen is paused, because the result's
 * needClear extra follows that package. waitUntil lets the camera's background threads and the
 * main looper advance together.
 */
package com.elletia.camera

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elletia.camera.media.MediaManager
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.library.mcamera.facing.CameraFacing
import com.ralvilia.cam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class SettingActivityTest {

    /** Opens the settings screen the way a mode's "more settings" button does, from the camera's activity. */
    private fun openFrom(mode: String, facing: CameraFacing): ActivityController<SettingActivity> {
        // The caller is built only to record the launch on its shadow; nothing is really started,
        // so the next line reads the launch back.
        val camera = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        SettingActivity.start(camera, facing, mode)
        val started = shadowOf(camera).nextStartedActivityForResult
        // The helper fails unless the screen is started for result with request code 2000, the
        // same code the grid test checks from CameraActivity.
        assertEquals(2000, started.requestCode)
        // The recorded intent carries the facing and mode into the new screen, and setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(SettingActivity::class.java, started.intent).setup()
    }

    /**
     * single() fails when no row matches the title, or when more than one row does.
     */
    private fun switchOf(screen: Activity, title: Int): Switch {
        val list = screen.findViewById<RecyclerView>(R.id.setting_content_list)
        // A RecyclerView binds child rows only during a layout pass, so the list is given a 1080
        // by 5000 pixel box, large enough that the wanted row is among the bound children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.item_title).let { t -> t.visibility == View.VISIBLE && t.text == screen.getString(title) } }
        return row.findViewById(R.id.switch_widget)
    }

    /**
     * The running task list is replaced with a single task whose top activity belongs to
     * packageName.
     */
    private fun topTask(packageName: String) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(packageName, "Top") }))

    /**
     * Sleeping gives the real threads time, and the paused main looper is advanced by the same 20
     * ms so their posts run; after 60 seconds check throws IllegalStateException with "Timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun theGridChosenInSettingsIsDrawnByTheClassicCameraOnReturn() {
        // With every required permission granted, the activity builds its camera views without
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*CameraActivity.REQUIRED_PERMISSIONS)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val grid = { camera.get().findViewById<View>(R.id.camera_grid_lines_view) }
        // Both views appear only after asynchronous start-up, so the test waits for them before
        // touching either one.
        waitUntil { grid() != null && camera.get().findViewById<View>(R.id.more_setting) != null }
        assertEquals(View.GONE, grid()!!.visibility)

        // The classic camera's settings panel opens the settings screen for its mode.
        camera.get().findViewById<View>(R.id.more_setting).performClick()
        val started = shadowOf(camera.get()).nextStartedActivityForResult
        assertEquals(2000, started.requestCode)
        // The camera is stopped as it would be while the settings screen covers it.
        camera.pause().stop()
        val screen = Robolectric.buildActivity(SettingActivity::class.java, started.intent).setup()
        switchOf(screen.get(), R.string.common_more_setting_grid).performClick()
        // With the app's own package on top, the screen must report needClear false; the default
        // of true passed below makes a missing extra fail the test.
        topTask("com.ralvilia.cam")
        screen.pause().stop()
        assertEquals(2000, shadowOf(screen.get()).resultCode)
        assertFalse(shadowOf(screen.get()).resultIntent.getBooleanExtra("needClear", true))

        // The result is delivered before the restart, so the new grid setting is in place when the
        // camera resumes and the grid becomes visible.
        shadowOf(camera.get()).receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        camera.restart().resume()
        waitUntil { grid()!!.visibility == View.VISIBLE }
        camera.pause().stop().destroy()
        // The test waits for the camera to close so that its threads are done before the next test
        // starts.
        waitUntil { !camera.get().isCameraOpened }
    }

    @Test
    fun leavingForAnotherAppTellsTheCameraToClearItsSecurePictures() {
        val screen = openFrom("NightShotMode", CameraFacing.BACK)
        // Another package on top should give needClear true; the default of false passed below
        // makes a missing extra fail the test.
        topTask("com.other.app")
        screen.pause().stop()
        assertTrue(shadowOf(screen.get()).resultIntent.getBooleanExtra("needClear", false))
    }

    @Test
    fun locationIsSavedOnlyOnceTheUserAcceptsAndThenTheAnalyticsMayLocate() {
        val screen = openFrom("VideoMode", CameraFacing.FRONT).get()
        val location = switchOf(screen, R.string.common_more_setting_location)
        // The first click only opens a consent dialog, so neither the preference nor the
        // permission is turned on yet.
        location.performClick()
        assertFalse(CameraPreferences.isSaveLocationEnabled.get())
        assertFalse(LocationManager.hasPermission())

        ShadowDialog.getLatestDialog().findViewById<View>(com.elletia.camera.R.id.positiveButton).performClick()
        assertTrue(CameraPreferences.isSaveLocationEnabled.get())
        assertTrue(LocationManager.hasPermission())
        // Once the user accepts, the "Teemo" tag holds exactly these two messages, in this order.
        assertEquals(listOf("switch on NETWORK", "switch on LOCATION"), ShadowLog.getLogsForTag("Teemo").map { it.msg })
    }

    @Test
    fun choosingTheCardMovesTheCameraFolderThere() {
        // Two mounted volumes are added: the phone's own storage, which is not removable, and a
        // removable card folder under the cache directory.
        val storage = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java))
        val phone = Environment.getExternalStorageDirectory()
        val card = File(RuntimeEnvironment.getApplication().cacheDir, "ABCD-1234")
        listOf(phone to false, card to true).forEach { (dir, removable) ->
            storage.addStorageVolume(StorageVolumeBuilder(dir.name, dir, dir.name, UserHandle.getUserHandleForUid(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(removable).build())
        }
        val screen = openFrom("PanoramaMode", CameraFacing.BACK).get()
        switchOf(screen, R.string.save_external_sd).performClick()
        // Switching on moves the camera folder to the card's DCIM/Camera, and the multi-shot save
        // path follows it.
        assertEquals("$card/DCIM/Camera", MediaManager.CAMERA_DIR)
        assertEquals(MediaManager.CAMERA_DIR, MultiShotHidlObserver.getSavePath())
        // A second click switches off again and puts the folder back on the phone's storage.
        switchOf(screen, R.string.save_external_sd).performClick()
        assertEquals("$phone/DCIM/Camera", MediaManager.CAMERA_DIR)
    }

    @Test
    fun rowsScrolledIntoViewKeepTheirSwitches() {
        val list = openFrom("ClassicMode", CameraFacing.FRONT).get().findViewById<RecyclerView>(R.id.setting_content_list)
        // At only 300 pixels tall the list shows few rows, so scrolling by 5000 makes the list
        // bind rows that were off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        list.scrollBy(0, 5000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.item_title).visibility == View.VISIBLE }
        assertTrue(rows.isNotEmpty())
        rows.forEach { assertEquals(View.VISIBLE, it.findViewById<View>(R.id.switch_widget).visibility) }
    }

    @Test
    fun scrollingTheListChangesNoStoredSetting() {
        // Twelve stored switches, set alternately below: index 0 true, 1 false, 2 true, and so on.
        // A rebind that wrote any one fixed value would therefore change at least one of them.
        val prefs = with(ClassicPreferences) { listOf(isFrontMirrorEnabled, isVolKeyCaptureEnabled, isDistortionCorrectionEnabled,
            isWaterMarkEnabled, isGridLineEnabled, isTouchCaptureEnabled, isMaleMakeupEnabled, isToothWhitenEnabled,
            isCleanAcneEnabled, isRemoveNevusEnabled, isDarkCircleEnabled, isSmileLinesEnabled) }
        prefs.forEachIndexed { i, pref -> pref.set(i % 2 == 0) }
        val stored = prefs.map { it.get() }
        val list = openFrom("ClassicMode", CameraFacing.FRONT).get().findViewById<RecyclerView>(R.id.setting_content_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 300)
        // Forty scrolls of 150 pixels move 6000 pixels down and back up again, binding rows many
        // times on the way.
        repeat(40) { list.scrollBy(0, 150) }
        repeat(40) { list.scrollBy(0, -150) }
        assertEquals(stored, prefs.map { it.get() })
        assertFalse(ClassicPreferences.isSaveLocationEnabled.get())
    }
}
