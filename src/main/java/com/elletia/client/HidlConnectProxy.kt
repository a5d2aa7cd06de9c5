package com.elletia.client

import com.elletia.camera.remote.IBinderPool

/**
 * 定义Hidl跨进程通信接口
 */
interface HidlConnectProxy {
    /**
     * 绑定hidl服务
     * @param iBinderPool
     */
    fun bindRemote(iBinderPool: IBinderPool.Stub)

    /**
     * 解绑hidl服务
     */
    fun unbindRemote()

    /**
     * 设置保存多帧图片的回调
     * @param listener
     */
    fun setOnMultiShotSaveListener(listener: IMultiRemoteInterface.OnMultiShotImageSaveListener?)

    /**
     * 设置保存多帧图片路径
     * @param path
     */
    fun setMultiShotSavePath(path: String)
}
