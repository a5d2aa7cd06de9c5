/*
 * Keeps up to two RGBA byte buffers for reuse, handing back a pooled one only when it is large
 * enough.
 */
package com.elletia.feature.render

import androidx.core.util.Pools.SimplePool
import java.nio.ByteBuffer

class BufferPool {
    private val pools = SimplePool<ByteBuffer>(2)

    companion object {
        private val TAG = "BufferPool"
    }
    private fun getBuffer(width: Int, height: Int): ByteBuffer {
        return ByteBuffer.allocate(width * height * 4)
    }

    fun acquire(width: Int, height: Int) :ByteBuffer {
        val byteBuffer = pools.acquire()
        val expectSize = width * height * 4
        // At 1280x720 expectSize is 3,686,400 bytes; a smaller pooled buffer is dropped, a larger
        // one returned unchanged.
        if(byteBuffer == null || byteBuffer.array().size < expectSize) {
            return getBuffer(width, height)
        } else {
            return byteBuffer
        }
    }

    fun recycle(byteBuffer: ByteBuffer) {
        byteBuffer.rewind()
        pools.release(byteBuffer)
    }
}
