/*
 * Drives an Android MediaCodec video encoder whose frames arrive through an input Surface instead
 * of byte arrays, and hands encoded buffers to encoderInfoCallback. The shared state field sets
 * the required call order: prepare() from STATE_RELEASE, start(), repeated drain() while
 * recording, stopSync(), then drain() again until end of stream. On end of stream, drain() reports
 * onFinish and releases the codec and surface, which returns the encoder to STATE_RELEASE so it
 * can be prepared again.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

import com.elletia.library.util.Logger

class VideoMediaEncoder : BaseMediaEncoder() {
    /**
     * Null until prepare() creates it from the codec; released together with the codec once the
     * stream ends.
     */
    private var surface: Surface? = null

    override fun prepare(format: MediaFormat) {
        // Only an encoder with no codec and in STATE_RELEASE may prepare. release() also ends in
        // STATE_RELEASE, so the encoder can be prepared again after it has drained to end of stream.
        if (mediaCodec == null && state.get() == STATE_RELEASE) {
            // The format must carry a MIME string; if it is absent, the cast throws before any
            // codec is created.
            mediaCodec =
                MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME) as String)
            mediaCodec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            state.set(STATE_PREPARED)
            // Android requires createInputSurface() after configure() and before start(), so this
            // call must stay between them.
            surface = mediaCodec?.createInputSurface()
            // The callback gets the surface here so the frame producer can start drawing into it
            // before start().
            encoderInfoCallback?.onPrepared(surface)
            Logger.d(TAG, "VideoMediaEncoder prepare")
        } else {
            Logger.e(TAG, "VideoMediaEncoder prepare() Error")
        }
    }

    override fun start() {
        if (state.get() != STATE_PREPARED) {
            Logger.e(TAG, "VideoMediaEncoder start() Error")
            return
        }
        // Only legal from STATE_PREPARED, so a second start() or a start() before prepare() is
        // logged and ignored.
        mediaCodec?.start()
        state.set(STATE_RECORDING)
        Logger.d(TAG, "VideoMediaEncoder start()")
    }

    override fun push(data: ByteArray, offset: Int, timestamp: Long, flags: Int) {
        //video 方式编码器不用实现
    }

    override fun drain() {
        //必须是运行或输入结束状态才可以调用drain
        if (state.get() == STATE_RECORDING || state.get() == STATE_STOPPING) {
            while (true) {
                // A fresh BufferInfo for each dequeue, so no flags or size carry over from the
                // previous buffer.
                val mBufferInfo = MediaCodec.BufferInfo()
                val status = mediaCodec?.dequeueOutputBuffer(mBufferInfo, OUTPUT_TIMEOUT_US) ?: throw NullPointerException()
                Logger.d(
                    TAG,
                    "dequeueOutputBuffer status:${status} mBufferInfo => flag:${mBufferInfo.flags} size:${mBufferInfo.size} offset:${mBufferInfo.offset}"
                )
                when {
                    status == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // no output available yet
                        Logger.d(TAG, "drain info try again later")
                        // After stopSync() the loop keeps polling until the end-of-stream buffer
                        // appears; while recording it returns so the caller can come back later.
                        if (state.get() == STATE_STOPPING) {
                            continue
                        } else {
                            break
                        }
                    }
                    status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        Logger.d(TAG, "drain info output format changed")
                        encoderInfoCallback?.onOutputFormatChanged(mediaCodec?.getOutputFormat() ?: throw NullPointerException())
                        // Leaves the loop after reporting the new format, so any pending output is
                        // picked up by the next drain() call.
                        break
                    }
                    status < 0 -> {
                        Logger.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: $status")
                        // let's ignore it
                    }
                    else -> {
                        try {
                            val encodedData = mediaCodec?.getOutputBuffer(status)
                            if (encodedData == null) {
                                throw RuntimeException("encoderOutputBuffer ${encodedData} was null")
                            }
                            // Codec-config buffers hold codec-specific data that is already part
                            // of the format passed to onOutputFormatChanged. Zeroing the size
                            // skips delivery, but the buffer is still released below.
                            if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                // Ignore the codec config data.
                                Logger.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG")
                                mBufferInfo.size = 0
                            }
                            if (mBufferInfo.size != 0) {
                                // adjust the ByteBuffer values to match BufferInfo
                                encodedData.position(mBufferInfo.offset)
                                // Example: offset 0 and size 1200 give position 0 and limit 1200,
                                // so the consumer reads exactly the encoded bytes.
                                encodedData.limit(mBufferInfo.offset + mBufferInfo.size)
                                try {
                                    encoderInfoCallback?.onDataAvailable(encodedData, mBufferInfo)
                                } catch (e: Exception) {
                                    Logger.e(TAG, "drain onDataAvailable Exception")
                                    e.printStackTrace()
                                }
                            }
                            // Every dequeued buffer goes back to the codec, whether or not it was
                            // delivered; false means nothing is rendered.
                            mediaCodec?.releaseOutputBuffer(status, false)
                            if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                Logger.d(TAG, "drain buffer flag end of stream")
                                // reached EOS
                                if (state.get() != STATE_STOPPING) {
                                    Logger.e(TAG, "reached end of stream unexpectedly")
                                }
                                // STATE_STOPPED is the only state release() acts on. release()
                                // then moves to STATE_RELEASE.
                                state.set(STATE_STOPPED)
                                // onFinish runs before release(), while the codec still exists.
                                encoderInfoCallback?.onFinish()
                                release()
                                break
                            }
                        } catch (e: Exception) {
                            Logger.e(TAG, "drain Exception")
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
            Logger.e(TAG, "VideoMediaEncoder drain() Error state:${state.get()}")
        }
    }

    override fun stopSync() {
        Logger.d(TAG, "stopSync() called")
        if (state.get() == STATE_RECORDING) {
            Logger.d(TAG, "signal EndOf InputStream")
            // This is valid only for surface-input encoders. It makes the codec emit an
            // end-of-stream buffer, which drain() waits for once the state is STATE_STOPPING.
            mediaCodec?.signalEndOfInputStream()
            state.set(STATE_STOPPING)
        } else {
            Logger.e(TAG, "VideoMediaEncoder stopSync() Error state:${state.get()}")
        }
        Logger.d(TAG, "stopSync() end")
    }

    /**
     * Called only from drain() after end of stream; in any other state it returns without doing
     * anything.
     */
    private fun release() {
        Logger.d(TAG, "release() called")
        if (state.get() != STATE_STOPPED) {
            return
        }
        try {
            mediaCodec?.stop()
            mediaCodec?.release()
            mediaCodec = null
            surface?.release()
        } catch (ex: Exception) {
            Logger.d(TAG, "stop video encoder throw exception")
        }
        state.set(STATE_RELEASE)
        Logger.d(TAG, "release() end")
    }

    /**
     * 返回编码器的输入 Surface，用于录制
     */
    override fun getInputSurface(): Surface? {
        // Returns null before prepare() and after the stream has ended.
        return surface
    }

    companion object {
        private const val TAG = "VideoMediaEncoder"
    }
}
