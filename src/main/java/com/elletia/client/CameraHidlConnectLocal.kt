/*
 * Connects multi-shot save events when the capture service runs in this same process, so no binder
 * work is needed and bindRemote and unbindRemote do nothing. The caller's listener is kept in a
 * field. MultiShotHidlObserver is given the fixed callback object, which logs each saved image's
 * uri and path and forwards them to whatever listener is current.
 */
package com.elletia.client

import android.net.Uri
import com.elletia.camera.remote.IBinderPool
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.library.util.Logger

class CameraHidlConnectLocal : HidlConnectProxy {
    private var listener: IMultiRemoteInterface.OnMultiShotImageSaveListener? = null
    /**
     * One callback instance serves for the object's lifetime. Swapping listeners only changes the
     * field it reads, and a null listener at delivery time drops the event.
     */
    private val callback: MultiShotHidlObserver.OnMultiShotImageSaveListener =
        object : MultiShotHidlObserver.OnMultiShotImageSaveListener {
            override fun onMultiShotImageSaved(
                uri: Uri,
                path: String
            ) {
                Logger.d("CameraHidlConnectLocal", "MultiShotFileObserver onMultiShotImageSaved")
                listener?.onMultiShotImageSaved(uri, path)
            }
        }

    override fun setOnMultiShotSaveListener(listener: IMultiRemoteInterface.OnMultiShotImageSaveListener?) {
        Logger.d("CameraHidlConnectLocal", "setOnMultiShotImageSaveListener:" + listener + "  Thread:" + Thread.currentThread())
        this.listener = listener

        if (listener == null) {
            MultiShotHidlObserver.setOnMultiShotImageSaveListener(null)
        } else {
            MultiShotHidlObserver.setOnMultiShotImageSaveListener(callback)
        }

    }

    override fun setMultiShotSavePath(path: String) {
        Logger.d("CameraHidlConnectLocal", "setMultiShotSavePath:" + path + "  Thread:" + Thread.currentThread())
        MultiShotHidlObserver.setSavePath(path)
    }

    override fun bindRemote(iBinderPool: IBinderPool.Stub) {}

    override fun unbindRemote() {}
}
