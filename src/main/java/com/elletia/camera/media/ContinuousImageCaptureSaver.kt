/*
 * Saves a burst of continuous captures. Each capture result queues a task that, for every open
 * image buffer, waits up to waitForImageTime ms for the matching image, copies its JPEG bytes into
 * a pooled ImageDetail and passes it through imageDetailQueue to a parallel save task. The save
 * task writes the bytes to a file and reads a type value from the JPEG's EXIF. It then copies the
 * metadata into a lighter message object and hands it through imageMsgQueue to an insert task,
 * which registers the file with MediaManager and reports the Uri to the listener. counting (images
 * obtained) plus timeoutCount (images missed) is compared with stopCount, and completion is
 * reported when the sum reaches it. startReceiveContinuousImage must run first so the counters and
 * the name date are reset for the burst.
 */
package com.elletia.camera.media

import android.content.Context
import android.hardware.camera2.CaptureResult
import android.location.Location
import android.net.Uri
import android.os.Trace
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.ImagePool
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.ThreadManager
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ImageBuffer
import com.elletia.library.mcamera.capture.ImageProxy
import com.elletia.library.mcamera.capture.ImageReaderProxy
import com.elletia.library.mcamera.capture.ImageReceiver
import com.elletia.library.util.Logger
import com.elletia.library.util.isSystraceEnabled
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Image saver which is able to handle continuous captured images.
 * Implement an [OnImageSaveListener] to receive callbacks when an image saving success or all images saved
 */
class ContinuousImageCaptureSaver(
    private val context: Context,
    private val imageBuffers: List<ImageBuffer>,
    private val imagePools: ImagePool<ImageDetail>,
    private val onImageSaveListener: OnImageSaveListener? = null,
    /**
     * The wait time to fetch the newest image, unit time is MILLISECONDS
     */
    private val waitForImageTime: Long = 150
) : ImageReceiver {
    /**
     * Pool of metadata-only ImageDetail objects (no data array) passed from the save task to the
     * insert task; when acquireOneTime returns null a fresh one is built.
     */
    private val imageMsgPool = ImagePool<ImageDetail>(5)
    /**
     * Bounded to 6 entries: put in receive blocks the receiving thread while six details are still
     * waiting to be written, which caps how many pooled byte arrays are in flight.
     */
    private val imageDetailQueue = LinkedBlockingQueue<ImageDetail>(6)
    /**
     * Unbounded hand-off to insert tasks; each insert task takes whichever message is at the head,
     * so messages pair with tasks by order, not by identity.
     */
    private val imageMsgQueue = LinkedBlockingQueue<ImageDetail>()
    /**
     * Images obtained since the last start; it also numbers the file names, so the first saved
     * image of a burst gets 1.
     */
    private var counting = 0
    /**
     * Taken once per burst so every file name in the burst shares this date part and differs only
     * by counting.
     */
    private var dateForName = 0L
    /**
     * Expected total of obtained plus timed-out images; set back to 0 when completion is reported.
     */
    private var stopCount = 0
    /**
     * Images that did not arrive within waitForImageTime; they count toward completion and are
     * exposed by getTimeoutImageCount.
     */
    private var timeoutCount = 0

    /**
     * Resets the counters for a new burst and notifies the listener on the main thread, calling it
     * directly if already there and posting otherwise.
     */
    fun startReceiveContinuousImage(stopCount: Int) {
        counting = 0
        this.stopCount = stopCount
        timeoutCount = 0
        dateForName = System.currentTimeMillis()
        Logger.d(TAG,"Start save continuous image.")
        if (ThreadManager.isMainThread) {
            onImageSaveListener?.onSaveImageStart()
        } else {
            ThreadManager.runOnMainThread {
                onImageSaveListener?.onSaveImageStart()
            }
        }
    }

    /**
     * Fires completion here only if every expected frame was already saved or timed out; otherwise
     * the check at the end of receive reports it.
     */
    fun stopReceiveContinuousImage(stopCount: Int) {
        // Same monitor as the completion check in receive, so setting the target and the
        // check-and-reset of stopCount do not interleave with that check.
        synchronized(this) {
            this.stopCount = stopCount
            // With stopCount 10, 8 obtained and 2 timed out, 8 + 2 >= 10 so completion fires here;
            // with only 7 obtained, the check at the end of a later receive reports it.
            if (counting + timeoutCount >= this.stopCount) {
                Logger.d(TAG,"Stop save continuous image.")
                this.stopCount = 0
                if (ThreadManager.isMainThread) {
                    onImageSaveListener?.onSaveImageCompleted()
                } else {
                    ThreadManager.runOnMainThread {
                        onImageSaveListener?.onSaveImageCompleted()
                    }
                }
            }
        }
    }

    override fun receive(captureResult: MCaptureResult) {
        // The sensor timestamp identifies the frame and is passed to abandonTimeoutImage when the
        // wait times out.
        val timestamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP)
        Logger.d(TAG,"Prepare to receive image: $timestamp")
        ThreadManager.runOnContinuousImageSingleThread {
            // Each open buffer contributes at most one image per capture result, so one result can
            // add several to counting or timeoutCount.
            imageBuffers.forEach { imageBuffer ->
                if (!imageBuffer.isClosed()) {
                    if (isSystraceEnabled()) {
                        Trace.beginSection("Save continuous Image")
                    }
                    try {
                        Logger.d(TAG,"Start wait for continuous image: $timestamp")
                        if (isSystraceEnabled()) {
                            Trace.beginSection("Wait continuous image")
                        }
                        // getImage blocks up to waitForImageTime ms and yields null on timeout;
                        // the inner finally closes the wait trace section even if it throws.
                        val image: ImageProxy? =
                            try {
                                imageBuffer.getImage(
                                    captureResult,
                                    waitForImageTime,
                                    TimeUnit.MILLISECONDS
                                )
                            } finally {
                                if (isSystraceEnabled()) {
                                    Trace.endSection()
                                }
                            }
                        Logger.d(TAG,"Image arrived: ${image?.timestamp}")
                        if (image == null) {
                            // A missed image still counts toward stopCount so the burst can
                            // complete.
                            timeoutCount++
                            imageBuffer.abandonTimeoutImage(timestamp!!)
                            Logger.e(TAG,"Wait for image[$timestamp] timeout. timeoutCount:$timeoutCount")
                            // Skips only this buffer; the loop goes on with the next one.
                            return@forEach
                        }
                        counting++
                        Logger.d(TAG,"save image enter")
                        // Reuses a pooled detail and its byte array; when the pool is empty, a new
                        // one is allocated with index set to the current count.
                        var imageDetail = imagePools.acquire()
                        if (imageDetail == null) {
                            imageDetail = ImageDetail(counting)
                            Logger.d(TAG,"Acquire image failed, new image(${imageDetail.index})")
                        } else {
                            Logger.d(TAG,"Acquire image success, image(${imageDetail.index})")
                        }

                        // Name and path are fixed on this thread before the detail is queued, so
                        // the file path follows the counting order of arrival.
                        imageDetail.name = MediaManager.generateContinuousImageName(dateForName, counting)
                        imageDetail.path = MediaManager.generateImagePath(imageDetail.name!!,MediaManager.DEFAULT_DIR)
                        imageDetail.date = System.currentTimeMillis()
                        imageDetail.location = LocationManager.getLocation()
                        // The array only grows: if the JPEG has more remaining bytes than the
                        // array holds, an array of exactly that size replaces it; otherwise the
                        // longer array is reused and size marks the valid length.
                        if (imageDetail.data!!.size < image.jpegByteBuffer.remaining()) {
                            imageDetail.data = ByteArray(image.jpegByteBuffer.remaining())
                        }
                        imageDetail.size = image.getJpegByteArray(imageDetail.data!!)
                        // Orientation defaults to 0 when the result lacks it.
                        imageDetail.orientation = captureResult[CaptureResult.JPEG_ORIENTATION] ?: 0
                        imageDetail.width = image.width
                        imageDetail.height = image.height
                        imageDetail.timestamp = image.timestamp
                        imageDetailQueue.put(imageDetail)
                        Logger.d(TAG,"Prepare to saving size: ${imageDetail.size} timestamp: ${imageDetail.timestamp} imageCount: ${(imageBuffer as ImageReaderProxy).imageCount}")
                        // The image is closed as soon as its bytes are copied, before the file
                        // write happens on another thread.
                        image.close()
                        Logger.d(TAG,"ready to submit save order")
                        // One save task is submitted per queued detail; each task takes whichever
                        // detail is at the head of imageDetailQueue, not necessarily the one just
                        // queued.
                        ThreadManager.runOnParallelSaveImageThread {
                            Logger.d(TAG,"Parallel start to take imageDetail")
                            val imageDetail = imageDetailQueue.take()
                            try {
                                val a=System.currentTimeMillis()
                                val path = imageDetail.path!!
                                val file =  File(path)
                                // createNewFile leaves an existing file in place; FileOutputStream
                                // then truncates it before writing.
                                file.createNewFile()
                                val b=System.currentTimeMillis()
                                Logger.d(TAG,"save file createNewFile cost:"+(b-a))

                                val stream = FileOutputStream(file)
                                val c=System.currentTimeMillis()
                                Logger.d(TAG,"save file FileOutputStream Construction cost:"+(c-b))
                                // use closes the stream even if write throws; only size bytes are
                                // written because the pooled array can be longer than this JPEG.
                                stream.use {
                                    Logger.d(TAG,"parallel save image start: ${imageDetail.timestamp}")
                                    it.write(
                                        imageDetail.data,
                                        0,
                                        imageDetail.size
                                    )
                                }
                                Logger.d(TAG,"save file write stream cost:"+(System.currentTimeMillis()-c))
                            } catch (e: FileNotFoundException) {
                                // If the file cannot be opened, the detail goes back to the pool
                                // and no insert or listener call follows for this image, though
                                // counting already includes it.
                                Logger.e(TAG,e.toString())
                                imagePools.release(imageDetail)
                                return@runOnParallelSaveImageThread
                            }
                            // EXIF is parsed from the in-memory JPEG bytes, not from the written
                            // file; a missing tag gives type 1.
                            val exif=ExifInterface()
                            exif.readExif(imageDetail.data)
                            Logger.d(TAG,"use jpeg data done" )
                            val type = exif.getTagIntValue(ExifInterface.TAG_MT_TYPE) ?: 1
                            Logger.d(TAG,"read type" )
                            imageDetail.type = type

                            // Only metadata moves to the message object, so the large data array
                            // returns to imagePools before the media insert runs.
                            val imageMsg = imageMsgPool.acquireOneTime()?:ImageDetail(isNeedDataArray = false)
                            imageMsg.copyFrom(imageDetail)
                            imagePools.release(imageDetail)
                            Logger.d(TAG,"parallel release imageDetail finish")
                            imageMsgQueue.put(imageMsg)
                            Logger.d(TAG,"parallel put imageMsg into queue")
                            // Pairs with imageMsgQueue the same way the save task pairs with
                            // imageDetailQueue: it takes the head message.
                            ThreadManager.runOnContinuousImageInsertThread {
                                Logger.d(TAG,"run in insert Media Thread")
                                val imageMsg = imageMsgQueue.take()
                                Logger.d(TAG,"take imageMsg from queue")
                                val uri = MediaManager.insertImage(
                                    context,
                                    imageMsg.name!!,
                                    imageMsg.date,
                                    imageMsg.orientation,
                                    imageMsg.size,
                                    imageMsg.path!!,
                                    imageMsg.width,
                                    imageMsg.height,
                                    imageMsg.location,
                                    imageMsg.type
                                )
                                // On failure the written file is removed and the listener gets no
                                // callback for this image.
                                if (uri == null) {
                                    File(imageMsg.path!!).delete()
                                    Logger.e(TAG,"Failed to save image.")
                                    return@runOnContinuousImageInsertThread
                                }
                                // Invoked from the insert task directly, not posted to the main
                                // thread like the start and completion callbacks.
                                onImageSaveListener?.onSavePartialImageSuccess(
                                    uri,
                                    imageMsg.path!!
                                )
                                Logger.d(TAG,
                                    """Save image:
                                    |id = ${uri.lastPathSegment}
                                    |count = $counting
                                    |timestamp = ${imageMsg.timestamp}
                                    |name = ${imageMsg.name}
                                    |path = ${imageMsg.path}
                                    |width = ${imageMsg.width}
                                    |height = ${imageMsg.height}
                                    |orientation = ${imageMsg.orientation}
                                    |location = ${imageMsg.location}
                                    |size = ${imageMsg.size}
                                    |type = $type
                                    """.trimMargin())
                                // captureResult is the one captured by this receive call, so the
                                // flash state comes from the result that started this image's
                                // wait.
                                AnalyticsHelper
                                    .onEventCaptureFlash(captureResult[CaptureResult.FLASH_STATE])
                                imageMsgPool.release(imageMsg)
                                Logger.d(TAG,"parallel save image finish: ${imageMsg.timestamp} release image: ${imageMsg.index}")
                            }
                        }
                    } finally {
                        if (isSystraceEnabled()) {
                            Trace.endSection()
                        }
                    }
                } else {
                    Logger.d(TAG,"imageBuffer isClosed")
                }
            }
            // Runs once every buffer for this result has been handled; writes and inserts may
            // still be running, so completion means all frames were obtained or timed out, not
            // that all files are inserted.
            synchronized(this) {
                if (counting + timeoutCount >= stopCount) {
                    stopCount = 0
                    Logger.d(TAG,"Stop save continuous image.")
                    // Always posted, since this check runs on the worker thread.
                    ThreadManager.runOnMainThread {
                        onImageSaveListener?.onSaveImageCompleted()
                    }
                }
            }
        }
    }

    /**
     * Reports the largest imageCount across buffers, each cast to ImageReaderProxy; 0 when the
     * list is empty.
     */
    override fun getImageCount(): Int {
        // return the max count of all buffer
        var count = 0
        imageBuffers.forEach { imageBuffer ->
            if((imageBuffer as ImageReaderProxy).imageCount > count){
                count = imageBuffer.imageCount
            }
        }
        return count
    }

    /**
     * Timeouts since the last startReceiveContinuousImage.
     */
    override fun getTimeoutImageCount(): Int {
        return timeoutCount
    }

    /**
     * Start and completion arrive through the main thread; per-image success comes from the insert
     * task.
     */
    interface OnImageSaveListener {
        /**
         * partial image save successfully
         */
        fun onSavePartialImageSuccess(uri: Uri, path: String)

        /**
         * all images save successfully
         */
        fun onSaveImageCompleted()

        /**
         * image start save
         */
        fun onSaveImageStart()
    }

    /**
     * Inner class, so each instance holds its saver; it serves both as a pooled carrier with a
     * byte array and as a metadata-only message when isNeedDataArray is false.
     */
    inner class ImageDetail(
        val index: Int = 0,
        isNeedDataArray: Boolean = true) {
        var name: String? = null
        var path: String? = null
        var date: Long = 0
        var width = 0
        var height = 0
        var location: Location? = null
        var size = 0
        var orientation = 0
        /**
         * Preallocated at a fixed length so pooled details can be reused across images; receive
         * swaps in a longer array when a JPEG does not fit.
         */
        var data: ByteArray? = if (isNeedDataArray) ByteArray(6161000) else null
        var type: Int = 0
        var timestamp: Long = 0

        /**
         * Copies every field except index and data, so a message object keeps its own data, which
         * is null for messages.
         */
        fun copyFrom(detail: ImageDetail) {
            name = detail.name
            path = detail.path
            date = detail.date
            location = detail.location
            size = detail.size
            orientation = detail.orientation
            width = detail.width
            height = detail.height
            timestamp = detail.timestamp
            type = detail.type
        }

        /**
         * Equality uses only timestamp and data contents; two metadata-only details with the same
         * timestamp are equal because both arrays are null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != ImageDetail::class.java) return false
            other as ImageDetail
            if (timestamp != other.timestamp) return false
            if (!data.contentEquals(other.data)) return false
            return true
        }

        /**
         * Hashes the same two fields equals compares, keeping the two consistent.
         */
        override fun hashCode(): Int {
            var result = timestamp.hashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }

    }

    companion object {
        private const val TAG="ContinuousImageCaptureSaver"
    }
}
