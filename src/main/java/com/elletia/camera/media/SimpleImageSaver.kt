/*
 * Saves every image captured for one result as its own JPEG file and media-store entry. Each
 * receive call queues a task on a single-thread executor, so results are processed one at a time
 * in arrival order. The task waits for an image from each buffer in list order and drops timeouts.
 * It then writes each remaining image to a file and inserts it. release shuts the executor down;
 * tasks already queued still run.
 */
package com.elletia.camera.media

import android.content.Context
import android.hardware.camera2.CaptureResult
import android.net.Uri
import android.util.Log
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageProxy
import com.elletia.library.util.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Saves captured image(s) into storage.
 * Zero or more JPG format image(s) are received encapsulated with [ImageProxy],
 * written to files and inserted into the media store.
 *
 * @see [ConvergedImageReceiver]
 */
class SimpleImageSaver(private val context : Context,
                       private val imageBuffers : List<ImageBuffer>,
                       private val onImageSaveListener: OnImageSaveListener? = null,
                       private val waitImageTime : Long = 10000L)
    : ConvergedImageReceiver() {

    interface OnImageSaveListener {

        fun onImageSaved(uri : Uri)

    }

    /**
     * A single thread keeps writes and inserts for successive results from interleaving.
     */
    private val saverThread = Executors.newSingleThreadExecutor { r -> Thread(r, "SimpleImageSaverThread") }

    override fun receive(captureResult: MCaptureResult) {

        saverThread.execute {
            Logger.d("SimpleImageSaver", "Start wait for image(s): ${captureResult[CaptureResult.SENSOR_TIMESTAMP]}")

            // The date and base name are computed once and shared by all images of this result.
            val date = System.currentTimeMillis()
            val name = MediaManager.generateSingleImageName(date)
            var size : Int
            // A missing JPEG orientation is treated as 0.
            val orientation = captureResult[CaptureResult.JPEG_ORIENTATION] ?: 0
            var width : Int
            var height : Int
            var timestamp : Long
            val location = captureResult[CaptureResult.JPEG_GPS_LOCATION]
            // Buffers are waited on one after another, so two buffers with the default 10000 ms
            // can block the task for up to 20000 ms.
            val images = imageBuffers.map {
                val image = it.getImage(captureResult, waitImageTime, TimeUnit.MILLISECONDS)
                if (image != null) {
                    onImageReceiveListener?.onSaveImageSuccess()
                } else {
                    onImageReceiveListener?.onSaveImageFailure()
                    Log.e("SimpleImageSaver", "Wait image timeout.")
                }
                image
            }.filterNotNull()

            // Indexes count only the images that arrived. If the first buffer times out, the
            // second buffer's image gets the suffix _1.
            images.forEachIndexed { index, image ->
                val path = MediaManager.generateImagePath(name + "_${index + 1}")
                // Bytes and metadata are copied out first so the image can be closed before the
                // file write.
                val jpegBytes = image.jpegByteArray
                size = jpegBytes.size
                width = image.width
                height = image.height
                timestamp = image.timestamp
                image.close()
                // A failed write skips only this image; it is not inserted, and the loop goes on
                // to the next image.
                try {
                    File(path).writeBytes(jpegBytes)
                } catch (e: IOException) {
                    Log.e("SimpleImageSaver", "Write image failed: $path", e)
                    return@forEachIndexed
                }

                val uri = MediaManager.insertImage(context, name + "_${index + 1}", date, orientation, size, path, width,
                        height, location)
                // When the insert returns null, no callback fires and nothing is logged.
                if (uri != null) {
                    onImageSaveListener?.onImageSaved(uri)
                    Logger.d("SimpleImageSaver", """Save image:
                            |timestamp = $timestamp
                            |name = ${name + "_${index + 1}"}
                            |path = $path
                            |width = $width
                            |height = $height
                            |orientation = $orientation
                            |location = $location
                            |size = $size
                            """.trimMargin())
                }
            }
        }
    }

    fun release() {
        saverThread.shutdown()
    }

}
