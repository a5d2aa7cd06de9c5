package com.elletia.camera.util

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import com.elletia.camera.media.MediaManager

/**
 * Tells the gallery and other observers of the media store that a photo row was saved or removed.
 */
object PhotoNotifyUtil {

    /**
     * With sendBroadcast the platform's new-picture broadcast announces the photo as well.
     */
    fun notifySavePhotos(context: Context, path: String, sendBroadcast: Boolean, mediaId: Long) {
        val uri = ContentUris.withAppendedId(MediaManager.getBaseUri(context, path, 0), mediaId)
        context.contentResolver.notifyChange(uri, null)
        if (sendBroadcast) {
            context.sendBroadcast(Intent(Camera.ACTION_NEW_PICTURE, uri))
        }
    }

    /**
     * The platform has no broadcast for a removed photo, so sendBroadcast has nothing to add here.
     */
    fun notifyDeletePhotos(context: Context, path: String, sendBroadcast: Boolean, mediaId: Long) {
        context.contentResolver.notifyChange(ContentUris.withAppendedId(MediaManager.getBaseUri(context, path, 0), mediaId), null)
    }
}
