/*
 * Encodes raw audio byte arrays with a MediaCodec encoder and passes the encoded output to
 * encoderInfoCallback, moving the shared state through PREPARED, STARTED, RECORDING, STOPPING,
 * STOPPED and back to RELEASE. Callers run prepare, then start, then feed PCM through push and
 * collect output by calling drain. stopSync only moves RECORDING to STOPPING. The next push after
 * that is queued with the end-of-stream flag, and when drain sees that flag come out it calls
 * onFinish and releases the codec. push and release share releaseLock, so the codec is not stopped
 * while input is being queued into it.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

import com.elletia.library.util.Logger

import java.util.concurrent.LinkedBlockingDeque

class AudioMediaEncoder : BaseMediaEncoder() {
    companion object {
        private const val TAG = "AudioMediaEncoder"
    }

    /**
     * Set once the end-of-stream frame has been queued; volatile so drain, which reads it to
     * decide whether to keep waiting, sees what push wrote if they run on different threads.
     */
    @Volatile
    private var isStopPushing = false
    /**
     * Guards mediaCodec between push's input loop and release, so stop and release cannot run in
     * the middle of dequeueing or queueing an input buffer.
     */
    private var releaseLock = Object()

    /**
     * FIFO of frames waiting for a free codec input buffer; when dequeueInputBuffer times out, the
     * frame stays here and is sent first on a later push.
     */
    private var audioQueue = LinkedBlockingDeque<AudioData>()

    data class AudioData(val data: ByteArray, val size: Int, val presentationTimeUs: Long, val flags: Int)

    override fun prepare(format: MediaFormat) {
        // Only a released encoder with no codec may be prepared, so a second prepare is logged and
        // ignored.
        if (mediaCodec == null && state.get() == STATE_RELEASE) {
            mediaCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME))
            mediaCodec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            state.set(STATE_PREPARED)
            // Null is passed because audio has no input surface.
            encoderInfoCallback?.onPrepared(null)
            Logger.d(TAG, "AudioMediaEncoder prepare()")
        } else {
            Logger.e(TAG, "AudioMediaEncoder prepare() Error state:${state.get()}")
        }
    }

    override fun start() {
        if (state.get() != STATE_PREPARED) {
            Logger.e(TAG, "AudioMediaEncoder start() Error state:${state.get()}")
            return
        }
        mediaCodec?.start()
        isStopPushing = false
        state.set(STATE_STARTED)
        Logger.d(TAG, "AudioMediaEncoder start()")
    }

    override fun drain() {
        // STARTED is accepted too, so drain may run before the first push has moved the state to
        // RECORDING.
        if (state.get() != STATE_RECORDING && state.get() != STATE_STOPPING && state.get() != STATE_STARTED) {
            Logger.e(TAG, "AudioMediaEncoder drain() Error state:${state.get()}")
            return
        }

        while (true) {
            val mBufferInfo = MediaCodec.BufferInfo()

            val outputBufferIndex = mediaCodec?.dequeueOutputBuffer(mBufferInfo, OUTPUT_TIMEOUT_US)!!
            Logger.d(TAG, "dequeueOutputBuffer status:$outputBufferIndex " +
                    "mBufferInfo => flag:${mBufferInfo.flags} size:${mBufferInfo.size} offset:${mBufferInfo.offset}")

            when (outputBufferIndex) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    Logger.d(TAG, "drain info try again later")
                    // While stopping, keep draining until the end-of-stream input has been queued and encoded
                    if (state.get() != STATE_STOPPING) {
                        return
                    } else if (state.get() == STATE_STOPPING && !isStopPushing) {
                        return
                    }
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    Logger.d(TAG, "drain info output format changed")
                    // drain returns after reporting the new format, so the caller sees it before
                    // any sample data from a later call.
                    encoderInfoCallback?.onOutputFormatChanged(mediaCodec?.outputFormat ?: throw NullPointerException())
                    return
                }
                else -> {
                    // Other negative codes carry no data, so the loop just polls again.
                    if (outputBufferIndex < 0) {
                        Logger.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: $outputBufferIndex")
                        continue
                    }
                    try {
                        val encoderOutputBuffer = mediaCodec?.getOutputBuffer(outputBufferIndex)
                        if (encoderOutputBuffer == null) {
                            throw RuntimeException("encoderOutputBuffer $encoderOutputBuffer was null")
                        }
                        if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            // Codec config data is not forwarded as sample data.
                            Logger.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG")
                            mBufferInfo.size = 0
                        }
                        if (mBufferInfo.size != 0) {
                            // Narrows the buffer to the valid bytes: with offset 0 and size 512,
                            // position becomes 0 and limit 512.
                            encoderOutputBuffer.position(mBufferInfo.offset)
                            encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size)

                            try {
                                encoderInfoCallback?.onDataAvailable(encoderOutputBuffer, mBufferInfo)
                            } catch (e: Exception) {
                                Logger.e(TAG, "drain onDataAvailable Exception")
                                e.printStackTrace()
                            }
                        }
                        // Every dequeued buffer is returned, including config and empty ones, so
                        // the codec does not run out of output buffers.
                        mediaCodec?.releaseOutputBuffer(outputBufferIndex, false)
                        if (mBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            Logger.d(TAG, "drain buffer flag end of stream")
                            if (state.get() != STATE_STOPPING) {
                                Logger.e(TAG, "reached end of stream unexpectedly state:${state.get()}")
                            }
                            // The state must be STOPPED before release(), which refuses any other
                            // state.
                            state.set(STATE_STOPPED)
                            encoderInfoCallback?.onFinish()
                            release()
                            return
                        }
                    }catch (e: Exception) {
                        Logger.e(TAG, "drain Exception")
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    override fun push(data: ByteArray, size: Int, presentationTimeUs: Long, flags: Int) {

        // The first push after start switches to RECORDING, the only state stopSync accepts.
        if (state.get() ==  STATE_STARTED) {
            isStopPushing = false
            state.set(STATE_RECORDING)
        }

        if (state.get() != STATE_RECORDING && state.get() != STATE_STOPPING) {
            Logger.d(TAG, "push reject state:${state.get()}")
            return
        }

        if (isStopPushing) {
            Logger.d(TAG, "return isStopPushing")
            return
        }

        if (state.get() == STATE_STOPPING) {
            Logger.d(TAG, "put end stream")
            // The caller's flags are replaced with BUFFER_FLAG_END_OF_STREAM, but this frame's
            // bytes are still encoded; every later push is dropped by the isStopPushing check.
            audioQueue.put(AudioData(data, size, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM))
            isStopPushing = true
        } else {
            audioQueue.put(AudioData(data, size, presentationTimeUs, flags))
        }

        synchronized(releaseLock) {
            while (mediaCodec != null && audioQueue.size != 0) {
                // Waits up to INPUT_TIME_PUT_US, 1 ms, for a free input buffer.
                val mInputBufferIndex = mediaCodec?.dequeueInputBuffer(INPUT_TIME_PUT_US) ?: 0

                if (mInputBufferIndex < 0) {
                    Logger.d(TAG, "push buffer index < 0")
                    // While an end-of-stream frame is pending, the loop retries until it is
                    // queued, so the EOS flag does not sit in audioQueue; ordinary frames wait for
                    // the next push instead.
                    if (isStopPushing) {
                        continue
                    }
                    break
                }
                val mInputBuffer = mediaCodec?.getInputBuffer(mInputBufferIndex)
                mInputBuffer?.clear()
                val audioData = audioQueue.poll()
                // Only the first size bytes are copied; size tells the codec how many bytes from
                // offset 0 are valid.
                mInputBuffer?.put(audioData.data, 0, audioData.size)
                mediaCodec?.queueInputBuffer(
                    mInputBufferIndex,
                    0,
                    audioData.size,
                    audioData.presentationTimeUs,
                    audioData.flags
                )
            }
        }
    }

    override fun stopSync() {
        Logger.d(TAG, "stopSync() called")
        // Only a recording encoder can stop. The call returns at once, and the end-of-stream flag
        // is sent by the next push.
        if (state.get() == STATE_RECORDING) {
            state.set(STATE_STOPPING)

        } else {
            Logger.e(TAG, "stopSync() called error state:${state.get()}")
        }
        Logger.d(TAG, "stopSync() end")
    }

    private fun release() {
        // Only drain calls this, after end of stream. stop and release run under releaseLock so
        // they cannot interleave with push's input loop.
        if (state.get() != STATE_STOPPED) {
            Logger.e(TAG, "release() called error state:${state.get()}")
            return
        }
        Logger.d(TAG, "release() called")
        synchronized(releaseLock) {
            try {
                mediaCodec?.stop()
                mediaCodec?.release()
                mediaCodec = null
            }catch (e: Exception) {
                Logger.d(TAG, "stop video encoder throw exception")
            }
        }

        // RELEASE is the state prepare requires, so the encoder can be prepared again.
        state.set(STATE_RELEASE)
        Logger.d(TAG, "release() end")
    }

    /**
     * Audio input arrives through push, so there is no input surface.
     */
    override fun getInputSurface(): Surface? = null

}
