/*
 * Holds an exclusive lock on a file so that callers can wait for one another. lock opens the
 * stream and channel and takes the lock, and release frees them, so the two calls must be paired
 * on the same instance.
 */
package com.elletia.camera.util

import com.elletia.camera.CameraApplication
import com.elletia.library.util.Logger

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * file locker
 */
class FileLocker {

    private var raf: FileOutputStream? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    companion object {
        /**
         * getLockPath
         */
        fun getLockPath(): String {
            // The lock file is lock.txt in the app's external files directory.
            return "${CameraApplication.context.getExternalFilesDir(null)?.absolutePath}${File.separator}lock.txt"
        }
    }

    /**
     * lock
     */
    fun lock(path: String = getLockPath()) {
        // Any exception is logged and swallowed, which can leave raf, channel or lock null;
        // release tolerates those nulls.
        try {
            val raf = File(path)
            if (!raf.exists()) {
                raf.parentFile.mkdirs()
                raf.createNewFile()
            }
            this@FileLocker.raf = FileOutputStream(path)
            Logger.d("FileLocker", "before lock")
            channel = this@FileLocker.raf?.channel
            // FileChannel.lock() blocks until no other holder has the file locked.
            lock = channel?.lock()
            Logger.d("FileLocker", "after lock $lock")
        } catch (e: Exception) {
            Logger.e("FileLocker", e.toString())
        }
    }

    /**
     * release
     */
    fun release() {
        // Closing raf in finally still closes the stream if releasing the lock or closing the
        // channel throws.
        try {
            lock?.release()
            channel?.close()
        } finally {
            raf?.close()
        }
    }
}
