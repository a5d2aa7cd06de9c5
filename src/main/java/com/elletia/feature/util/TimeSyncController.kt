/*
 * Pairs values with timestamps across threads. A producer stores each value with
 * setDataWithTimestamp, and a consumer asking for the same timestamp with getDataWithTimestamp
 * waits briefly on a shared lock until it appears. Both methods guard the map and lastData with
 * dataLock, and each store notifies one waiter. If the requested value never arrives, the most
 * recently stored value is handed out once instead.
 */
package com.elletia.feature.util

import com.elletia.library.util.Logger

/**
 * 时间同步管理类，按时间戳缓存数据并同步获取
 * [T] 数据类型
 */
class TimeSyncController<T> {
    companion object {
        private const val TAG = "TimeSyncController"

        private const val MAX_CACHE_SIZE = 30
    }

    private val dataMap = HashMap<Long, T?>(MAX_CACHE_SIZE)
    private val dataLock = java.lang.Object()
    private var lastData: T? = null

    fun setDataWithTimestamp(timeStamp: Long, data: T?) {
        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, "setDataWithTimestamp with timeStamp($timeStamp)")
        }
        synchronized(dataLock) {
            // Limits growth when values are stored but never fetched: once more than 30 entries
            // are held, the whole map is dropped, not just the old keys.
            if (dataMap.size > MAX_CACHE_SIZE) {
                dataMap.clear()
                Logger.w(TAG, "DetectDataMap size > $MAX_CACHE_SIZE, needed clear")
            }

            dataMap[timeStamp] = data
            lastData = data
            dataLock.notify()
        }
    }

    fun getDataWithTimestamp(timeStamp: Long): T? {
        if (DebugInfo.IS_DEBUG_LOGGABLE) {
            Logger.d(TAG, "getDataWithTimestamp with timeStamp($timeStamp)")
        }
        synchronized(dataLock) {
            // 等检测线程回调
            var timer = 0
            // At most two 25 ms waits, about 50 ms, before giving up. An interrupt is printed and
            // the thread's interrupt flag is set again for the caller.
            while (!dataMap.containsKey(timeStamp)) {
                if (timer < 2) {
                    timer++
                } else {
                    break
                }
                try {
                    dataLock.wait(25)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    Thread.currentThread().interrupt()
                }
            }

            val data: T?
            if (dataMap.containsKey(timeStamp)) {
                data = dataMap.remove(timeStamp)
                val iter: MutableIterator<Long> = dataMap.keys.iterator()
                while (iter.hasNext()) {
                    val key: Long = iter.next()
                    // 删掉小于该数据的所有缓存，确保缓存不增长
                    if (timeStamp > key) {
                        iter.remove()
                        dataMap.remove(key)
                    }
                }
            } else {
                // lastData is cleared after use, so a second timeout before the next store returns
                // null.
                data = lastData
                lastData = null
                Logger.w(TAG, "get data($timeStamp) time out!!! Now return lastData($data)")
            }
            return data
        }
    }

    /**
     * Only lastData is cleared; timestamps already cached stay in the map.
     */
    fun resetData() {
        synchronized(dataLock) {
            lastData = null
        }
    }
}
