/*
 * Shared base for encoders that wrap one MediaCodec. It holds the codec, an atomic state taking
 * the STATE_ constants, and the callback that subclasses use to report preparation, output format,
 * encoded data, completion and errors.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseMediaEncoder {

    companion object {
        const val STATE_IDLE = 0                    // 空闲
        const val STATE_PREPARED = 1                // 已经准备好了
        const val STATE_STARTED = 2                 // 编码器已启动
        const val STATE_RECORDING = 3               // 录制中，接受输入
        const val STATE_STOPPING = 4                // 停止录制，编码器正在编码剩余数据
        const val STATE_STOPPED = 5                 // 录制完成，这个时候可以release
        const val STATE_RELEASE = 6                 // 已释放资源，可重新prepare
        /**
         * Timeout in microseconds for dequeueOutputBuffer, 5 ms.
         */
        const val OUTPUT_TIMEOUT_US = 5000L
        const val INPUT_TIME_PUT_US = 1000L         // 1ms
    }

    protected var mediaCodec: MediaCodec? = null
    /**
     * Starts at STATE_RELEASE rather than STATE_IDLE, which is the state a subclass's prepare
     * checks before creating a codec; the AtomicInteger keeps each get and set visible across
     * threads.
     */
    protected var state = AtomicInteger(STATE_RELEASE)

    var encoderInfoCallback: EncoderInfoCallback? = null

    abstract fun prepare(format: MediaFormat)
    abstract fun getInputSurface(): Surface?
    abstract fun start()
    abstract fun drain()
    /**
     * flags defaults to 0, a plain input buffer with no MediaCodec buffer flags.
     */
    abstract fun push(data: ByteArray, size: Int, presentationTimeUs: Long, flags: Int  = 0)
    abstract fun stopSync()

    interface EncoderInfoCallback {
        fun onPrepared(surface: Surface?)
        fun onOutputFormatChanged(format: MediaFormat)
        fun onDataAvailable(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
        fun onFinish()
        fun onError(errorCode: Int)
    }

}
