/*
 * Hands out and takes back objects of type T through a synchronized pool of fixed capacity,
 * counting free slots and acquires since the last clean. acquire waits briefly for a release only
 * after more than maxPoolSize acquires, and cleanPool resets both counters.
 */
package com.elletia.camera.util

import android.util.Pools

import com.elletia.library.util.Logger

class ImagePool<T>(private val maxPoolSize: Int) {

    private val imagePools = Pools.SynchronizedPool<T>(maxPoolSize)

    @Volatile
    private var poolSize = maxPoolSize
    private var acquireTimes = 0

    @Throws(InterruptedException::class)
    fun acquire(): T? {
        var image = imagePools.acquire()
        Logger.d("ImagePool", "prepare to acquire from image pools size($poolSize) acquireTimes($acquireTimes)")
        var times = 0
        // Waits only once acquireTimes exceeds maxPoolSize, retrying at most 8 times with 8 ms
        // sleeps (about 64 ms) before returning null. With maxPoolSize 3 after cleanPool(true),
        // the first four calls never wait and the fifth may.
        while (image == null && acquireTimes > maxPoolSize && times < 8) { //blocked
            times++
            Thread.sleep(8)
            image = imagePools.acquire()
        }
        if (image != null) {
            poolSize--
        }
        // Counted even when null is returned.
        acquireTimes++
        Logger.d("ImagePool", "acquire from image pools success size($poolSize) acquireTimes($acquireTimes)")
        return image
    }

    /**
     * One try with no waiting and no change to poolSize or acquireTimes.
     */
    fun acquireOneTime(): T? {
        return imagePools.acquire()
    }

    fun release(t: T): Boolean {
        poolSize++
        Logger.d("ImagePool", "release to image pools size($poolSize)")
        return imagePools.release(t)
    }

    fun cleanPool(clean: Boolean) {
        poolSize = maxPoolSize
        // Without clean, the count starts at maxPoolSize, so from the second acquire on an empty
        // pool triggers the wait; with clean the pool is drained and the count restarts at 0.
        acquireTimes = maxPoolSize
        if (clean) {
            var image: T? = null
            acquireTimes = 0
            do {
                image = imagePools.acquire()
            } while (image != null)
        }
        Logger.d("ImagePool", "cleanPool image pools size($poolSize) times($acquireTimes) clean($clean)")
    }
}
