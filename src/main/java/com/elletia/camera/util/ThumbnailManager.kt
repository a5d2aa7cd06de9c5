/*
 * Defines a thumbnail component's contract: callers feed it a Bitmap or a media Uri, register
 * ThumbnailListener objects that receive bitmaps through onThumbnailChanged, give it a
 * ThumbnailView for size and location, and drive it with pause, resume and release.
 */
package com.elletia.camera.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

interface ThumbnailManager : CameraBrightness.CameraBrightnessCallback {

    fun addThumbnailListener(listener: ThumbnailListener)

    fun removeThumbnailListener(listener: ThumbnailListener)

    fun updateThumbnail(bitmap: Bitmap)

    /**
     * Implementations inherit these defaults and can't redeclare them, so omitted arguments are
     * false and zeros.
     */
    fun updateUri(uri: Uri, needAnimation: Boolean = false, remoteCameraCount: Int = 0, remoteFrameCount: Int = 0)

    fun updateThumbnailAndPreview()

    fun setThumbnailView(view: ThumbnailView)

    fun setIsLock(isLock: Boolean)

    fun setSecure(secure: Boolean)

    fun isSecure(): Boolean

    fun clearSecurePhoto()

    fun setFlushAvailable(available: Boolean)

    fun setAutoUpdateThumbnailEnabled(enabled: Boolean)

    fun viewUri(context: Context)

    fun pause()

    fun resume()

    fun release()

    interface ThumbnailListener {

        fun onThumbnailChanged(bitmap: Bitmap)
    }

    interface ThumbnailView {

        fun getThumbnailViewWidth(): Int

        fun getThumbnailViewHeight(): Int

        fun getThumbnailViewLocation(): IntArray
    }
}
