/*
 * Forwards the end of a media scan to one registered callback; broadcasts that arrive before
 * registerReceiver sets it are only logged.
 */
package com.elletia.camera.broadcast

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.elletia.library.util.Logger

class FlushThumbnailReceiver : BroadcastReceiver() {

    private var externalStateCallback: ExternalStateCallback? = null

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(
            "FlushThumbnailReceiver",
            "onReceive:" + intent.action
        )
        if (intent.action == Intent.ACTION_MEDIA_SCANNER_FINISHED) {
            externalStateCallback?.onStateChanged()
        }
    }

    interface ExternalStateCallback {
        fun onStateChanged()
    }

    fun registerReceiver(
        context: Context,
        callback: ExternalStateCallback
    ): FlushThumbnailReceiver {
        externalStateCallback = callback
        val intentFilter = IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED)
        // Media scanner broadcasts carry a file: data URI, and a filter with no data scheme
        // matches only intents without data, so this scheme is needed for delivery.
        intentFilter.addDataScheme(ContentResolver.SCHEME_FILE)
        context.registerReceiver(this, intentFilter)
        return this
    }
}
