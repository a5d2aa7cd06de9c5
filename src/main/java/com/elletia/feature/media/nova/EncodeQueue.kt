/*
 * Holds encoded frames so they can be written later, copying each into its own direct ByteBuffer
 * and BufferInfo. cacheFrame appends a copy to userQueue and reuses a holder from idleQueue when
 * one is free. writeSampleData empties userQueue in order through the given block and returns each
 * holder to idleQueue, so buffers are recycled rather than reallocated.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec

import com.elletia.library.util.Logger

import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

class EncodeQueue(val name: String) {
    companion object {
        private const val TAG = "EncodeQueue"
    }

    /**
     * Counts holders created, not the undersized buffers that were replaced.
     */
    private var bufferSize = 0

    private val userQueue: BlockingQueue<Data> =
        LinkedBlockingDeque()
    private val idleQueue: BlockingQueue<Data> =
        LinkedBlockingDeque()

    fun writeSampleData(block: (ByteBuffer, MediaCodec.BufferInfo) -> Unit) {
        if (userQueue.isEmpty()) {
            return
        }

        while (userQueue.isNotEmpty()) {
            val data = userQueue.take()

            val start = System.currentTimeMillis()
            // block runs on the calling thread, and calls longer than 50 ms are logged.
            block.invoke(data.buffer, data.info)
            val end = System.currentTimeMillis()
            val interval = end - start
            if (interval > 50) {
                Logger.d(TAG, "$name write sample data block for $interval millisecond")
            }
            idleQueue.put(data)
        }
    }

    /**
     * @param frame 需要缓存的帧
     * @param bufferInfo 帧对应的消息信息
     */
    fun cacheFrame(frame: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        val data: Data
        var buffer: ByteBuffer
        var info: MediaCodec.BufferInfo
        if (idleQueue.isEmpty()) {
            // Capacity is twice the frame size: a 1000-byte frame gets 2000 bytes, and later
            // frames up to that size can reuse it.
            buffer = ByteBuffer.allocateDirect(bufferInfo.size * 2)
            info = MediaCodec.BufferInfo()
            bufferSize++
            Logger.d(TAG, "$name buffer size:$bufferSize")
        } else {
            data = idleQueue.poll()
            buffer = data.buffer
            info = data.info
        }
        // A pooled buffer smaller than this frame is replaced; for example, a 2500-byte frame with
        // a 2000-byte buffer gets 5000 bytes.
        if (buffer.capacity() < bufferInfo.size) {
            buffer = ByteBuffer.allocateDirect(bufferInfo.size * 2)
        }
        buffer.rewind()
        // Copies frame's remaining bytes, which advances frame's position.
        buffer.put(frame)
        info.set(
            bufferInfo.offset,
            bufferInfo.size,
            bufferInfo.presentationTimeUs,
            bufferInfo.flags
        )
        userQueue.put(Data(buffer, info))
    }

    private class Data(var buffer: ByteBuffer, var info: MediaCodec.BufferInfo)
}
