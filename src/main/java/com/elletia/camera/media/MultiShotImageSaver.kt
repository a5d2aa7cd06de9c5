/*
 * Handles one multi-shot capture result on two background tasks that run independently of each
 * other. When premature images are enabled, a save-thread task holds a FileLocker while it polls a
 * thumbnail and a premature bitmap from the two queues. If the media store already has a uri for
 * the generated path, it only reports that image. Otherwise it writes the premature bitmap as a
 * JPEG with EXIF and a thumbnail, then inserts it into the media store. A parallel worker takes
 * the matching image from every open ImageBuffer, reports the first buffer's outcome and closes
 * each image without saving it.
 */
package com.elletia.camera.media

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CaptureResult
import android.net.Uri
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.FileLocker
import com.elletia.camera.util.ThreadManager
import com.elletia.database.CameraInfoEntity
import com.elletia.database.Constant
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.util.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/**
 * waitForImageTime is in milliseconds and bounds each poll separately, so with the default of 2000
 * the save task can wait up to 4000 ms before it decides anything.
 */
class MultiShotImageSaver(private val context : Context,
                          private val imageBuffers : List<ImageBuffer>,
                          private val thumbnailImageBuffer: BlockingQueue<Bitmap>,
                          private val timeoutImageBuffer : BlockingQueue<Bitmap>,
                          private val onImageSaveListener: OnImageSaveListener? = null,
                          private val waitForImageTime: Long = 2000L,
                          private val isPrematureImageEnabled : Provider<Boolean> = Provider.instanceOf(true),
                          private val exifEditor : ExifEditor? = null)
    : ConvergedImageReceiver() {

    override fun receive(captureResult: MCaptureResult) {
        AnalyticsHelper.onEventCaptureFlash(captureResult[CaptureResult.FLASH_STATE]);

        // The provider is read once per result, at the moment receive is called.
        if (isPrematureImageEnabled.get()) {
            ThreadManager.runOnSaveImageThread {
                val locker = FileLocker()
                try {
                    // The ".jpg" suffix is stripped, so "shot.jpg" becomes "shot". If the result
                    // has no name, the !! throws into the catch below, which reports failure.
                    val name = captureResult[MCaptureResult.MEITU_MULTI_SHOT_JPEG_NAME]?.removeSuffix(".jpg")!!
                    val path = MediaManager.generateImagePath(name)
                    // The lock is taken before the blocking polls and is released in finally on
                    // every path, including exceptions.
                    locker.lock()
                    // poll returns null on timeout. The premature wait starts only after the
                    // thumbnail arrives or times out.
                    val thumbnailImage = thumbnailImageBuffer.poll(waitForImageTime, TimeUnit.MILLISECONDS)
                    Logger.d("MultiShotImageSaver", "Wait for timeout image.")
                    val prematureBitmap = timeoutImageBuffer.poll(waitForImageTime, TimeUnit.MILLISECONDS)
                    Logger.d("MultiShotImageSaver", "all image out")
                    // A non-null uri means the path is already in the media store, so the
                    // premature bitmap is not written.
                    val uri = MediaManager.getImageUri(context, path)
                    if (uri != null) {
                        // Without a thumbnail, the existing image is logged but never reported to
                        // the listener.
                        if (thumbnailImage != null) {
                            onImageSaveListener?.onSaveImageSuccess(uri, true, thumbnailImage)
                        }
                        Logger.w("MultiShotImageSaver", """
                            |Mature image has been saved with:
                            |uri = $uri
                            |path = $path
                            """.trimMargin())
                    } else if (thumbnailImage == null || prematureBitmap == null) {
                        Logger.e("MultiShotImageSaver", "Failed to poll thumbnail or premature image from buffer.")
                    } else {
                        val out = ByteArrayOutputStream()
                        out.use { prematureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) }

                        val bytes: ByteArray = out.toByteArray()
                        val width = prematureBitmap.width
                        val height = prematureBitmap.height
                        val date = captureResult[MCaptureResult.MEITU_MULTI_SHOT_JPEG_DATE]!!
                        val location = captureResult[CaptureResult.JPEG_GPS_LOCATION]

                        val exif = ExifInterface()
                        // EXIF is parsed from the freshly compressed bytes before the thumbnail
                        // and edits are applied.
                        exif.readExif(bytes);
                        exif.setCompressedThumbnail(thumbnailImage)
                        // The editor runs before TAG_MT_TYPE is read, so it can set the type. When
                        // the tag is absent, the type defaults to 1.
                        exifEditor?.onEditExif(exif)
                        val mtType = exif.getTagIntValue(ExifInterface.TAG_MT_TYPE) ?: 1;
                        exif.writeExif(bytes, path)
                        // Size comes from the file that writeExif produced, not from the
                        // compressed bytes, because the EXIF data changes the length.
                        val size = File(path).length().toInt()

                        // Orientation is passed as 0. A null uri makes the !! throw into the
                        // catch.
                        val currentUri = MediaManager.insertImage(context, name, date, 0, size, path, width, height, location, mtType,
                                sendBroadcast = true)!!
                        // The media-store id is the uri's last path segment parsed as a Long,
                        // stored with the capture date and file path.
                        context.contentResolver.insert(Constant.CONTENT_URI, CameraInfoEntity(
                                startTime = date,
                                mediaStoreId = currentUri.lastPathSegment!!.toLong(),
                                mediaPath = path).convert())
                        context.contentResolver.notifyChange(currentUri, null)

                        onImageSaveListener?.onSaveImageSuccess(currentUri, false, thumbnailImage)
                        Logger.d("MultiShotImageSaver", """Insert premature image into media store with:
                                |uri = $currentUri
                                |name = $name
                                |date = $date
                                |width = $width
                                |height = $height
                                |path = $path
                                |type = $mtType
                                |location = $location
                                |orientation = 0
                                """.trimMargin())
                    }
                } catch (e: Exception) {
                    // Failure is posted to the main thread, while the success callbacks above run
                    // on the save thread.
                    ThreadManager.runOnMainThread {
                        onImageSaveListener?.onSaveImageFailure()
                    }
                    Logger.e("MultiShotImageSaver", "Failed to save premature image: ${e.message}").also { e.printStackTrace() }
                } finally {
                    Logger.d("MultiShotImageSaver", "file lock release")
                    locker.release()
                }
            }
        }

        // Images received here are not saved; they are only reported and closed.
        ThreadManager.runOnParallelWorkerThread {
            Logger.e("MultiShotImageSaver", "Sat flag: 0")
            for (imageBuffer in imageBuffers) {
                if (!imageBuffer.isClosed()) {
                    // The timestamp is used only in the log lines.
                    val timestamp = captureResult[CaptureResult.SENSOR_TIMESTAMP]
                    Logger.d("MultiShotImageSaver", "Start wait for useless image[$timestamp]")
                    // Each open buffer is waited on in list order for up to waitForImageTime, so
                    // two buffers can take up to 4000 ms in total.
                    val image = imageBuffer.getImage(captureResult, waitForImageTime,
                            TimeUnit.MILLISECONDS)
                    Logger.d("MultiShotImageSaver", "image = $image")
                    // Only the first buffer's result is reported to onImageReceiveListener. Images
                    // from the other buffers are just closed.
                    if (imageBuffer == imageBuffers[0]) {
                        if (image != null) {
                            onImageReceiveListener?.onSaveImageSuccess()
                        } else {
                            onImageReceiveListener?.onSaveImageFailure()
                        }
                    }
                    image?.close();
                    Logger.d("MultiShotImageSaver", "Close useless image[$timestamp] immediately")
                } else {
                    Logger.w("MultiShotImageSaver", "Image buffer has been closed.")
                }
            }
        }
    }

    interface OnImageSaveListener {

        fun onSaveImageSuccess(uri : Uri,
                               isMature : Boolean,
                               thumbnail : Bitmap)

        /**
         * The default is empty, so implementers need not handle failure.
         */
        fun onSaveImageFailure() {}

    }

    /**
     * Called after the thumbnail is set and before the type tag is read and the EXIF is written.
     */
    interface ExifEditor {
        fun onEditExif(exif : ExifInterface)
    }

}
