/*
 * Runs an audio and/or video recording as a state machine whose lifecycle steps all run in order
 * on one encoder thread: prepare builds the encoders, the microphone recorder and the muxer, start
 * launches them, stop drains and closes them, and release quits the thread. Microphone PCM arrives
 * on a shared single-thread executor and is pushed into the audio encoder with timestamps counted
 * from zero, while video drains are triggered through onVideoAvailableSoon. Each encoder reports
 * its output format through an info listener, which adds a track to the muxer, and the muxer
 * starts only once every enabled stream has its track. Encoded buffers go straight to the muxer,
 * and a duration or size limit found while handling video posts a single stop followed by release.
 * The expected call order is the setters, then prepare, start, stop and release.
 */
package com.elletia.feature.media.nova

import android.media.AudioFormat
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.elletia.camera.media.MediaManager
import com.elletia.library.util.Logger
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Setters must be called before prepare, since prepare reads mediaConfig and the enabled flags on
 * the encoder thread.
 */
class MediaRecordFactory : IRecordFactory {

    /**
     * Lifecycle stage: 0 new, 1 prepared, 2 started, 3 muxer running, 4 stopping, 5 stopped, 6
     * released. Each posted step checks it first, so calls made out of order are logged and
     * ignored.
     */
    private var state: Int = 0

    //达到时长或大小上限后只触发一次停止
    @Volatile
    private var isLimitStopPosted: Boolean = false

    //可能被多线程访问
    internal var isVideoEnabled: Boolean = false    //是否视频录制
    internal var isVideoReady: Boolean = false      //视频是否就绪
    internal var isAudioEnabled: Boolean = false    //是否音频录制
    internal var isAudioReady: Boolean = false      //音频是否就绪

    /**
     * Presentation time for the next audio buffer, advanced by the duration of each PCM chunk
     * instead of taken from the recorder's timestamp; cleared to zero on each start.
     */
    private var audioPts: Long = 0L

    private var mediaConfig = MediaConfig()

    private var recordListener: OnRecordListener? = null
    internal var recorderCallback: OnExInfoListener? = null

    private var videoEncoder: BaseMediaEncoder? = null
    /**
     * A single reused instance, so removeCallbacks can drop a queued drain before reposting and at
     * most one video drain is pending.
     */
    private var videoDrainRunnable = object : Runnable {
        override fun run() {
            videoEncoder?.drain()
        }
    }

    private var audioEncoder: BaseMediaEncoder? = null
    /**
     * Same pattern as the video drain, keeping at most one audio drain queued.
     */
    private var audioDrainRunnable = object : Runnable {
        override fun run() {
            audioEncoder?.drain()
        }
    }
    private var audioRecorder: AudioRecorder<ByteArray>? = null     //可选

    internal var muxer: IMediaMuxer? = null
    private var muxerThread: HandlerThread? = null

    /**
     * Single thread that serialises prepare, start, stop, release, drains and track registration,
     * so these steps never overlap.
     */
    private var encoderThread: HandlerThread? = HandlerThread("encoder thread")
    private var encoderHandler: Handler? = null

    /**
     * Created in release and counted down by each encoder's onFinish.
     */
    private var countDownLatch: CountDownLatch? = null

    enum class CodeEnum {
        ERROR_MUXER_NOT_START,
        ERROR_FIRST_FRAME_AVAILABLE,
        SUCCESS_NONE,
        SUCCESS_MAX_DURATION,
        SUCCESS_MAX_SIZE
    }

    /**
     * The handler exists from construction, so steps posted before prepare is called are queued
     * rather than dropped.
     */
    init {
        encoderThread?.start()
        encoderHandler = Handler(encoderThread!!.looper)
    }

    /**
     * Clears only per-recording progress; the enabled flags and mediaConfig stay, so the same
     * settings apply to the next start.
     */
    private fun resetParams() {
        audioPts = 0
        isAudioReady = false
        isVideoReady = false
    }


    /**
     * Acts only in state 0. The audio encoder is prepared before the recorder that will feed it.
     */
    override fun prepare() {
        encoderHandler?.post(object : Runnable {
            override fun run() {
                Logger.d(TAG, "prepare() called")
                if (state != 0) {
                    Logger.e(TAG, "prepare() called but state is error.")
                    return
                }

                Logger.d(
                    TAG,
                    "the output video would at most occupy about ${calculateVideoCapacity() / 1024f / 1024f} mb"
                )

                if (isAudioEnabled) {
                    audioEncoder = AudioMediaEncoder()
                    audioEncoder?.encoderInfoCallback =
                        AudioInfoListener()
                    audioEncoder?.prepare(mediaConfig.audioFormat)

                    audioRecorder = AudioRecorder.ofBytes(
                        audioRecorderExecutor,
                        MediaRecorder.AudioSource.MIC,
                        mediaConfig.audioSampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioRecorderCallback()
                    )
                }

                if (isVideoEnabled) {
                    videoEncoder = VideoMediaEncoder()
                    videoEncoder?.encoderInfoCallback = VideoInfoListener()

                    videoEncoder?.prepare(mediaConfig.videoFormat)
                }

                muxerThread = HandlerThread("MuxerThread").apply {
                    this.start()
                }
                muxer = MediaMuxerImpl(muxerThread ?: throw NullPointerException())
                muxer?.setOutputPath(mediaConfig.outputPath)
                muxer?.setVideoRotation(mediaConfig.videoRotation)
                muxer?.prepare()

                recorderCallback?.onRecordPrepare(0)
                // Clamps the size limit to the free space reported: with maxFileSize 4000000000
                // and 1000000000 free, the limit becomes 1000000000, which the size check in
                // onVideoAvailableSoon then uses.
                var space = MediaManager.getAvailableSpace()
                if (space < mediaConfig.maxFileSize) {
                    Logger.d(TAG, "sd space is low:" + space)
                    mediaConfig.maxFileSize = space
                }
                recordListener?.onRecordPrepare()
                state = 1
            }
        })
    }

    //开始录制
    override fun start() {
        // Acts only in state 1. With audio, the recorder starts first and the video start signal
        // is sent later from onAudioRecordStart; for video only, it is sent here at once.
        encoderHandler?.post(object : Runnable {
            override fun run() {
                Logger.d(TAG, "start() called")
                if (state != 1) {
                    Logger.e(TAG, "start() called but state is error.")
                    return
                }

                resetParams()

                if (isAudioEnabled) {
                    audioRecorder?.startRecord(100L) //开始录制声音并开始编码
                    audioEncoder?.start()
                }

                if (isVideoEnabled) {
                    if (!isAudioEnabled) {
                        recorderCallback?.onVideoShouldStart()
                    }
                    videoEncoder?.start()
                }

                recordListener?.onRecordStart()
                state = 2

            }
        })
    }

    //结束录制
    override fun stop() {
        stop(CodeEnum.SUCCESS_NONE, ERROR_CODE_NONE)
    }

    /**
     * Accepts states 2 and 3, so a recording can be stopped even if the muxer never started. Both
     * encoders are stopped before the muxer is closed.
     */
    private fun stop(code: CodeEnum, type: Int) {
        encoderHandler?.post(object : Runnable {
            override fun run() {
                Logger.d(TAG, "stop() called")
                if (state != 2 && state != 3) {
                    Logger.e(TAG, "stop() called but state is error. state:" + state)
                    return
                }

                state = 4
                audioEncoder?.stopSync()
                videoEncoder?.stopSync()
                if (muxer?.getAudioFirstFrameTime() == -1L) {   //音频首帧不可用时手动停止录音
                    Logger.d(TAG, "audio first frame not available")
                    audioRecorder?.stopRecord()
                }
                try {
                    Logger.d(TAG, "join muxer thread")
                    // close results of -1 and -2 map to errors; any other value, including 0 when
                    // there is no muxer, is treated as success.
                    when (muxer?.close() ?: 0L) {
                        -1L -> {
                            recordListener?.onRecordError(CodeEnum.ERROR_MUXER_NOT_START)
                        }
                        -2L -> {
                            recordListener?.onRecordError(CodeEnum.ERROR_FIRST_FRAME_AVAILABLE)
                        }
                        else -> {
                            // Video times win when positive: a video first frame time of 0 with an
                            // audio one of 20000 reports 20000.
                            val first_frame: Long? =
                                if ((muxer?.getVideoFirstFrameTime() ?: 0L) > 0) muxer?.getVideoFirstFrameTime()
                                else muxer?.getAudioFirstFrameTime()
                            val current_frame: Long? =
                                if ((muxer?.getVideoCurrentFrameTime() ?: 0L) > 0) muxer?.getVideoCurrentFrameTime()
                                else muxer?.getAudioCurrentFrameTime()

                            // Times the listener callback and logs when it holds the encoder
                            // thread for more than 450 ms.
                            var pre = System.currentTimeMillis()
                            recordListener?.onRecordSuccess(
                                mediaConfig.outputPath,
                                first_frame ?: throw NullPointerException(),
                                current_frame ?: throw NullPointerException(),
                                code
                            )

                            val v = System.currentTimeMillis() - pre
                            if (v > 450) {
                                Logger.e(TAG, "onRecordSuccess measure time:" + v)
                            }
                        }
                    }

                    muxerThread = null
                } catch (e: InterruptedException) {
                    Logger.d(TAG, "join muxer timeout")
                }
                // Reports the video end time divided by 1000 with reason 0, then the stop type
                // passed in: ERROR_CODE_NONE for a manual stop or a limit constant.
                recorderCallback?.let {
                    it.onVideoShouldStop(
                        (muxer?.getVideoCurrentFrameTime() ?: 0L) / 1000,
                        0
                    )
                    it.onRecordStop(type)
                }
                recordListener?.onRecordStop()
                state = 5
            }
        })
    }

    /**
     * Receives microphone events from the recorder; only start and update act.
     */
    inner class AudioRecorderCallback :
        AudioRecorder.OnAudioRecordListener<ByteArray> {
        override fun onAudioRecordStart() {
            // Posted so the video start signal is ordered after the start step on the encoder
            // thread, and sent only when both streams are being recorded.
            encoderHandler?.post(object : Runnable {
                override fun run() {
                    if (recorderCallback != null && isAudioEnabled && isVideoEnabled) {
                        recorderCallback!!.onVideoShouldStart()
                    }
                }
            })
        }

        override fun onAudioRecordStop() {
        }

        override fun onAudioRecordCancel() {
        }

        override fun onAudioRecordError() {
        }

        override fun onAudioRecordTimeout() {
        }

        /**
         * The timestamp argument is ignored; each buffer's time is the sum of the durations of the
         * chunks before it.
         */
        override fun onAudioRecordUpdate(data: ByteArray, size: Int, timestamp: Long) {
            audioEncoder?.push(data, size, audioPts)

            //计算下一帧音频的时间戳
            audioPts += audioRecorder?.calculateTimeStamp(size) ?: throw NullPointerException()

            onAudioAvailableSoon()
        }
    }

    /**
     * Runs on the caller's thread. The drain is moved to the front of the encoder queue, replacing
     * any pending one, so video output is pulled ahead of queued audio work. Limits are checked on
     * every call: with maxDurationTime 15000, stop fires once the video frame time passes
     * 15000000.
     */
    override fun onVideoAvailableSoon() {
        if (state == 5) {
            Logger.e(TAG, "onVideoAvailableSoon state:" + state)
            return
        }

        encoderHandler?.removeCallbacks(videoDrainRunnable)
        encoderHandler?.postAtFrontOfQueue(videoDrainRunnable)

        if (!isLimitStopPosted && (muxer?.getVideoCurrentFrameTime() ?: 0L) > mediaConfig.maxDurationTime * 1000) {
            isLimitStopPosted = true
            Logger.d(TAG, "execute max time ")
            // stop is only posted here; release then blocks this thread for up to 500 ms before
            // posting the thread quit behind the stop.
            stop(CodeEnum.SUCCESS_MAX_DURATION, ERROR_MAX_DURATION)

            release()
        }

        // If both limits are exceeded at once, only the duration stop is issued, because the flag
        // set above blocks this check.
        if (!isLimitStopPosted && (muxer?.getCurrentFileSize() ?: 0L) > mediaConfig.maxFileSize) {
            isLimitStopPosted = true
            Logger.d(TAG, "execute max size ")
            stop(CodeEnum.SUCCESS_MAX_SIZE, ERROR_MAX_FILE_SIZE)

            release()
        }
    }

    /**
     * Appended to the back of the queue, unlike the video drain; ignored once released (state 6).
     */
    override fun onAudioAvailableSoon() {
        if (state == 6) {
            Logger.e(TAG, "onAudioAvailableSoon state:" + state)
            return
        }

        encoderHandler?.removeCallbacks(audioDrainRunnable)
        encoderHandler?.post(audioDrainRunnable)
    }

    /**
     * 销毁非必须的成员
     * 注意调用流程
     */
    override fun release() {
        Logger.d(TAG, "release()")
        // Waits until two onFinish countdowns arrive or 500 ms pass, whichever comes first; the
        // result is not checked, so with a single enabled stream, which gives at most one
        // countdown, the wait lasts the full 500 ms.
        countDownLatch = CountDownLatch(2)
        countDownLatch?.await(500, TimeUnit.MILLISECONDS)

        // The quit runs on the encoder thread behind any stop step already posted. A recorder that
        // is started but not stopped keeps its encoder thread. After the quit, posts to
        // encoderHandler no longer run.
        encoderHandler?.post(object : Runnable {
            override fun run() {
                if (state == 2 || state == 3) {
                    Logger.e(TAG, "release() called but state is error.")
                    return
                }
                encoderThread?.quitSafely()
                encoderThread = null
                state = 6
                Logger.d(TAG, "release() end")
            }
        })
    }

    //等待编码线程处理完已投递的任务
    private fun waitDone(): Boolean {
        val lock = Object()
        synchronized(lock) {
            encoderHandler?.post(object : Runnable {
                override fun run() {
                    synchronized(lock) {
                        lock.notifyAll()
                    }
                }
            })
            try {
                lock.wait()
            } catch (e: InterruptedException) {
                return false
            }
        }
        return true
    }

    //估算输出文件的最大字节数
    private fun calculateVideoCapacity(): Long {
        return (mediaConfig.audioBitRate / 8 * mediaConfig.maxDurationTime / 1000L
                + mediaConfig.videoBitRate / 8 * mediaConfig.maxDurationTime / 1000L)
    }

    //尝试开始录制
    internal fun tryToStartMuxer() {
        if (isVideoEnabled == isVideoReady && isAudioEnabled == isAudioReady) {
            Logger.d(TAG, "tryToStartMuxer() start")
            muxer?.start() //开始混合
            recordListener?.onRecordRecording()
            state = 3
        } else {
            //快速填充BUFFER.
            if (isVideoEnabled && !isVideoReady) {
                Logger.d(TAG, "tryToStartMuxer() video drain")
                encoderHandler?.post(object : Runnable {
                    override fun run() {
                        encoderHandler?.removeCallbacks(videoDrainRunnable)
                        encoderHandler?.postAtFrontOfQueue(videoDrainRunnable)
                    }
                })
            } else if (isAudioEnabled && !isAudioReady) {
                Logger.d(TAG, "tryToStartMuxer() audio drain")
                encoderHandler?.post(object : Runnable {
                    override fun run() {
                        encoderHandler?.removeCallbacks(audioDrainRunnable)
                        encoderHandler?.postAtFrontOfQueue(audioDrainRunnable)
                    }
                })
            }
        }
    }

    override fun setOnInfoListener(listener: OnExInfoListener) {
        recorderCallback = listener
    }

    override fun setOnRecordListener(listener: OnRecordListener) {
        recordListener = listener
    }

    /**
     * Track registration is posted so it is ordered with stop and release on the encoder thread,
     * and it is skipped when no muxer exists.
     */
    inner class VideoInfoListener : BaseMediaEncoder.EncoderInfoCallback {
        override fun onOutputFormatChanged(outputFormat: MediaFormat) {
            Logger.d(TAG, "video onOutputFormatChanged outputFormat = $outputFormat")
            if (isVideoEnabled) {
                encoderHandler?.post(object : Runnable {
                    override fun run() {
                        if (muxer == null) return
                        muxer?.addVideoTrack(outputFormat) //混合器添加视轨
                        isVideoReady = true //录制器状态为就绪

                        tryToStartMuxer()
                    }
                })
            }
        }

        override fun onError(code: Int) {
        }

        /**
         * Progress follows the video clock whenever video is enabled; the audio listener reports
         * progress only for audio-only recordings.
         */
        override fun onDataAvailable(byteBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer?.writeVideoData(byteBuffer, bufferInfo)
            if (isVideoEnabled) {
                recordListener?.onRecordUpdate(
                    muxer?.getVideoCurrentFrameTime() ?: throw NullPointerException()
                )
            }
        }

        /**
         * Counts toward the latch that release waits on.
         */
        override fun onFinish() {
            countDownLatch?.countDown()
            Logger.d(TAG, "VideoInfoListener onFinish()")
        }

        override fun onPrepared(surface: Surface?) {
        }
    }

    inner class AudioInfoListener : BaseMediaEncoder.EncoderInfoCallback {
        override fun onOutputFormatChanged(outputFormat: MediaFormat) {
            Logger.d(TAG, "audio onOutputFormatChanged outputFormat = $outputFormat")
            if (isAudioEnabled) {
                encoderHandler?.post(object : Runnable {
                    override fun run() {
                        if (muxer == null) return

                        muxer?.addAudioTrack(outputFormat) //混合器添加音轨
                        isAudioReady = true //录制器状态为就绪
                        tryToStartMuxer()
                    }
                })
            }
        }

        override fun onError(code: Int) {
        }

        override fun onDataAvailable(byteBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer?.writeAudioData(byteBuffer, bufferInfo)
            if (!isVideoEnabled) {
                recordListener?.onRecordUpdate(
                    muxer?.getAudioCurrentFrameTime() ?: throw NullPointerException()
                )
            }
        }

        /**
         * Stops PCM input once the audio encoder is done; stop also stops the recorder itself when
         * the muxer never saw an audio frame.
         */
        override fun onFinish() {
            audioRecorder?.stopRecord()
            countDownLatch?.countDown()
            Logger.d(TAG, "AudioInfoListener onFinish()")
        }

        override fun onPrepared(surface: Surface?) {
        }
    }

    /**
     * Most of these are called on the encoder thread, in the order prepare, start, recording, then
     * success or error, then stop, with updates while buffers are written.
     */
    interface OnRecordListener {
        fun onRecordPrepare()
        fun onRecordStart()
        fun onRecordUpdate(frameTime: Long)
        fun onRecordRecording()
        fun onRecordStop()
        fun onRecordError(code: CodeEnum)
        fun onRecordSuccess(file: String, first: Long, current: Long, code: CodeEnum)
    }

    /**
     * Frame height goes in as setVideoSize's first argument and frame width as its second; the log
     * labels follow the same order.
     */
    override fun setVideoProfile(profile: CamcorderProfile) {
        Logger.d(
            TAG,
            "setVideoProfile() called: width=" + profile.videoFrameHeight
                    + " height=" + profile.videoFrameWidth
                    + " BitRate=" + profile.videoBitRate
                    + " duration=" + profile.duration
        )
        mediaConfig.setVideoSize(profile.videoFrameHeight, profile.videoFrameWidth)
        mediaConfig.videoBitRate = profile.videoBitRate
        mediaConfig.videoFrameRate = profile.videoFrameRate
    }

    override fun setOutputPath(path: String) {
        Logger.d(TAG, "setOutputPath() called:$path")
        mediaConfig.outputPath = path
    }

    override fun setRecordRotation(rotation: Int) {
        Logger.d(TAG, "setRecordRotation() called:$rotation")
        mediaConfig.videoRotation = rotation
    }

    override fun setMaxDuration(duration: Long) {
        Logger.d(TAG, "setMaxDuration() called:" + duration)
        mediaConfig.maxDurationTime = duration
    }

    override fun setMaxFileSize(size: Long) {
        Logger.d(TAG, "setMaxFileSize() called:" + size)
        mediaConfig.maxFileSize = size
    }

    override fun setEnable(videoEnable: Boolean, audioEnable: Boolean) {
        Logger.d(
            TAG,
            ("setEnable() called," + "videoEnable:" + videoEnable + "  audioEnable:" + audioEnable)
        )
        // Rejects disabling both streams with IllegalArgumentException.
        if (!videoEnable && !audioEnable) throw IllegalArgumentException("video or audio must one of true")
        isVideoEnabled = videoEnable
        isAudioEnabled = audioEnable
    }

    /**
     * Null until prepare has created the video encoder on the encoder thread.
     */
    override val inputSurface: Surface?
        get() = videoEncoder?.getInputSurface()

    override val width: Int
        get() = mediaConfig.videoWidth

    override val height: Int
        get() = mediaConfig.videoHeight

    /**
     * onVideoShouldStart comes once per start: from start itself for video only, or from the
     * recorder's start callback when audio is also recorded.
     */
    interface OnExInfoListener {
        //事件:视频可以录制了
        fun onVideoShouldStart()

        //事件:视频应当停止录制
        fun onVideoShouldStop(time: Long, reason: Int)

        //事件:录制器已准备就绪
        fun onRecordPrepare(type: Int)

        //事件:录制器已停止
        fun onRecordStop(type: Int)
    }

    companion object {

        const val TAG = "MediaRecordFactory"

        /**
         * Stop types passed to onRecordStop: manual stop, duration limit, size limit.
         */
        const val ERROR_CODE_NONE = 0
        const val ERROR_MAX_DURATION = 1
        const val ERROR_MAX_FILE_SIZE = 2

        /**
         * One worker shared by every instance, with a one-slot queue; a task submitted while one
         * runs and another waits is rejected with RejectedExecutionException by the default
         * policy.
         */
        private val audioRecorderExecutor = ThreadPoolExecutor(
            1, 1, 5, TimeUnit.SECONDS, ArrayBlockingQueue<Runnable>(1)
        ) { r -> Thread(r, "AudioRecorderThread") }
    }
}
