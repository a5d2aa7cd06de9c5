package com.elletia.camera.mode.photo.classic

import android.graphics.Bitmap
import com.elletia.camera.CameraApplication
import com.elletia.camera.media.MediaManager
import com.elletia.library.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Correspond to [ClassicCamera.OnScreenShotAvailableListener.onScreenFrameAvailable].
 */
internal class SaveScreenshotTask(
        private val name: String,
        private val frame: Bitmap,
        private val time: Long)
    : () -> Unit {

    /**
     * Runs the JPEG write and the media insert in that order; a failed write is logged and the
     * insert below is skipped.
     */
    override fun invoke() {
        try {
            FileOutputStream(name).use { out ->
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    throw IOException("JPEG compress failed: $name")
                }
                out.flush()
            }
        } catch (e: IOException) {
            Logger.e("ClassicCamera", e.message.toString(), Throwable())
            return
        }

        // This is the written JPEG file length.
        val size = File(name).length().toInt()
        val width = frame.width
        val height = frame.height
        MediaManager.insertImage(CameraApplication.context,
                name, time, 0, size, name, width, height, null)
    }
}
