/*
 * Holds a binding to a gallery service, found by action and package, that the manager opens in
 * onResume and closes in onPause. The connection callbacks only log, and no service interface is
 * used. isGalleryServiceBound keeps repeated binds and unbinds from stacking.
 */
package com.elletia.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.elletia.library.util.Logger

class PhotoRemoteClient {
    private var isGalleryServiceBound = false
    private val connection = object : ServiceConnection {
        // Called when the connection with the service is established
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Logger.d("PhotoRemoteClient", "PhotoRemoteClient onServiceConnected")
        }

        // Called when the connection with the service disconnects unexpectedly
        override fun onServiceDisconnected(className: ComponentName?) {
            Logger.d("PhotoRemoteClient", "PhotoRemoteClient onServiceDisconnected")
        }
    }

    fun bindRemote(context: Context) {
        try {
            if (!isGalleryServiceBound) {
                val intent = Intent("com.miui.gallery.action.BIND_SERVICE")
                intent.setPackage("com.miui.gallery")
                // BIND_NOT_FOREGROUND keeps the bound service from being raised to foreground
                // scheduling priority because of this client.
                context.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE or Context.BIND_NOT_FOREGROUND
                )
                isGalleryServiceBound = true
            }
        } catch (e: Exception) {
            // If bindService throws, the flag stays false, so the next bindRemote tries again.
            e.printStackTrace()
            Logger.e("PhotoRemoteClient", "bind Gallery Error:" + e)
        }
    }

    fun unBindRemote(context: Context) {
        if (isGalleryServiceBound) {
            context.unbindService(connection)
            isGalleryServiceBound = false
        }
    }
}
