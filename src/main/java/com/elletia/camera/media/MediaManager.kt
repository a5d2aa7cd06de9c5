/*
 * Tracks where the camera saves its media and registers saved photos, GIFs and videos with
 * MediaStore. flushStorageState fills volumeList from StorageManager through reflection and
 * records the removable root path. flushCameraDir then picks currentVolume from that list and sets
 * CAMERA_DIR, which the path generators, createMediaDirs and getAvailableSpace read by default.
 * The insert methods build ContentValues, pick a collection through getBaseUri and pass the row id
 * parsed from the returned URI to PhotoNotifyUtil. All of this state lives in one shared object,
 * so flushStorageState must run before flushCameraDir; otherwise the list is empty and the default
 * volume stays.
 */
package com.elletia.camera.media

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.text.TextUtils
import com.elletia.camera.mode.photo.classic.SaveScreenshotTask
import com.elletia.camera.type.Volume
import com.elletia.camera.util.PhotoNotifyUtil
import com.elletia.camera.util.ThreadManager
import com.elletia.client.CameraRemoteManager
import com.elletia.library.util.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object MediaManager {

    /**
     * Millisecond precision keeps two single shots taken within the same second from getting the
     * same name.
     */
    @SuppressLint("ConstantLocale")
    private val SINGLE_IMAGE_DATE_FORMAT = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())

    /**
     * Second precision only, so names built from this format rely on a prefix or the burst index
     * to stay distinct.
     */
    @SuppressLint("ConstantLocale")
    private val CONTINUOUS_IMAGE_DATE_FORMAT = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    /**
     * Filled by flushStorageState in reverse of StorageManager's order, and read by flushCameraDir
     * and hasRemovableStorage.
     */
    val volumeList: ArrayList<Volume> = arrayListOf()

    /**
     * Holds the primary external storage with "/DCIM/Camera" and state "unknown" until
     * flushCameraDir finds a matching mounted volume.
     */
    var currentVolume = Volume(Environment.getExternalStorageDirectory().absolutePath, "/DCIM/Camera", false, "unknown")
        private set

    /**
     * Stays "UNKNOWN" until flushStorageState sees a removable volume, and it is not reset when
     * none is found later. getBaseUri tests paths against it with startsWith.
     */
    private var REMOVABLE_ROOT_PATH: String = "UNKNOWN"

    val DEFAULT_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera"

    /**
     * Only flushCameraDir can change this through the private setter; until then it equals
     * DEFAULT_DIR.
     */
    var CAMERA_DIR = DEFAULT_DIR
        private set(camdir) {
            field = camdir
        }

    private var MTCAMERA_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/.mtcam"


    fun createMediaDirs() {
        // The directories are created on the save-image thread, and the result of mkdirs is not
        // checked.
        ThreadManager.runOnSaveImageThread {
            val cameraDir = File(CAMERA_DIR)
            if (!cameraDir.exists()) {
                cameraDir.mkdirs()
            }

            val secretDir = File(MTCAMERA_DIR)
            if (!secretDir.exists()) {
                secretDir.mkdirs()
            }
        }
    }

    /**
     * Returns the content URI of the first image row whose DATA column equals path, or null when
     * the query yields no row or no cursor.
     */
    fun getImageUri(context: Context, path: String): Uri? {
        val cr = context.contentResolver
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        cr.query(uri, arrayOf(MediaStore.Images.Media._ID), MediaStore.Images.Media.DATA + " = ?", arrayOf(path), null)?.use { cursor ->
            if (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                return android.content.ContentUris.withAppendedId(uri, id)
            }
        }
        return null
    }

    /**
     * Same lookup in the video collection; insertVideo uses it when an insert returns null.
     */
    private fun getVideoUri(context: Context, path: String): Uri? {
        val cr = context.contentResolver
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        cr.query(uri, arrayOf(MediaStore.Video.Media._ID), MediaStore.Video.Media.DATA + " = ?", arrayOf(path), null)?.use { cursor ->
            if (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                return android.content.ContentUris.withAppendedId(uri, id)
            }
        }
        return null
    }

    /**
     * 更新照片保存路径
     */
    fun flushCameraDir(isChangeVolume: Boolean) {
        // The last mounted volume that matches wins. Because volumeList is reversed, that is the
        // earliest match in StorageManager's order. If nothing matches, currentVolume keeps its
        // previous value.
        for (volume in volumeList) {
            volume.childPath = "/DCIM/Camera"
            if (isChangeVolume) {
                if (volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED) {
                    currentVolume = volume
                }
            } else {
                if (!volume.isRemovable && volume.state == Environment.MEDIA_MOUNTED) {
                    currentVolume = volume
                }
            }
        }
        // The remote manager gets the new directory so that multi-shot saves follow the same
        // volume.
        CAMERA_DIR = currentVolume.fullPath
        CameraRemoteManager.setMultiShotSavePath(CAMERA_DIR)
    }

    fun generateGifName(dateTaken: Long): String {
        return "GIF_" + CONTINUOUS_IMAGE_DATE_FORMAT.format(dateTaken)
    }

    /**
     * Generates a new image file name.
     *
     * @param dateTaken the milliseconds since January 1, 1970
     * @return a new image name
     */
    fun generateSingleImageName(dateTaken: Long): String {
        return "IMG_" + SINGLE_IMAGE_DATE_FORMAT.format(dateTaken)
    }

    fun generatePanoImageName(dateTaken: Long): String {
        return "PANO_" + SINGLE_IMAGE_DATE_FORMAT.format(dateTaken)
    }

    /**
     * Generates a new image file name for an image still being processed.
     *
     * @param dateTaken the milliseconds since January 1, 1970
     * @return a new image name
     */
    fun generateSingleEarlyImageName(dateTaken: Long): String {
        // The "_PROCESSING" suffix keeps this name distinct from the final name, which is built
        // from the same timestamp.
        return "IMG_" + SINGLE_IMAGE_DATE_FORMAT.format(dateTaken) + "_PROCESSING"
    }

    /**
     * Generates a new continuous image file name.
     *
     * @param dateTaken the milliseconds since January 1, 1970
     * @return a new continuous image name
     */
    fun generateContinuousImageName(dateTaken: Long, index: Int): String {
        // The index is appended without padding, so index 3 gives a name ending in "_BURST3" and
        // index 12 gives one ending in "_BURST12".
        return "IMG_" + CONTINUOUS_IMAGE_DATE_FORMAT.format(dateTaken) + "_BURST" + index
    }

    fun generateGifPath(gifName: String): String {
        // Makes sure CAMERA_DIR exists before the path is handed out, so callers can write to it
        // directly.
        val dirFile = File(CAMERA_DIR)
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        return dirFile.absolutePath + "/" + gifName + ".gif"
    }

    /**
     * Generates the path for an Image file.
     *
     * @param imageName the name of the file (without path, suffix, ...)
     * @return the path of the file
     */
    fun generateImagePath(imageName: String, parentDir: String = CAMERA_DIR): String {
        // The default parentDir is read at call time, so it follows the latest flushCameraDir.
        val dirFile = File(parentDir)
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        return dirFile.absolutePath + "/" + imageName + ".jpg"
    }

    /*
     * value图片在MediaStore中保存的参数
     */
    fun insertImage(context: Context, name: String, taken: Long, orientationTakenPhoto: Int, filesize: Int, path: String, width: Int, height: Int, location: Location? = null, outWidth: Int = 1, imageName: String? = null, description: String? = null, sendBroadcast: Boolean = false): Uri {
        // The display name gets ".jpg" appended to name, matching generateImagePath. DATA carries
        // the absolute file path that getImageUri later matches on.
        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.TITLE, name)
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name + ".jpg")
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken)
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientationTakenPhoto)
        values.put(MediaStore.Images.ImageColumns.SIZE, filesize)
        values.put(MediaStore.Images.ImageColumns.DATA, path)
        values.put(MediaStore.Images.ImageColumns.WIDTH, width)
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height)
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis())
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.latitude)
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.longitude)
        }
        // mediaType 0 selects the images collection. If the provider returns null, the !! throws
        // NullPointerException and nothing is notified.
        val uri = context.contentResolver.insert(getBaseUri(context, path, 0), values)!!
        // The row id is the last path segment of the inserted URI, for example 42 for a URI ending
        // in "/42".
        val id = java.lang.Long.parseLong(uri.lastPathSegment!!)
        PhotoNotifyUtil.notifySavePhotos(context, path, sendBroadcast, id)
        return uri
    }

    /**
     * Writes the screen frame as a JPEG at path and inserts it, on the save thread.
     */
    fun saveScreenShot(path: String, bitmap: Bitmap, timestamp: Long) {
        ThreadManager.runOnSaveImageThread(SaveScreenshotTask(path, bitmap, timestamp))
    }

    fun queryRootPath(resolver: ContentResolver?, fileName: String): String? {
        resolver ?: return null

        // The "limit" query parameter asks the provider for a single row; only the first row is
        // read in any case.
        val baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1").build()
        var path: String? = null
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(baseUri, arrayOf(MediaStore.Images.Media.DATA),
                    MediaStore.Images.Media.DISPLAY_NAME + " = ?", arrayOf(fileName), null)
            if (cursor?.moveToNext() == true) {
                path = cursor.getString(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        // Returns the directory part of the stored path, that is everything before the last '/'.
        // For example, ".../DCIM/Camera/a.jpg" gives ".../DCIM/Camera".
        return if (path == null || TextUtils.isEmpty(path)) {
            null
        } else path?.substring(0, path.lastIndexOf("/"))
    }

    fun deleteUri(context: Context, path: String, uri: Uri) {
        val resolver = context.contentResolver
        // A failed delete is only printed; the delete notification below is still sent with the id
        // parsed from the URI.
        try {
            resolver.delete(uri, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val id = java.lang.Long.parseLong(uri.lastPathSegment!!)
        PhotoNotifyUtil.notifyDeletePhotos(context, path, false, id)
    }

    fun insertGif(context: Context?, title: String?, taken: Long, orientation: Long, path: String,
                  width: Int, height: Int, location: Location?): Uri? {
        var uri: Uri? = null

        val values = ContentValues()
        // When title is null, TITLE and DISPLAY_NAME are left for the provider to fill.
        if (title != null) {
            values.put(MediaStore.Images.ImageColumns.TITLE, title)
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".gif")
        }
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken)
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif")
        values.put(MediaStore.Images.ImageColumns.DATA, path)
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.latitude)
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.longitude)
        }
        values.put(MediaStore.Images.ImageColumns.WIDTH, width)
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height)

        // With a null context nothing is inserted and null is returned. A null insert result makes
        // the !! below throw.
        if (context != null) {
            uri = context.contentResolver.insert(getBaseUri(context, path, 0), values)
            val id = java.lang.Long.parseLong(uri!!.lastPathSegment)
            PhotoNotifyUtil.notifySavePhotos(context, path, false, id)
        }
        return uri
    }

    fun insertVideo(context: Context, name: String, taken: Long, filesize: Long, path: String, width: Int, height: Int, duration: Long, location: Location? = null, outWidth: Int = 0): Uri? {
        var uri: Uri? = null
        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.TITLE, name)
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name + ".mp4")
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken)
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Images.ImageColumns.SIZE, filesize)
        values.put(MediaStore.Images.ImageColumns.DATA, path)
        values.put(MediaStore.Images.ImageColumns.WIDTH, width)
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height)
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis())
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, Integer.toString(width) + "x" + height)
        values.put(MediaStore.Video.VideoColumns.DURATION, duration)
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.latitude)
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.longitude)
        }
        // mediaType 1 selects the video collection. The VideoColumns and ImageColumns keys used
        // here share the same column names.
        uri = context.contentResolver.insert(getBaseUri(context, path, 1), values)
        // A null insert can happen when a row for this path already exists; the existing row is
        // then looked up by path.
        if (uri == null) {
            uri = getVideoUri(context, path)
            Logger.d("MediaManager", "insert failed, query uri=$uri")
        }
        // Notification only happens when some URI was obtained, so a failed insert with no
        // existing row returns null quietly.
        if (uri != null) {
            val id = java.lang.Long.parseLong(uri.lastPathSegment!!)
            PhotoNotifyUtil.notifySavePhotos(context, path, false, id)
        }
        return uri
    }


    /**
     * 查看sd卡是否达到保存照片的剩余容量
     *
     * @return >0 获取到的剩余容量, <0  查看状态出现异常
     */
    fun getAvailableSpace(path: String = CAMERA_DIR): Long {
        // Result codes: -2 while storage is being checked, -1 when storage is not mounted or path
        // is not a writable directory, -3 when StatFs rejects the path, -4 when free space is 512
        // MiB or less, and otherwise the free byte count.
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_CHECKING == state) {
            return -2 // Storage is being checked, need wait.
        }
        if (Environment.MEDIA_MOUNTED != state) {
            return -1
        }

        val dir = File(path)
        if (!dir.isDirectory || !dir.canWrite()) {
            return -1
        }

        try {
            val stat = StatFs(path)
            val bytes = stat.availableBlocksLong * stat.blockSizeLong

            // The threshold 512 * 1024 * 1024 = 536,870,912 fits in an Int and is widened when
            // compared with the Long byte count.
            return if (bytes <= 512 * 1024 * 1024) -4 else bytes
        } catch (e: IllegalArgumentException) {
            return -3
        }

    }

    fun getBaseUri(context: Context, path: String, mediaType: Int): Uri {
        var uri: Uri? = null
        // Paths on the removable root use that volume's own collection on Q and later. The volume
        // name is the root's last segment in lower case, so a root ending in "/ABCD-1234" gives
        // "abcd-1234".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && path.startsWith(REMOVABLE_ROOT_PATH)) {
            val volume = REMOVABLE_ROOT_PATH.split("/").last()
            val volumeName = volume.lowercase()
            uri = if (mediaType == 0) MediaStore.Images.Media.getContentUri(volumeName) else MediaStore.Video.Media.getContentUri(volumeName)
        }
        if (uri == null)
            // Paths on any other storage, and all paths before Q, use the primary external
            // collection. Any mediaType other than 0 means video.
            uri = if (mediaType == 0) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        return uri!!
    }

    fun flushStorageState(context: Context) {
        // The list is cleared first, so if the reflection below throws, volumeList stays empty and
        // flushCameraDir keeps the current volume.
        volumeList.clear()
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            // getVolumeList and StorageVolume.getPath are reached through reflection and cast back
            // to StorageVolume.
            val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val result = getVolumeList.invoke(storageManager)
            val storageVolumes = result as Array<StorageVolume>
            // Volumes are visited in reverse, so the removable volume listed first by
            // StorageManager is the one that sets REMOVABLE_ROOT_PATH last.
            for (index in storageVolumes.indices.reversed()) {
                val path = getPath.invoke(storageVolumes[index]) as String
                if (storageVolumes[index].isRemovable) {
                    REMOVABLE_ROOT_PATH = path
                }
                volumeList.add(Volume(path, "/DCIM/Camera", storageVolumes[index].isRemovable, storageVolumes[index].state))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Logger.d("MediaManager", "flushStorageState:size is " + volumeList.size)
    }

    fun hasRemovableStorage(): Boolean {
        // Returns true only when at least two entries in volumeList report mounted; isRemovable is
        // not checked.
        var mountedVolumeCount = 0
        for (volume in volumeList) {
            if (volume.isMounted) {
                mountedVolumeCount++
            }
        }
        return mountedVolumeCount > 1
    }
}
