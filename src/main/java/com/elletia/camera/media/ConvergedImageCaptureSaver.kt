/*
 * Saves the final JPEG for each capture result on the save-image thread. It waits up to
 * waitForImageTime for the matching image from the first buffer, writes the bytes to a generated
 * path, reads EXIF fields for the media record and analytics, and registers the file through
 * MediaManager. Only the first buffer supplies images, but any closed buffer stops the save. A
 * successful insert reports the Uri to the optional listener, a failed insert deletes the file,
 * and a timeout tells the buffer to abandon that image.
 */
package com.elletia.camera.media

import android.content.Context
import android.hardware.camera2.CaptureResult
import android.net.Uri

import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.ThreadManager
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.util.Logger

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * waitForImageTime is in milliseconds, as passed to getImage; the default gives ten seconds.
 */
class ConvergedImageCaptureSaver(
    private val context: Context,
    private val imageBuffers: List<ImageBuffer>,
    private val imageSaveListener: OnImageSaveListener? = null,
    private val waitForImageTime: Long = 10000L
) : ImageReceiver {

    interface OnImageSaveListener {
        fun onMatureImageSaved(uri: Uri)
    }

    override fun receive(captureResult: MCaptureResult) {
        ThreadManager.runOnSaveImageThread {
            // Every buffer is checked even though only the first is read, so one closed buffer
            // drops this capture before any file is written.
            if (imageBuffers.any { it.isClosed() }) {
                Logger.w(TAG, "Image buffer has been closed.")
                return@runOnSaveImageThread
            }
            val timestamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP)
            Logger.d(TAG, "Start wait for mature image[$timestamp]")
            Logger.e(TAG, "Sat flag: 0")
            val image = imageBuffers[0]
                    .getImage(captureResult, waitForImageTime, TimeUnit.MILLISECONDS)
            if (image != null) {
                val currentTimeMillis = System.currentTimeMillis()
                // A date carried in the result takes priority over the clock, so the generated
                // name and the record share it.
                val dateTaken =
                        captureResult.get(MCaptureResult.MEITU_MULTI_SHOT_JPEG_DATE) ?: currentTimeMillis
                // A supplied name loses a trailing .jpg, e.g. IMG_1.jpg becomes IMG_1; without
                // one, the name is built from dateTaken.
                val displayName =
                        captureResult.get(MCaptureResult.MEITU_MULTI_SHOT_JPEG_NAME)?.removeSuffix(".jpg")
                                ?: MediaManager.generateSingleImageName(dateTaken)
                val path = MediaManager.generateImagePath(displayName)
                val location = captureResult.get(CaptureResult.JPEG_GPS_LOCATION)
                // Bytes and dimensions are copied out before close, so nothing below touches the
                // released image.
                val jpegByteArray = image.jpegByteArray
                val width = image.width
                val height = image.height

                image.close()

                val size = jpegByteArray.size
                val orientation = captureResult.get(CaptureResult.JPEG_ORIENTATION) ?: 0
                try {
                    // A write failure returns early, skipping analytics, EXIF parsing and the
                    // media insert.
                    File(path).writeBytes(jpegByteArray)
                } catch (e: IOException) {
                    Logger.e(TAG, "Failed to write mature image[$timestamp] into $path", e)
                    return@runOnSaveImageThread
                }
                Logger.d(
                    TAG,
                    "Write mature image[$timestamp] data into $path"
                )
                AnalyticsHelper.onEventCaptureFlash(
                    captureResult.get(CaptureResult.FLASH_STATE)
                )
                // EXIF is parsed from the in-memory bytes; a missing type tag defaults to 1, and
                // NUL padding is trimmed from both ends of the depth strings.
                val exifInterface = ExifInterface()
                exifInterface.readExif(jpegByteArray)
                val mType = exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE) ?: 1
                val depthInfo = exifInterface.getTagStringValue(ExifInterface.TAG_MT_DEPTH_INFO)?.trim('\u0000')
                val depthData = exifInterface.getTagStringValue(ExifInterface.TAG_MT_DEPTH_DATA)?.trim('\u0000')
                AnalyticsHelper.setShootAfterParamsAnalytics(exifInterface)
                AnalyticsHelper.setAwbParamsAnalytics(exifInterface)
                val imageUri = MediaManager.insertImage(
                    context,
                    displayName,
                    dateTaken,
                    orientation,
                    size,
                    path,
                    width,
                    height,
                    location,
                    mType,
                    depthInfo,
                    depthData
                )
                if (imageUri != null) {
                    imageSaveListener?.onMatureImageSaved(imageUri)
                    Logger.d(
                        TAG,
                        """Save mature image[$timestamp]:
                                |name = $displayName
                                |path = $path
                                |width = $width
                                |height = $height
                                |size = $size
                                |orientation = $orientation
                                |location = $location
                                |type = $mType
                                |depthInfo = $depthInfo
                                |depthData = $depthData
                                """.trimMargin()
                    )
                } else {
                    // Removes the written file so a failed insert leaves nothing behind for this
                    // capture.
                    File(path).delete()
                    Logger.e(TAG, "Failed to save mature image[$timestamp].")
                }
            } else {
                // Lets the buffer drop the image for this sensor timestamp if it arrives late.
                imageBuffers[0].abandonTimeoutImage(timestamp!!)
                Logger.w(TAG, "Wait for mature image[$timestamp] timeout.")
            }
        }
    }

    companion object {
        private const val TAG = "ConvergedImageCaptureSaver"
    }
}
