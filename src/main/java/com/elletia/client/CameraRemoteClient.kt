/*
 * Binds to the camera remote service by explicit component and acts as a local IBinderPool whose
 * getBinder forwards to the service's pool once connected. A caller that asks before the
 * connection is up waits on a condition variable that onServiceConnected opens. If the service
 * process dies, the recipient clears the pool, closes the condition and binds again while the
 * client is still bound.
 */
package com.elletia.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.ConditionVariable
import android.os.IBinder
import com.elletia.camera.remote.IBinderPool
import com.elletia.library.util.Logger

class CameraRemoteClient(context: Context): IBinderPool.Stub() {
    private val TAG = "CameraRemoteClient"
    private var context: Context = context.applicationContext
    private val PACKAGE_NAME = "com.ralvilia.cam"
    private val CLASS_NAME = "com.elletia.service.CameraRemoteService"
    private var iBinderPool: IBinderPool? = null
    private var isBound = false
    /**
     * This is opened on connect and closed when the service dies, so getBinder waits for the
     * reconnect.
     */
    private val waitAidlBinder = ConditionVariable()
    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.d(TAG, "CameraRemoteClient onServiceDisconnected")
            iBinderPool = null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Logger.d(TAG, "CameraRemoteClient onServiceConnected")
            iBinderPool = IBinderPool.Stub.asInterface(binder)
            try {
                // A failure to link is only logged; the pool stays set and the condition still
                // opens.
                iBinderPool?.asBinder()?.linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            waitAidlBinder.open()
        }
    }

    /* 监听远程服务挂了后的情况 */
    private val deathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger.d(TAG, "binderDied")
            // 解除死亡监听并重新绑定服务
            iBinderPool?.asBinder()?.unlinkToDeath(this, 0)
            waitAidlBinder.close()
            iBinderPool = null
            // The service is rebound after its process dies, unless the client has unbound it.
            if (isBound) bindRemoteService()
        }
    }

    fun bindRemoteService() {
        Logger.d(TAG, "bindRemoteService:")
        val intent = Intent()
        val componentName = ComponentName(PACKAGE_NAME, CLASS_NAME)
        intent.component = componentName
        // BIND_AUTO_CREATE makes the system create the service if needed. isBound is set after the
        // request, and it also decides whether binderDied rebinds.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        isBound = true
    }

    fun unbindRemoteService(){
        Logger.d(TAG, "unbindRemoteService:")
        // Guarded so that a second call, or a call before binding, does nothing. Clearing isBound
        // stops binderDied from rebinding.
        if (isBound){
            context.unbindService(connection)
            isBound = false
        }
    }


    override fun getBinder(BinderType: Int): IBinder? {
        if (iBinderPool == null){
            // Waits at most 2000 ms, and only when no pool is set. If onServiceConnected has not
            // run by then, the call returns null.
            waitAidlBinder.block(2 * 1000.toLong())
        }
        return iBinderPool?.getBinder(BinderType)
    }
}
