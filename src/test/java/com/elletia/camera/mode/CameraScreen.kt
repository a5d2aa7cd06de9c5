package com.elletia.camera.mode

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import com.elletia.camera.CameraActivity
import com.elletia.camera.media.MediaManager
import com.ralvilia.cam.R
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The camera screen driven by touch on the camera stand-in, as the mode tests use it: a phone with room, the camera closed after each test. */
abstract class CameraScreen {

    private var controller: ActivityController<out CameraActivity>? = null

    companion object {
        private var clockAtEnd = 0L
    }

    @Before
    fun phoneWithRoom() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*CameraActivity.REQUIRED_PERMISSIONS)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(MediaManager.CAMERA_DIR, 1_000_000, 500_000, 500_000)
        // The clock goes on from where the last test left it, as a phone's does: Robolectric starts it again for each
        // test, while RecordUtil keeps the time of the last shutter press and drops presses within half a second of it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(clockAtEnd).plusSeconds(1))
    }

    @After
    fun closeCamera() {
        val activity = controller?.get() ?: return
        finishPendingInflations(activity)
        if (!activity.isDestroyed) controller!!.pause().stop().destroy()
        // A camera left open would hold the next test's open.
        waitUntil("camera closed") { !activity.isCameraOpened }
        clockAtEnd = SystemClock.elapsedRealtime()
    }

    /** Starts [activityClass] for [intent] and waits for the camera's first frame. */
    fun <T : CameraActivity> launch(activityClass: Class<T>, intent: Intent = Intent()): T {
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass)
        val activity = Robolectric.buildActivity(activityClass, intent).also { controller = it }.setup().get()
        waitUntil("first frame") { activity.isPreviewing }
        return activity
    }

    /** Runs the main looper beside the camera, GL and recorder threads, on the wall clock, until [condition]. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Lets the camera's frames reach the recorder for [millis] of real time. */
    fun record(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil("$millis ms of frames") { System.currentTimeMillis() >= end }
    }

    private fun touch(activity: Activity, x: Float, y: Float, moveToX: Float = x) {
        val time = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        if (moveToX != x) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (x + moveToX) / 2, y, 0))
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, moveToX, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(activity: Activity, viewId: Int) {
        val view = activity.findViewById<View>(viewId)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        touch(activity, location[0] + view.width / 2f, location[1] + view.height / 2f)
    }

    /** A quick swipe across the main mode selector, from [from] to [to] of its width. */
    fun swipeModes(activity: Activity, from: Float, to: Float) {
        val selector = activity.findViewById<View>(R.id.camera_mode_selector)
        touch(activity, selector.width * from, selector.top + selector.height / 2f, selector.width * to)
    }

    /** Taps the shutter [viewId] until [isRecording] turns [recording]: a tap within half a second of the last one is dropped. */
    fun pressShutter(activity: Activity, viewId: Int, recording: Boolean, isRecording: () -> Boolean) =
        waitUntil("shutter recording = $recording") { isRecording() == recording || run { tap(activity, viewId); false } }

    /** The media store's rows under [uri] (videos unless told), as the app inserted them. */
    fun mediaRows(activity: Activity, uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI): List<ContentValues> =
        activity.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            List(cursor.count) { ContentValues().also { row -> cursor.moveToPosition(it); DatabaseUtils.cursorRowToContentValues(cursor, row) } }
        }
}

/** Runs [test] with the camera stand-in's lens seeing nothing but [colour] (the picture file StandInPicture reads). */
fun lensSees(colour: Color, test: () -> Unit) {
    val lens = File.createTempFile("lens", ".png").apply { deleteOnExit() }
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().run { color = colour; fillRect(0, 0, 64, 48) }
    }, "png", lens)
    System.setProperty("standin.camera.picture", lens.path)
    try {
        test()
    } finally {
        System.clearProperty("standin.camera.picture")
    }
}

/** Whether the centre of the picture at [path] is [colour], as the lens saw it. */
fun showsTheLens(path: String, colour: Color): Boolean = ImageIO.read(File(path)).run { Color(getRGB(width / 2, height / 2)) }
    .run { Math.abs(red - colour.red) + Math.abs(green - colour.green) + Math.abs(blue - colour.blue) < 30 }

/**
 * AsyncLayoutInflater keeps one thread for the whole run. Panels that the screen asked of it just before a test ends
 * would be inflated for this test's screen while the next test starts, and fail there. This asks for one view more and
 * runs the main looper until it is back, and with it every view asked before it.
 */
fun finishPendingInflations(context: Context) {
    var back = false
    AsyncLayoutInflater(context).inflate(R.layout.layout_step_state, null) { _, _, _ -> back = true }
    val deadline = System.currentTimeMillis() + 60_000
    while (!back) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for pending inflations" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
