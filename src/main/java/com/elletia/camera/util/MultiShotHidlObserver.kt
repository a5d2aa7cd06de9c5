/*
 * Receives finished multi-shot JPEG data from a HIDL service callback and saves it to disk through
 * a temporary file and a rename. It then inserts or updates the image's MediaStore row and deletes
 * the matching row from the app database. Finally it reports the MediaStore URI to a listener on
 * the main thread. startObserve and stopObserve count connections and disconnect the service once
 * the count drops to zero. While no listener is set, a handler thread checks a system property
 * every 25 ms. If shots are pending, it asks the service to feed data and waits up to 3 s, until
 * the save thread opens feedCondition. The flags, the listener and the save path are read and
 * written from the main thread, the save thread and the feed thread.
 */
package com.elletia.camera.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ConditionVariable
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.os.SystemProperties
import android.provider.MediaStore

import androidx.lifecycle.LifecycleObserver

import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.preference.DefaultPreferences
import com.elletia.camera.util.depth.DepthOutput
import com.elletia.database.Constant
import com.elletia.feature.util.DebugInfo
import com.elletia.hidl.HidlClientCallback
import com.elletia.hidl.MeituHidlClient
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.util.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

object MultiShotHidlObserver : LifecycleObserver {

    private const val TAG = "MultiShotHidlObserver"
    /**
     * Cached directory; null means it has not been loaded yet, so the next getSavePath call reads
     * it from preferences.
     */
    private var savePath: String? = null
    /**
     * Holds the elapsedRealtime of the most recent data callback and is set before any saving
     * starts.
     */
    var lastUpdateTime = 0L
    /**
     * Raised by startObserve and lowered by stopObserve; the service is disconnected only once it
     * falls to zero or below.
     */
    private var hidlConnectCount = 0
    private var onMultiShotImageSaveListener: OnMultiShotImageSaveListener? = null
    /**
     * One instance is shared by all callbacks and turns each raw payload into the final image
     * bytes, or null when none is produced.
     */
    private val depthOutput = DepthOutput()

    /**
     * Started as soon as the object is created; only the feed loop uses it, so its blocking wait
     * never stalls the main thread or the save thread.
     */
    private val feedServiceThread = HandlerThread("MultiShotFeedThread").apply {
        start()
    }

    private var feedServiceHandler: Handler? = Handler(feedServiceThread.looper)
    /**
     * Keeps the polling loop alive; clearing it ends the loop at its next tick.
     */
    private var startFeedService = false
    /**
     * Closed before each feed request and opened by the save thread once a save attempt finishes,
     * so the feed thread waits for that save or at most 3000 ms.
     */
    private val feedCondition = ConditionVariable(false)

    /**
     * Passing null makes getSavePath reload the stored preference, which is then written back
     * unchanged.
     */
    fun setSavePath(savePath: String?) {
        this.savePath = savePath
        DefaultPreferences.cameraSaveDir.set(getSavePath()!!)
    }

    fun getSavePath(): String? {
        if (savePath == null) {
            savePath = DefaultPreferences.cameraSaveDir.get()
        }
        return savePath
    }

    /**
     * Returns the _ID and DATE_TAKEN of the first image row matching the selection, with path as
     * its only argument. Both are null when no row matches or the query returns no cursor.
     */
    private fun queryCursor(selection: String, path: String): Pair<Long?, Long?> {
        val context = CameraApplication.getContext()
        val contentResolver: ContentResolver = context.contentResolver
        val projection: Array<String> = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN)
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, arrayOf(path), null)
        var id: Long? = null
        var dateTaken: Long? = null
        try {
            if (cursor != null && cursor.moveToNext()) {
                Logger.d(TAG, "$path cursor is exit")
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
            } else {
                Logger.d(TAG, "$path cursor isn't exit")
            }
        } finally {
            cursor?.close()
        }
        return Pair(id, dateTaken)
    }

    /**
     * Creates missing parent folders, then overwrites the whole file. An IOException is logged and
     * not rethrown, so the caller goes on as if the write succeeded.
     */
    private fun saveMatureImage(path: String, data: ByteArray) {
        try {
            val matureImageFile = File(path)
            if (!matureImageFile.exists()) {
                matureImageFile.parentFile.mkdirs()
                matureImageFile.createNewFile()
            }
            val outputStream = FileOutputStream(matureImageFile)
            try {
                outputStream.write(data)
                outputStream.flush()
            } finally {
                outputStream.close()
            }
            Logger.d(TAG, "saveMatureImage($path) done")
        } catch (e: IOException) {
            Logger.e(TAG, "saveMatureImage($path) failed")
            e.printStackTrace()
        }
    }

    /**
     * Debug-only check: if reading the tags throws IllegalStateException, the raw bytes are dumped
     * to a fixed file on the save thread so they can be inspected.
     */
    private fun checkExif(data: ByteArray) {
        val exifInterface = ExifInterface()
        exifInterface.readExif(data)
        try {
            val dateTimeString = exifInterface.getTagStringValue(ExifInterface.TAG_DATE_TIME).trim('\u0000')
            Logger.d(TAG, "checkExif TAG_DATE_TIME: $dateTimeString")
            Logger.d(TAG, "checkExif TAG_MT_TYPE: ${exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE)}")
            Logger.d(TAG, "checkExif TAG_MT_GENDER: ${exifInterface.getTagStringValue(ExifInterface.TAG_MT_GENDER)}")
            Logger.d(TAG, "checkExif TAG_MT_FACE_RECTS: ${exifInterface.getTagStringValue(ExifInterface.TAG_MT_FACE_RECTS)}")

        } catch (e: IllegalStateException) {
            ThreadManager.runOnSaveImageThread {
                Logger.e(TAG, "check exif failed (${e.message}), save image to dumpJpeg.")
                saveMatureImage(Environment.getExternalStorageDirectory().toString() + "/MeituCamera/dumpJpeg/tmp.jpg", data)
            }
        }
    }

    /**
     * Builds MediaStore values from the saved file's EXIF tags and file attributes, then updates
     * the row found by _data or inserts a new one. Any exception is printed and swallowed, so the
     * listener and the photo notification are skipped.
     */
    private fun updateMatureImage(displayName: String, path: String) {
        try {
            val (id, dateTaken) = queryCursor("_data = ?", path)

            val exifInterface = ExifInterface()
            exifInterface.readExif(path)

            val orientation: Int = getOrientation(exifInterface)
            val imageWidth = exifInterface.getTagIntValue(ExifInterface.TAG_IMAGE_WIDTH)
            val imageLength = exifInterface.getTagIntValue(ExifInterface.TAG_IMAGE_LENGTH)
            val locationInfo = exifInterface.latLongAsDoubles
            val imageFile = File(path)
            val length = imageFile.length()
            val lastModified = imageFile.lastModified()

            val mttype = exifInterface.getTagIntValue(ExifInterface.TAG_MT_TYPE) ?: 1
            Logger.d(TAG, "mt_type:$mttype")

            val depthData = exifInterface.getTagStringValue(ExifInterface.TAG_MT_DEPTH_DATA)?.trim('\u0000')
            val depthInfo = exifInterface.getTagStringValue(ExifInterface.TAG_MT_DEPTH_INFO)?.trim('\u0000')

            val title = displayName.removeSuffix(".jpg")
            val dateTime = exifInterface.getTagStringValue(ExifInterface.TAG_DATE_TIME).trim('\u0000')
            // Matches the EXIF DateTime layout, colons in the date included; parse reads it in the
            // default time zone and yields epoch milliseconds.
            val simpleDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
            val date = simpleDateFormat.parse(dateTime)
            val taken = date.time

            val values: ContentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.TITLE, title)
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                // A DATE_TAKEN already in MediaStore wins over the EXIF time, so saving again
                // keeps the first recorded capture time.
                put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken ?: taken)
                put(MediaStore.MediaColumns.DATA, path)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.ImageColumns.ORIENTATION, orientation)
                put(MediaStore.MediaColumns.SIZE, length)
                put(MediaStore.MediaColumns.WIDTH, imageWidth)
                put(MediaStore.MediaColumns.HEIGHT, imageLength)
                put(MediaStore.MediaColumns.DATE_MODIFIED, lastModified)
                // Null when the EXIF holds no GPS data; index 0 is latitude and index 1 is
                // longitude.
                locationInfo?.let {
                    put(MediaStore.Images.ImageColumns.LATITUDE, it[0])
                    put(MediaStore.Images.ImageColumns.LONGITUDE, it[1])
                }
            }
            val resolver = CameraApplication.getContext().contentResolver
            val baseUri = MediaManager.getBaseUri(CameraApplication.getContext(), path, 0)
            // With no existing row the URI comes from insert and may be null. Otherwise it is
            // built from the known id, and update's row count is not checked.
            val uri: Uri? = if (id == null) {
                resolver.insert(baseUri, values).also { Logger.d(TAG, "Insert mature image with: uri = $it; path = $path") }
            } else {
                val uriTemp = ContentUris.withAppendedId(baseUri, id)
                resolver.update(baseUri, values, "_id = ?", arrayOf(id.toString()))
                uriTemp.also { Logger.d(TAG, "Update mature image with: uri = $it; path = $path") }
            }

            // Posted to the main thread, the same thread that assigns the listener, so the
            // listener is read where it is written.
            ThreadManager.runOnMainThread {
                if (uri != null) {
                    onMultiShotImageSaveListener?.onMultiShotImageSaved(uri, path)
                } else {
                    Logger.e(TAG, "Failed to update mature image: uri = $uri; path = $path")
                }
            }

            // The MediaStore id is the numeric last segment of the URI, for example 42 from an
            // image URI that ends in /42. A null URI throws here and lands in the catch above.
            PhotoNotifyUtil.notifySavePhotos(CameraApplication.getContext(), path, false, uri!!.lastPathSegment!!.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call reconnects and re-registers the callback, even when a connection is already
     * counted.
     */
    fun startObserve() {
        Logger.d(TAG, "startWatching")
        hidlConnectCount++
        MeituHidlClient.getInstance().connectServiceExpose()
        MeituHidlClient.getInstance().setCallbackExpose(hidlCallback)
        MeituHidlClient.getInstance().enableWatchDogExpose(false)
    }

    /**
     * Also stops the feed loop, whatever the remaining connection count.
     */
    fun stopObserve() {
        startFeedService = false
        hidlConnectCount--
        if (hidlConnectCount <= 0) {
            MeituHidlClient.getInstance().disconnectServiceExpose()
        }
    }

    private val hidlCallback = object : HidlClientCallback {
        override fun onNotifyCallback(code: Int) {
            super.onNotifyCallback(code)
            Logger.d(TAG, "onNotifyCallback was called with $code")
        }

        // The folder comes from MediaManager's lookup by file name, or from the save path if that
        // lookup returns null. An empty folder returns early, so feedCondition is not opened and a
        // waiting feed thread runs until its 3 s timeout.
        override fun onDataCallback(code: Int, fileName: String, data: ByteArray) {
            super.onDataCallback(code, fileName, data)
            lastUpdateTime = SystemClock.elapsedRealtime()
            var folderPath = MediaManager.queryRootPath(CameraApplication.getContext().contentResolver,fileName) ?: getSavePath()

            // Data is written under a temp_ prefix and then renamed, so the final name appears
            // only after the whole write.
            val headFilePath = "$folderPath/temp_$fileName"
            val matureFilePath = "$folderPath/$fileName"

            if (folderPath != null && folderPath.isEmpty()) {
                Logger.d(TAG, "savePath is Empty")
                return
            }
            ThreadManager.runOnSaveImageThread {
                Logger.d(TAG, "onDataCallback was called with $matureFilePath")

                // A null result ends the task before the try block, so nothing is saved and
                // feedCondition stays closed.
                val matureImageData = depthOutput.tryBuildDepthPic(code, fileName, data)
                matureImageData ?: return@runOnSaveImageThread

                if (DebugInfo.IS_MULTISHOT_EXIF_DEBUG_ENABLED) {
                    checkExif(matureImageData)
                }

                // The lock is held across the write, rename, MediaStore update and record
                // deletion, and is released in finally even when one of them throws.
                val fileLocker = FileLocker()
                try {
                    fileLocker.lock()
                    saveMatureImage(headFilePath, matureImageData!!)
                    File(headFilePath).renameTo(File(matureFilePath))
                    updateMatureImage(fileName, matureFilePath)
                    deleteDatabaseRecord(CameraApplication.getContext(),matureFilePath)
                } catch (e: Exception) {
                    Logger.e(TAG, e.toString())
                } finally {
                    // Opening here wakes the feed thread after both success and failure.
                    feedCondition.open()
                    fileLocker.release()
                }
                // EXIF is read back from the final file in its own try block, so analytics errors
                // cannot undo or interrupt the save above.
                try {
                    val exif = ExifInterface()
                    exif.readExif(matureFilePath)
                    AnalyticsHelper.onEventHdr(exif)
                    AnalyticsHelper.setShootAfterParamsAnalytics(exif)
                    AnalyticsHelper.setAwbParamsAnalytics(exif)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onPreviewCallback(code: Int, data: ByteArray, width: Int, height: Int, timestamp: Long) {
            super.onPreviewCallback(code, data, width, height, timestamp)
        }
    }

    interface OnMultiShotImageSaveListener {
        fun onMultiShotImageSaved(imageUri: Uri, matureImagePath: String)
    }

    /**
     * Any value other than 1, 3, 6 or 8, including the mirrored ones, gives 0. For example, 6 maps
     * to 90 degrees.
     */
    private fun getOrientation(exifInterface: ExifInterface): Int {
        val exifOrientation = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION)
        var rotationDegrees = 0
        exifOrientation ?: return rotationDegrees
        // EXIF orientation values: 1 = normal, 3 = upside down, 6 = rotated right, 8 = rotated left
        when (exifOrientation) {
            1 -> rotationDegrees = 0
            3 -> rotationDegrees = 180
            6 -> rotationDegrees = 90
            8 -> rotationDegrees = 270
        }
        return rotationDegrees
    }

    /**
     * feed service data sync
     */
    internal fun loopFeedHildService() {
        // Each tick runs 25 ms after it is posted and posts the next one only while
        // startFeedService is set. The 3000 ms block runs on the feed thread, so a pending feed
        // pushes back the next tick.
        feedServiceHandler?.postDelayed({
            if (startFeedService) {
                // The property reads as 0 when unset, so feeding starts only after the service
                // reports at least one finished shot.
                if (SystemProperties.getInt("sys.meitu.multishot.donecnt", 0) > 0) {
                    Logger.w(TAG, "start to feed service and get multi shot image")
                    feedCondition.close()
                    MeituHidlClient.getInstance().feedToServiceExpose()
                    feedCondition.block(3000)
                    Logger.w(TAG, "feed service finish")
                }
                loopFeedHildService()
            }
        }, 25)
    }

    /**
     * Scans every row of the app table for the first media_path equal to path, then deletes the
     * URI built from that row's media_store_id. Any Throwable is printed, and the cursor is closed
     * in finally.
     */
    fun deleteDatabaseRecord(context: Context, path: String) {
        var cursor: Cursor? = null
        var id: Long
        try {
            cursor = context.contentResolver.query(Constant.CONTENT_URI, null, null, null)
            if (cursor != null) {
                var found = false
                while (cursor.moveToNext()) {
                    val pathCursor = cursor.getString(cursor.getColumnIndex("media_path"))
                    if (pathCursor == path) {
                        found = true
                        break
                    }
                }
                if (found) {
                    // The loop breaks on the match, so the cursor still points at the matching
                    // row.
                    id = cursor.getLong(cursor.getColumnIndex("media_store_id"))

                    val uri = ContentUris.withAppendedId(Constant.CONTENT_URI, id)
                    Logger.d(TAG, "deleteDatabaseRecord: notify $uri")
                    context.contentResolver.delete(uri, null, null)
                }
            } else {
                Logger.d(TAG, "deleteDatabaseRecord failed, cursor was null")
            }

        }catch (throwable:Throwable) {
            throwable.printStackTrace()
            Logger.d(TAG, "deleteDatabaseRecord: ${Unit}")
        }

        finally {
            cursor?.close()
        }
    }


    /**
     * The listener is assigned later on the main thread, while the flags change at once on the
     * caller's thread. A non-null listener stops polling and registers the callback again. Null
     * starts the loop only if it is not already running, so two loops never run together.
     */
    fun setOnMultiShotImageSaveListener(listener: OnMultiShotImageSaveListener?) {
        ThreadManager.runOnMainThread {
            onMultiShotImageSaveListener = listener
            Logger.d(TAG, "setOnMultiShotImageSaveListener called with: $onMultiShotImageSaveListener")
        }
        if (listener != null) {
            startFeedService = false
            MeituHidlClient.getInstance().setCallbackExpose(hidlCallback)
            MeituHidlClient.getInstance().enableWatchDogExpose(false)
        } else if (!startFeedService) {
            startFeedService = true
            // Posted to the feed thread, so the loop's first check runs there 25 ms later.
            feedServiceHandler?.post {
                loopFeedHildService()
            }
        }
    }
}
