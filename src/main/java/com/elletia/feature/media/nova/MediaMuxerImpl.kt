/*
 * Writes encoded audio and video samples into an MPEG-4 file through Android's MediaMuxer, doing
 * all muxer writes on one handler thread. Callers set the output path and rotation, call prepare,
 * add tracks, call start, push frames, and finish with close. Each write caches the frame in an
 * EncodeQueue on the caller's thread and posts a task that drains the queue into the muxer.
 * prepare posts a task that blocks the handler thread on a condition, so those drain tasks wait
 * until start or close opens it. close returns the summed sample bytes, -1 if the muxer never
 * started, or -2 if the recording failed.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.ConditionVariable
import android.os.Handler
import android.os.HandlerThread

import com.elletia.camera.util.LocationManager
import com.elletia.library.util.Logger

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * close quits and joins this thread, so one instance covers a single recording.
 */
class MediaMuxerImpl(private val handlerThread: HandlerThread) : IMediaMuxer {
    companion object {
        private const val TAG = "MediaMuxerImpl"

        private const val DEFAULT_OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4

        const val STATE_IDLE = 0
        const val STATE_PREPARED = 1
        const val STATE_STARTED = 2
        const val STATE_STOPPED = 3

    }

    private var outputPath = ""
    private var rotation = 0
    private var outputFormat = DEFAULT_OUTPUT_FORMAT

    /**
     * Stays null before prepare and is set back to null by every path through close.
     */
    internal var muxer: MediaMuxer? = null

    private var muxerHandler: Handler? = null
    /**
     * A new ConditionVariable starts closed, so the task posted in prepare really blocks.
     */
    private var muxerCondition: ConditionVariable = ConditionVariable()

    internal var state = AtomicInteger(STATE_IDLE)

    /**
     * -1 means no track was added; close uses this to decide which tracks must have received a
     * frame.
     */
    internal var audioTrack = -1
    internal var videoTrack = -1

    /**
     * -1 until the first sample of that track reaches a drain task while started.
     */
    internal var audioFirstFrameTime = -1L
    internal var videoFirstFrameTime = -1L

    internal var videoEncodeQueue = EncodeQueue("Video")
    internal var audioEncodeQueue = EncodeQueue("Audio")

    /**
     * Sums sample sizes only, without container overhead, and is reset to 0 in start.
     */
    internal var totalFileSize = 0L
    internal var audioFrameTime = 0L
    internal var videoFrameTime = 0L

    override fun getCurrentFileSize(): Long {
        return totalFileSize
    }

    /**
     * For example, a first video frame at 1,000,000 µs and a latest one at 3,500,000 µs give
     * 2,500,000 µs recorded.
     */
    override fun getVideoCurrentFrameTime(): Long {
        return videoFrameTime - videoFirstFrameTime
    }

    override fun getAudioCurrentFrameTime(): Long {
        return audioFrameTime - audioFirstFrameTime
    }

    override fun getAudioFirstFrameTime(): Long {
        return audioFirstFrameTime
    }

    override fun getVideoFirstFrameTime(): Long {
        return videoFirstFrameTime
    }

    override fun isMuxer(): Boolean {
        return state.get() == STATE_STARTED
    }

    override fun setOutputPath(path: String) {
        outputPath = path
        Logger.d(TAG, "output path:$outputPath")
    }

    override fun setVideoRotation(rotation: Int) {
        this.rotation = rotation
        Logger.d(TAG, "setVideoRotation:$rotation")
    }

    /**
     * The output file is created here, so setOutputPath and setVideoRotation must be called before
     * this.
     */
    override fun prepare() {
        muxer = MediaMuxer(outputPath, outputFormat)
        muxer?.setOrientationHint(rotation)

        val loc = LocationManager.getLocation()
        if (loc != null) {
            muxer?.setLocation(loc.latitude.toFloat(), loc.longitude.toFloat())
        }
        state = AtomicInteger(STATE_PREPARED)

        muxerHandler = Handler(handlerThread.looper)
        // Hold the muxer thread until start() or close() opens the condition
        muxerHandler?.post {
            // If the block times out after 500 ms, queued drain tasks run while the state is still
            // PREPARED. They log a state error and write nothing.
            if (!muxerCondition.block(500)) {
                Logger.e(TAG, "muxerHandler muxerCondition err.")
            }
        }
        Logger.d(TAG, "prepare() called")
    }

    /**
     * Tracks must be added before this, because MediaMuxer does not accept addTrack after start.
     */
    override fun start() {
        if (state.get() != STATE_PREPARED) {
            Logger.e(TAG, "start() called but state error:" + state.get())
            return
        }
        muxer?.start()
        totalFileSize = 0
        state.set(STATE_STARTED)
        // Releases the blocked handler task, so drain tasks posted since prepare now run in order.
        muxerCondition.open()

        Logger.d(TAG, "start() called")
    }

    override fun addAudioTrack(format: MediaFormat): Int {
        // Returns -1 when prepare has not created a muxer.
        audioTrack = muxer?.addTrack(format) ?: -1
        Logger.d(TAG, "addAudioTrack() called:$audioTrack")
        return audioTrack
    }

    override fun addVideoTrack(format: MediaFormat): Int {
        videoTrack = muxer?.addTrack(format) ?: -1
        Logger.d(TAG, "addVideoTrack() called:$videoTrack")
        return videoTrack
    }

    override fun writeAudioData(
        byteBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        // Caching happens right away on the caller's thread, while the write itself is deferred to
        // the handler thread.
        audioEncodeQueue.cacheFrame(byteBuffer, bufferInfo)
        muxerHandler?.post {
            if(state.get() == STATE_STARTED) {
                try {
                    // Updated on every drained call, so getAudioCurrentFrameTime reflects the
                    // newest audio sample.
                    audioFrameTime = bufferInfo.presentationTimeUs
                    if (audioFirstFrameTime == -1L) {
                        Logger.d(TAG, "writeAudioData first frame available.")
                        audioFirstFrameTime = bufferInfo.presentationTimeUs
                    }
                    audioEncodeQueue.writeSampleData { buffer, info ->
                        totalFileSize += bufferInfo.size
                        muxer?.writeSampleData(audioTrack, buffer, info)
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    Logger.e(TAG, "discard some encoded packet")
                }
            } else {
                Logger.e(TAG, "writeAudioData() called but state error:" + state.get())
            }
        }
    }

    override fun writeVideoData(
        byteBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        videoEncodeQueue.cacheFrame(byteBuffer, bufferInfo)
        muxerHandler?.post {
            if(state.get() == STATE_STARTED) {
                try {
                    videoFrameTime = bufferInfo.presentationTimeUs
                    if (videoFirstFrameTime == -1L) {
                        Logger.d(TAG, "writeVideoData first frame available.")
                        videoFirstFrameTime = bufferInfo.presentationTimeUs
                    }
                    videoEncodeQueue.writeSampleData { buffer, info ->
                        totalFileSize += bufferInfo.size
                        muxer?.writeSampleData(videoTrack, buffer, info)
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    Logger.e(TAG, "discard some encoded packet")
                }
            } else {
                Logger.e(TAG, "writeVideoData() called but state error:" + state.get())
            }
        }
    }

    /**
     * The calls run in a set order: open the condition, quit the thread, then join it. The order
     * unblocks the handler task, lets quitSafely run the messages already due, and waits for them
     * to finish. Every queued write therefore completes before stop.
     */
    override fun close(): Long {
        // 确保流程能走完
        muxerCondition.open()
        handlerThread.quitSafely()
        handlerThread.join()
        muxerHandler = null
        // A muxer that never started cannot be stopped, so it is only released. The file is
        // removed only if it is empty.
        if (state.get() != STATE_STARTED){
            Logger.e(TAG, "close() called but state error:" + state.get())
            runCatching { muxer?.release() }
            muxer = null
            deleteSizeZeroFile()
            return -1
        }

        // For example, if audio track 0 was added but no audio sample was ever drained,
        // audioFirstFrameTime is still -1. The file is then deleted and -2 is returned.
        if((audioTrack != -1 && audioFirstFrameTime == -1L) ||
                (videoTrack != -1 && videoFirstFrameTime == -1L)) {
            Logger.e(TAG, "close() called but frame available is not audioFirstFrameTime:$audioFirstFrameTime videoFirstFrameTime:$videoFirstFrameTime")
            state.set(STATE_STOPPED)
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            muxer = null
            deleteSizeZeroFile()
            deleteErrorFile()
            return -2
        }

        try {
            // 在 stop muxer 时，增加状态保护
            state.set(STATE_STOPPED)
            muxer?.stop()
            muxer?.release()
            muxer = null
            // IDLE is reached only after a clean stop and release; the failure paths leave the
            // state at STOPPED.
            state.set(STATE_IDLE)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Logger.e(TAG, "stop muxer throw exception")
            runCatching { muxer?.release() }
            muxer = null
            deleteErrorFile()
            return -2
        }

        Logger.d(TAG, "total File Size:$totalFileSize")
        Logger.d(TAG, "muxer close")
        return totalFileSize
    }

    /**
     * Removes the file only when it exists with length 0, so a partial recording with data is
     * kept.
     */
    private fun deleteSizeZeroFile() {
        // 大小为0的文件直接删除
        val f = File(outputPath)
        if (f.exists() && f.length() == 0L) {
            if (f.delete()) {
                Logger.e(TAG, "close() delete size 0 file:" + f.name)
            }
        }
    }

    /**
     * Unlike deleteSizeZeroFile, this removes the file whatever its size.
     */
    private fun deleteErrorFile() {
        // 删除录制出错的文件
        val f = File(outputPath)
        if (f.exists() && f.delete()) {
            Logger.e(TAG, "close() delete error file:" + f.name)
        }
    }

}
