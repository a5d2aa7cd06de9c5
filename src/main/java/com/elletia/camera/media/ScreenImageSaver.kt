package com.elletia.camera.media

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CaptureResult
import android.net.Uri
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.ThreadManager
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Saves the screen frame of a capture taken from the preview. The thumbnail and timeout frames
 * that the same capture put into the queues it shares with MultiShotImageSaver are taken here, so
 * the next capture does not get them: the thumbnail goes into the EXIF and to the listener.
 */
class ScreenImageSaver(private val context: Context,
                       private val thumbnailImageBuffer: BlockingQueue<Bitmap>,
                       private val timeoutImageBuffer: BlockingQueue<Bitmap>,
                       private val onImageSaveListener: OnImageSaveListener,
                       private val screenFlash: Provider<Boolean>,
                       private val flashMode: Provider<FlashMode>,
                       private val waitForImageTime: Long = 2000L)
    : ConvergedImageReceiver() {

    interface OnImageSaveListener {

        fun convertBitmap(bitmap: Bitmap): Bitmap

        fun onImageSaved(uri: Uri, thumbnailBitmap: Bitmap)
    }

    override fun receive(bitmap: Bitmap) {
        // Read at capture time: the screen or the torch lit the frame.
        val flashFired = screenFlash.get() || flashMode.get() == FlashMode.TORCH
        ThreadManager.runOnSaveImageThread {
            try {
                val image = onImageSaveListener.convertBitmap(bitmap)
                val thumbnail = thumbnailImageBuffer.poll(waitForImageTime, TimeUnit.MILLISECONDS) ?: image
                timeoutImageBuffer.poll(waitForImageTime, TimeUnit.MILLISECONDS)
                AnalyticsHelper.onEventCaptureFlash(if (flashFired) CaptureResult.FLASH_STATE_FIRED else null)

                val date = System.currentTimeMillis()
                val name = MediaManager.generateSingleImageName(date)
                val path = MediaManager.generateImagePath(name)
                val out = ByteArrayOutputStream()
                out.use { image.compress(Bitmap.CompressFormat.JPEG, 100, out) }
                val bytes = out.toByteArray()
                val exif = ExifInterface()
                exif.readExif(bytes)
                exif.addDateTime(date, TimeZone.getDefault())
                exif.setCompressedThumbnail(thumbnail)
                exif.writeExif(bytes, path)

                // The frame is already turned upright, so it is inserted with orientation 0.
                val uri = MediaManager.insertImage(context, name, date, 0, File(path).length().toInt(), path, image.width, image.height)
                onImageReceiveListener?.onSaveImageSuccess()
                onImageSaveListener.onImageSaved(uri, thumbnail)
                Logger.d("ScreenImageSaver", "Save screen image: uri = $uri, path = $path")
            } catch (e: Exception) {
                onImageReceiveListener?.onSaveImageFailure()
                Logger.e("ScreenImageSaver", "Failed to save screen image: ${e.message}").also { e.printStackTrace() }
            }
        }
    }
}
