/*
 * Wraps a native open-eye instance held as a handle. init creates the instance for a frame size
 * and format, frames are fed in through takeOneImageFromRawData, and getResult returns the native
 * output as bytes. All calls between init and release pass the same handle, and isPrepared only
 * reports whether init has run.
 */
package com.elletia.camera.mode.photo.eye.processor

import com.ralvilia.mtOpenEye
import com.elletia.library.util.Logger
import java.nio.ByteBuffer

class OpenEyeProcessor {
    private val TAG = "OpenEyeProcessor"
    /**
     * Stays zero until init stores the native handle, and release does not reset it.
     */
    private var nativeInstance: Long
    private var isInitialized = false

    init {
        nativeInstance = 0
    }

    fun init(width: Int, height: Int, format: Int) {
        val startTime = System.currentTimeMillis()
        nativeInstance = mtOpenEye.Init(width, height, format)
        val endTime = System.currentTimeMillis()
        val timeUsed = endTime - startTime
        // The flag is set once the native call returns, without checking the returned handle.
        isInitialized = true
        Logger.d(TAG, "init time = $timeUsed ms")
    }

    fun isPrepared(): Boolean {
        return isInitialized
    }

    fun getShotInfo(): IntArray {
        return mtOpenEye.GetShotInfo(nativeInstance)
    }

    fun takeOneImageFromRawData(
        yBuffer: ByteBuffer,
        uvBuffer: ByteBuffer,
        data: ByteArray?,
        width: Int,
        height: Int,
        strides: Int
    ) {
        mtOpenEye.TakeOneImageFromRawData(nativeInstance, yBuffer, uvBuffer, data, width, height, strides)
    }

    fun getResult(): ByteArray{
        return mtOpenEye.ReplaceAll(nativeInstance)
    }

    fun release() {
        Logger.d(TAG, "release superHdr")
        mtOpenEye.Release(nativeInstance)
        isInitialized = false
    }

}
