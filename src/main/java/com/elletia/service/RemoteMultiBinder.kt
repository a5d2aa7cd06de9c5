/*
 * Exposes multishot save events over binder. A client registers a listener, and this binder then
 * registers its own callback with MultiShotHidlObserver, which forwards each saved image's uri and
 * path to that listener. Passing null clears the observer's listener instead.
 */
package com.elletia.service

import android.net.Uri
import android.os.RemoteException
import com.elletia.camera.multishot.IMultishotSaveListener
import com.elletia.camera.multishot.IMultishotService
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.library.util.Logger

class RemoteMultiBinder : IMultishotService.Stub() {
    private var remoteListener: IMultishotSaveListener? = null
    private var callback: MultiShotHidlObserver.OnMultiShotImageSaveListener = object : MultiShotHidlObserver.OnMultiShotImageSaveListener {
        override fun onMultiShotImageSaved(uri: Uri, path: String) {
            Logger.d(TAG, "MultiShotFileObserver onMultiShotImageSaved")
            // A failed cross-process call is printed and dropped, so it never propagates into the
            // observer.
            try {
                // remoteListener is read at save time, so the most recently registered listener is
                // the one called.
                if (remoteListener != null) {
                    remoteListener!!.onMultiShotImageSaved(uri, path)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    override fun setOnMultiShotImageSaveListener(remoteListener: IMultishotSaveListener?) {
        this.remoteListener = remoteListener
        Logger.d(TAG, "setOnMultiShotImageSaveListener:$remoteListener")
        if (remoteListener == null) {
            MultiShotHidlObserver.setOnMultiShotImageSaveListener(null)
        } else {
            MultiShotHidlObserver.setOnMultiShotImageSaveListener(callback)
        }
    }

    override fun setMultiShotSavePath(path: String) {
        Logger.d(TAG, "setMultiShotSavePath:$path")
        MultiShotHidlObserver.setSavePath(path)
    }

    companion object {
        private const val TAG = "RemoteMultiBinder"
    }
}
