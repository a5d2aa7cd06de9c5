/*
 * Bridges multi-shot save events from a multishot service in another process, reached through a
 * binder pool. bindRemote fetches the service binder and watches it for death, and later listener
 * and save-path calls go to that service. Every access to iMultiShotService is posted to the
 * remote multi-worker thread, so a call that runs while it is still null skips the service. Save
 * events come back through a binder stub and reach the current listener on the main thread.
 */
package com.elletia.client

import android.net.Uri
import android.os.IBinder
import android.os.RemoteException
import com.elletia.camera.multishot.IMultishotSaveListener
import com.elletia.camera.multishot.IMultishotService
import com.elletia.camera.remote.IBinderPool
import com.elletia.camera.util.ThreadManager
import com.elletia.library.util.Logger

class CameraHidlConnectRemote : HidlConnectProxy {

    private var iMultiShotService: IMultishotService? = null
    /**
     * 接收MultiShotService的多帧图片保存回调
     */
    internal var multiShotImageSaveListener: IMultiRemoteInterface.OnMultiShotImageSaveListener? = null


    override fun setOnMultiShotSaveListener(listener: IMultiRemoteInterface.OnMultiShotImageSaveListener?) {
        Logger.d("CameraHidlConnectRemote", "setOnMultiShotSaveListener listener:$listener")
        // The field is updated even when the service is not bound yet; in that case the null check
        // skips the service call.
        ThreadManager.runOnRemoteMultiWorkerThread {
            Logger.d("CameraHidlConnectRemote", "setOnMultiShotSaveListener iMultiShotService:$iMultiShotService")
            multiShotImageSaveListener = listener
            try {
                if (multiShotImageSaveListener == null) {
                    iMultiShotService?.setOnMultiShotImageSaveListener(null)
                } else {
                    iMultiShotService?.setOnMultiShotImageSaveListener(callback)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }


    override fun setMultiShotSavePath(path: String) {
        Logger.d("CameraHidlConnectRemote", "setMultiShotSavePath:$path")
        ThreadManager.runOnRemoteMultiWorkerThread {
            try {
                // An empty path is ignored and never sent to the service.
                if (path.isNotEmpty()) {
                    iMultiShotService?.setMultiShotSavePath(path)
                }
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    override fun bindRemote(iBinderPool: IBinderPool.Stub) {
        ThreadManager.runOnRemoteMultiWorkerThread {
            Logger.d("CameraHidlConnectRemote", "bindRemote start")
            try {
                // When the pool is a CameraRemoteClient, getBinder can block this worker for up to
                // two seconds waiting for the connection, and a null binder leaves
                // iMultiShotService null.
                iMultiShotService = IMultishotService.Stub.asInterface(iBinderPool.getBinder(1001))
                iMultiShotService?.asBinder()?.linkToDeath(deathRecipient, 0)
            } catch (e: RemoteException) {
                e.printStackTrace()
                // linkToDeath throws if the service already died, so the reference is dropped
                // rather than kept pointing at a dead binder.
                iMultiShotService = null
            }
            Logger.d("CameraHidlConnectRemote", "bindRemote end iMultiShotService:$iMultiShotService")
        }
    }

    override fun unbindRemote() {
        ThreadManager.runOnRemoteMultiWorkerThread {
            Logger.d("CameraHidlConnectRemote", "unbindRemote start")
            iMultiShotService?.asBinder()?.unlinkToDeath(deathRecipient, 0)
            iMultiShotService = null
            Logger.d("CameraHidlConnectRemote", "unbindRemote end")
        }
    }

    private val callback: IMultishotSaveListener = object : IMultishotSaveListener.Stub() {
        override fun onMultiShotImageSaved(
            uri: Uri,
            path: String
        ) {
            // Incoming calls arrive on a binder thread, so delivery moves to the main thread and
            // reads the listener at that moment.
            ThreadManager.runOnMainThread {
                multiShotImageSaveListener?.onMultiShotImageSaved(uri, path)
            }
        }
    }

    private val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger.d("CameraHidlConnectRemote", "onBinderDied:")
            // Keeps this recipient so the worker task unlinks the same object that bindRemote
            // linked.
            val recipient = this
            ThreadManager.runOnRemoteMultiWorkerThread {
                // 解除死亡监听
                iMultiShotService?.asBinder()?.unlinkToDeath(recipient, 0)
                iMultiShotService = null
            }
        }
    }
}
