/*
 * Chooses and drives the connection objects for the camera's remote features from lifecycle calls.
 * On first use it reads the service's declared process name: any name other than the fixed package
 * name selects the binder-based proxy, otherwise the in-process one. onCreate binds the camera
 * service client before handing it to the proxy as its binder pool. onResume and onPause bind and
 * unbind the gallery client, and onDestroy unbinds the proxy, then the client.
 */
package com.elletia.client

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import com.elletia.camera.CameraApplication

@SuppressLint("StaticFieldLeak")
object CameraRemoteManager {
    private var cameraHidlConnect: HidlConnectProxy? = null // hidl跨进程通信代理
    private var cameraRemoteClient: CameraRemoteClient? = null // CameraRemoteService的客户端
    private var photoRemoteClient: PhotoRemoteClient = PhotoRemoteClient() // 绑定相册服务

    private var isServiceRemote = false

    init {
        isServiceRemote = CameraApplication.getApplication().packageManager.getServiceInfo(
            ComponentName("com.ralvilia.cam", "com.elletia.service.CameraRemoteService"), 0
        ).processName != "com.ralvilia.cam"
        // 如果是跨进程通信 就需要创建hidl跨进程通信代理CameraHidlConnectRemote()
        // 否则创建本地代理CameraHidlConnectLocal()
        cameraHidlConnect = if (isServiceRemote) {
            CameraHidlConnectRemote()
        } else {
            CameraHidlConnectLocal()
        }
    }

    fun onCreate(context: Context) {
        cameraRemoteClient = CameraRemoteClient(context)
        cameraRemoteClient?.bindRemoteService()
        // 绑定Hidl代理
        cameraHidlConnect?.bindRemote(cameraRemoteClient!!)
    }

    fun onResume(context: Context) {
        photoRemoteClient.bindRemote(context)
    }

    fun onPause(context: Context) {
        photoRemoteClient.unBindRemote(context)
    }

    fun onDestroy() {
        cameraHidlConnect?.unbindRemote()
        cameraRemoteClient?.unbindRemoteService()
        // Dropping the client means a later onCreate builds and binds a fresh one.
        cameraRemoteClient = null
    }

    fun setOnMultiShotSaveListener(listener: IMultiRemoteInterface.OnMultiShotImageSaveListener?) {
        cameraHidlConnect?.setOnMultiShotSaveListener(listener)
    }

    fun setMultiShotSavePath(path: String) {
        cameraHidlConnect?.setMultiShotSavePath(path)
    }


}
