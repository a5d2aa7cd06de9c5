/*
 * Keeps the camera's gallery-shortcut thumbnail in step with the newest MediaStore image or video
 * and opens that item when asked. resume registers content observers and triggers a refresh; each
 * change notification runs a refresh on the save-image thread, which stores the chosen item in
 * uriMessage and thumbnailBitmap and posts the bitmap to listeners on the main thread. In secure
 * or app-lock mode, only ids recorded through updateUri may be shown, and everything else is
 * replaced by a lock icon. onLeave and clearSecurePhoto empty that allow-list, so pause/resume and
 * leaving the app reset what can be shown.
 */
package com.elletia.camera.util

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.ralvilia.cam.R
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.broadcast.UserLeaveListener
import com.elletia.camera.media.checkFileExit
import com.elletia.camera.media.getLastThumbnailFromMediaStore
import com.elletia.camera.media.getThumbnailFromMediaStore
import com.elletia.library.util.Logger

open class MediaThumbnailManager(
        protected val context: Context
) : ThumbnailManager, UserLeaveListener.KeyFun {

    /**
     * Kept in step with secureList (an id and its uri are added together) and guarded by mutex,
     * because refresh jobs on the save-image thread read it.
     */
    private val secureIdList: ArrayList<Int?> = ArrayList()
    private val secureList: ArrayList<Uri> = ArrayList()
    private var isSecureMode = false
    private var isAppLock = false
    protected var thumbnailBitmap: Bitmap? = null
    private var defaultThumbnail: Bitmap? = null
    /**
     * Decoded eagerly at construction; the lock icon below is decoded lazily and only when a
     * secure mode needs it.
     */
    private val defaultThumb: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_common_no_thumb)
    private var canFlushThumbnail = false
    private var currentBrightness = 0
    private var isLock = false
    protected val contentResolver: ContentResolver = context.applicationContext.contentResolver
    private val listeners: ArrayList<ThumbnailManager.ThumbnailListener> = ArrayList()
    protected val uriMessage: UriMessage = UriMessage()
    /**
     * Newest MediaStore item as last fetched, even when it is not allowed to be shown;
     * attemptViewUri falls back to it when uriMessage is empty.
     */
    private var latestUriMessage: UriMessage = UriMessage()
    private var isAutoUpdateThumbnailEnabled = true
    private var isAutoUpdatePreviewEnabled = true
    /**
     * These three flags collapse repeated requests: while one job of a kind is queued or running,
     * further calls return without queueing another.
     */
    @Volatile
    private var willUpdateThumbnail = false
    @Volatile
    private var willUpdateThumbnailAndPreview = false
    @Volatile
    private var willUpdatePreview = false
    private val mediaContentObserver = MediaContentObserver()
    private val mutex = Any()
    private var homeListener: UserLeaveListener? = null

    init {
        homeListener = UserLeaveListener(context)
        homeListener?.setInterface(this)
    }

    /**
     * A duplicate listener is ignored; a new one receives the current bitmap at once, on the
     * caller's thread, before it is added.
     */
    override fun addThumbnailListener(listener: ThumbnailManager.ThumbnailListener) {
        Logger.d(TAG, "addThumbnailListener() called with: listener $listener")
        if (!listeners.contains(listener)) {
            if (thumbnailBitmap != null) {
                listener.onThumbnailChanged(thumbnailBitmap!!)
            }
            listeners.add(listener)
        }
    }

    override fun removeThumbnailListener(listener: ThumbnailManager.ThumbnailListener) {
        Logger.d(TAG, "removeThumbnailListener() called with: listener $listener")
        listeners.remove(listener)
    }

    override fun setThumbnailView(view: ThumbnailManager.ThumbnailView) {

    }

    /**
     * While app lock is on and flushing has not been allowed, the capture is dropped entirely and
     * neither the uri nor its id is recorded.
     */
    override fun updateUri(uri: Uri, isGif: Boolean, width: Int, height: Int) {
        Logger.d(TAG, "updateUri() called with: uri = $uri")
        if (isAppLock && !canFlushThumbnail) {
            return
        }
        uriMessage.update(uri, if (isGif) "image/gif" else null, width, height)
        if (isSecureMode || isAppLock) {
            val id = uri.lastPathSegment!!.toInt()
            synchronized(mutex) {
                if (!secureIdList.contains(id)) {
                    secureIdList.add(id)
                    secureList.add(uri)
                }
            }
        }
    }

    private fun updateThumbnail() {
        if (willUpdateThumbnail) {
            return
        }
        willUpdateThumbnail = true

        ThreadManager.runOnSaveImageThread {
            // Fetch, store and notify all run inside this job, so the flag is cleared only after
            // listeners have been posted.
            val thumbnail = getLastThumbnailFromMediaStore(contentResolver)
            val uri = thumbnail?.uri
            latestUriMessage.update(uri, thumbnail?.mimeType, thumbnail?.picWidth ?: 0, thumbnail?.picHeight ?: 0)
            val bitmap = thumbnail?.bitmapThumb
            val id = (uri?.lastPathSegment ?: "-1").toInt()
            // Shows the newest item only if it decoded, is on the allow-list and isAllowThumbnail
            // holds; otherwise it clears uriMessage so viewUri has no stale target.
            if (thumbnail != null && uri != null && bitmap != null && isIdAvailable(id) && isAllowThumbnail) {
                uriMessage.update(thumbnail.uri, thumbnail.mimeType, thumbnail.picWidth, thumbnail.picHeight)
                thumbnailBitmap = bitmap
                notifyThumbnailChanged()
                Logger.d(TAG, "Update thumbnail with: uri = $uri")
            } else {
                uriMessage.clear()
                thumbnailBitmap = getDefaultThumbnail()
                notifyThumbnailChanged()
                Logger.d(TAG, "Update thumbnail with default thumbnail.")
            }

            willUpdateThumbnail = false
        }
    }

    private fun updatePreview() {
        if (willUpdatePreview) {
            return
        }
        willUpdatePreview = true
        ThreadManager.runOnSaveImageThread {
            // Prefers the item already shown as the thumbnail and uses the newest MediaStore item
            // only when there is none.
            val targetUri = uriMessage.uri
            val thumbnail = if (targetUri != null) {
                getThumbnailFromMediaStore(contentResolver, targetUri)
            } else {
                getLastThumbnailFromMediaStore(contentResolver)
            }

            val uri = thumbnail?.uri
            val bitmap = thumbnail?.bitmapThumb
            val id = (uri?.lastPathSegment ?: "-1").toInt()
            if (thumbnail != null && uri != null && bitmap != null && isIdAvailable(id)) {
                setPreviewBitmap(bitmap)
                Logger.d(TAG, "Update preview with: uri = $uri")
            } else {
                setPreviewBitmap(null)
            }

            willUpdatePreview = false
        }
    }

    /**
     * Applies a caller-supplied bitmap only while automatic updates are off; when they are on, the
     * content observer drives refreshes instead.
     */
    override fun updateThumbnail(thumbnail: Bitmap) {
        if (!isAutoUpdateThumbnailEnabled) {
            Logger.d(TAG, "updateThumbnail() called with: width = ${thumbnail.width}; height = ${thumbnail.height}")
            if (isAppLock && !canFlushThumbnail) {
                return
            }
            thumbnailBitmap = thumbnail
            notifyThumbnailChanged()
        }
    }

    protected fun setPreviewBitmap(bitmap: Bitmap?) {}

    /**
     * The bitmap is read when the posted block runs, not when it is posted, so the last write
     * before then wins; null falls back to the default icon.
     */
    protected fun notifyThumbnailChanged() {
        ThreadManager.runOnMainThread {
            val bitmap = thumbnailBitmap ?: getDefaultThumbnail()
            for (listener in listeners) {
                listener.onThumbnailChanged(bitmap)
            }
        }
    }

    override fun viewUri(context: Context) {
        AnalyticsHelper.increaseGalleryCount()
        attemptViewUri(context, uriMessage, secureList, isLock, currentBrightness)
    }

    /**
     * An existing current item is opened with the flag true; a vanished one triggers a refresh
     * instead of opening; with no current item, the newest is opened with the flag false, but
     * never in secure mode.
     */
    private fun attemptViewUri(context: Context, uriMessage: UriMessage, secureList: ArrayList<Uri>,
                               isLock: Boolean, currentBrightness: Int) {
        if (uriMessage.uri != null) {
            if (checkFileExit(context.contentResolver, uriMessage.uri!!)) {
                Logger.d(TAG, "viewUri success")
                viewUri(context, uriMessage, true, secureList, isLock, currentBrightness)
            } else {
                //更新缩略图与预览图
                Logger.d(TAG, "viewUri failed,flush pic")
                updateThumbnailAndPreview()
            }
        } else if (latestUriMessage.uri != null && !isSecureMode) {
            viewUri(context, latestUriMessage, false, secureList, isLock, currentBrightness)
        }
    }

    override fun isSecure(): Boolean {
        return isSecureMode
    }

    override fun pause() {
        Logger.d(TAG, "thumbnail manager pause")
        contentResolver.unregisterContentObserver(mediaContentObserver)
    }

    /**
     * Reads app-lock state before choosing whether to listen for leaving; outside both modes,
     * onLeave clears the allow-list and itself triggers a refresh, which the flag in
     * updateThumbnailAndPreview may absorb.
     */
    override fun resume() {
        Logger.d(TAG, "thumbnail manager resume")
        isAppLock = isAppLock(context)
        if (isAppLock || isSecureMode) {
            homeListener?.startListen()
        } else {
            onLeave()
        }
        // The true argument also reports changes to descendant uris of both collections; pause
        // must unregister the same observer.
        contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver)
        contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver)

        updateThumbnailAndPreview()
    }

    override fun release() {
        homeListener?.stopListen()
        listeners.clear()
        thumbnailBitmap = null
        uriMessage.clear()
    }

    override fun setAutoUpdateThumbnailEnabled(isAutoUpdateThumbnailEnabled: Boolean) {
        Logger.d(TAG, "setAutoUpdateThumbnailEnabled $isAutoUpdateThumbnailEnabled")
        this.isAutoUpdateThumbnailEnabled = isAutoUpdateThumbnailEnabled
    }

    /**
     * Returns the "no thumbnail" icon in normal mode and the cached lock icon in secure or
     * app-lock mode.
     */
    open fun getDefaultThumbnail(): Bitmap {
        if (!isSecureMode && !isAppLock) {
            return defaultThumb
        }
        if (defaultThumbnail == null) {
            defaultThumbnail = BitmapFactory.decodeResource(context.resources, R.drawable.ic_common_lock_thumb)
        }
        return defaultThumbnail!!
    }

    /**
     * Every id passes in normal mode; otherwise only recorded ids pass, so with secureIdList [42],
     * id 43 and the -1 used for a missing uri both fail.
     */
    open fun isIdAvailable(id: Int): Boolean {
        if (!isSecureMode && !isAppLock) {
            return true
        }
        synchronized(mutex) {
            if (!secureIdList.contains(id)) {
                Logger.d("SecureThumbnailManager", "isIdAvailable false id=$id secureIdList=$secureIdList")
                return false
            }
        }
        return true
    }

    /**
     * By precedence this reads (isAppLock && list not empty) || !isAppLock: without app lock it is
     * always true, and with app lock it needs at least one recorded capture.
     */
    private val isAllowThumbnail: Boolean
        get() = isAppLock && synchronized(mutex) { secureIdList.size != 0 } || !isAppLock

    override fun updateThumbnailAndPreview() {
        // In secure mode the permission check is skipped and the refresh proceeds.
        if (!isSecureMode && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.e(TAG, "updateThumbnailAndPreview called, but permission denial!!!")
            return
        }
        if (willUpdateThumbnailAndPreview) {
            return
        }
        willUpdateThumbnailAndPreview = true
        ThreadManager.runOnSaveImageThread {
            var thumbnail = getLastThumbnailFromMediaStore(contentResolver)
            var uri = thumbnail?.uri
            latestUriMessage.update(uri, thumbnail?.mimeType, thumbnail?.picWidth ?: 0, thumbnail?.picHeight ?: 0)
            var bitmap = thumbnail?.bitmapThumb
            var id = (uri?.lastPathSegment ?: "-1").toInt()

            val targetUri = uriMessage.uri
            // In a secure mode, if the newest item is not on the allow-list, the currently shown
            // uri is looked up instead. Example: captures 42 and another app saves 50; 50 fails
            // the check, so 42 is fetched and kept.
            if ((isSecureMode || isAppLock) && !isIdAvailable(id) && targetUri != null) {
                thumbnail = getThumbnailFromMediaStore(contentResolver, targetUri)
                uri = thumbnail?.uri
                bitmap = thumbnail?.bitmapThumb
                id = (uri?.lastPathSegment ?: "-1").toInt()
            }

            // Thumbnail and preview are always set together here, either both from the chosen item
            // or both reset to defaults.
            if (thumbnail != null && uri != null && bitmap != null && isIdAvailable(id) && isAllowThumbnail) {
                uriMessage.update(thumbnail.uri, thumbnail.mimeType, thumbnail.picWidth, thumbnail.picHeight)
                thumbnailBitmap = bitmap
                setPreviewBitmap(bitmap)
                notifyThumbnailChanged()
                Logger.d(TAG, "Update thumbnail and preview with: uri = $uri")
            } else {
                uriMessage.clear()
                thumbnailBitmap = getDefaultThumbnail()
                setPreviewBitmap(null)
                notifyThumbnailChanged()
                Logger.d(TAG, "Update thumbnail and preview with default thumbnail.")
            }

            willUpdateThumbnailAndPreview = false
        }
    }

    override fun setBrightness(currentBrightness: Int) {
        Logger.d(TAG, "setBrightness:$currentBrightness")
        this.currentBrightness = currentBrightness
    }

    override fun setIsLock(isLock: Boolean) {
        this.isLock = isLock
    }

    override fun setSecure(isSecureMode: Boolean) {
        this.isSecureMode = isSecureMode
    }

    override fun onLeave() {
        Logger.d(TAG, "onAppLeave")
        clearSecurePhoto()
    }

    /**
     * After this, a secure-mode refresh finds no allowed id and shows the lock icon;
     * canFlushThumbnail is reset, so app-lock captures are ignored until setFlushAvailable(true).
     */
    override fun clearSecurePhoto() {
        Logger.d(TAG, "clearSecurePhoto")
        synchronized(mutex) {
            secureIdList.clear()
            secureList.clear()
        }
        canFlushThumbnail = false
        updateThumbnailAndPreview()
    }

    override fun setFlushAvailable(canFlushThumbnail: Boolean) {
        this.canFlushThumbnail = canFlushThumbnail
    }

    /**
     * Constructed with ThreadManager.mainHandler, so onChange is delivered through that handler
     * and only schedules work on the save-image thread.
     */
    private inner class MediaContentObserver : ContentObserver(ThreadManager.mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            Logger.d(TAG, "MediaContentObserver onChange " +
                    "isAutoUpdateThumbnailEnabled:$isAutoUpdateThumbnailEnabled " +
                    "isAutoUpdatePreviewEnabled:$isAutoUpdatePreviewEnabled")

            // This check runs even in secure mode, unlike the one in updateThumbnailAndPreview.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.e(TAG, "MediaContentObserver onChange, but permission denial!!!")
                return
            }
            // Picks the combined refresh when both kinds of update are on, otherwise just the
            // enabled one; with both off, the change is ignored.
            if (isAutoUpdateThumbnailEnabled && isAutoUpdatePreviewEnabled) {
                Logger.d(TAG, "Auto update thumbnail and preview")
                updateThumbnailAndPreview()
            } else if (isAutoUpdateThumbnailEnabled) {
                Logger.d(TAG, "Auto update thumbnail")
                updateThumbnail()
            } else if (isAutoUpdatePreviewEnabled) {
                Logger.d(TAG, "Auto update preview")
                updatePreview()
            }
        }
    }

    /**
     * Mutable: update overwrites this instance in place, so every holder of the same object sees
     * the new values.
     */
    class UriMessage constructor(uri: Uri? = null, mimeType: String? = null, width: Int = 0, height: Int = 0) {
        var uri: Uri? = uri
            private set
        var mimeType: String? = mimeType
            private set
        var width = width
            private set
        var height = height
            private set

        fun update(newUri: Uri?, newMimeType: String?, width: Int, height: Int) {
            uri = newUri
            mimeType = newMimeType
            this.width = width
            this.height = height
        }

        /**
         * An empty message has a null uri, which attemptViewUri treats as "nothing to open".
         */
        fun clear() {
            uri = null
            mimeType = null
            width = 0
            height = 0
        }

        /**
         * Two messages are equal only if the uri, MIME type, width and height all match; hashCode
         * combines the same four fields so it agrees with equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UriMessage) return false
            if (uri != other.uri) return false
            if (mimeType != other.mimeType) return false
            if (width != other.width) return false
            if (height != other.height) return false
            return true
        }

        override fun hashCode(): Int {
            var result = uri?.hashCode() ?: 0
            result = 31 * result + (mimeType?.hashCode() ?: 0)
            result = 31 * result + width
            result = 31 * result + height
            return result
        }


        override fun toString(): String {
            return "UriMessage(uri=$uri, mimeType=$mimeType, width=$width, height=$height)"
        }
    }

    companion object {
        private const val TAG = "MediaThumbnailManager"
    }

}
