package com.elletia.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The program's start under Robolectric, its host: not a test (`mvn test` does not run it), see the
 * README's Start. Robolectric creates CameraApplication from the manifest; the app's permissions
 * are granted as on a phone where the user allowed them, and the phone has its screen brightness
 * setting and its own storage, mounted. Then the activity starts with the launcher intent, or with
 * the intent action or the activity named by the argument, the main looper runs for a few seconds
 * beside the app's threads, and the visible views with their ids and texts are printed and the
 * window is written to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCamera {

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { System.setProperty("start.target", it) }
            val result = JUnitCore().run(StartCamera::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val packageInfo = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*packageInfo.requestedPermissions!!)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("primary",
            Environment.getExternalStorageDirectory(), "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build())

        val target = System.getProperty("start.target")
        val intent = when {
            target == null -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            packageInfo.activities!!.any { it.name == target || it.name.endsWith(".$target") } ->
                Intent().setClassName(app, packageInfo.activities!!.first { it.name == target || it.name.endsWith(".$target") }.name)
            else -> Intent(target)
        }.setPackage(app.packageName)
        val activityName = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: throw IllegalArgumentException("No activity of the app takes $intent")
        println("Start $activityName with $intent")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent).setup().get()

        // The camera, GL and mode threads run in real time; the main looper's clock follows them.
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        windows.forEach { print(it, "") }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { window ->
            val location = IntArray(2)
            window.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val png = File(System.getProperty("start.png", "target/start-screen.png")).absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to $png")
        activity.finish()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) {
            runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("0x" + Integer.toHexString(view.id))
        } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val description = view.contentDescription?.takeIf { it.isNotBlank() }?.let { " [$it]" } ?: ""
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        println("$indent${view.javaClass.simpleName}${if (id.isEmpty()) "" else " #$id"}$text$description" +
                " (${location[0]},${location[1]} ${view.width}x${view.height})")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
        }
    }
}
