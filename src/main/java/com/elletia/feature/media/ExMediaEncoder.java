/*
 * Records an MP4 from video drawn into a codec input Surface and raw PCM audio pushed in by the
 * caller, using MediaCodec encoders (H.264 and AAC by default) and a MediaMuxer. init creates a
 * drain HandlerThread, and prepare, start and stop only post work to it; prepare also creates a
 * muxer HandlerThread that is given to the frame queues. writeAudioData fills the ring buffer
 * mAudioBuffer, and mWriteAudioToCodecRunnable moves those bytes into the audio codec on the drain
 * thread. drain pulls encoded output, adds tracks and starts the muxer once every enabled stream
 * has its format, then writes samples. When each enabled stream reports end of stream, done
 * releases everything and the Callback, VideoCallback and AudioCallback listeners are told.
 */
package com.elletia.feature.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.view.Surface;

import com.elletia.library.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ExMediaEncoder {
    /**
     * Progress modes choose when mTotalRecordTime advances: from encoded audio timestamps in
     * drain, from bytes accepted by writeAudioData, or from bytes queued into the audio codec.
     */
    public static final int PROGRESS_WHEN_DATA_ENCODED = 0;
    public static final int PROGRESS_WHEN_DATA_RECEIVED = 1;
    public static final int PROGRESS_WHEN_DATA_SEND_TO_CODEC = 2;
    private static final String TAG = "ExMediaEncoder";
    /**
     * Lifecycle: init sets STOPPED, _prepare sets IDLE, _start sets WAITTING_FRAME, and the first
     * written frame of every enabled stream sets RECORDING. _stop sets STOPPING and releaseEncoder
     * goes back to STOPPED. ERROR is set when a codec call fails or the size limit is hit, and
     * release sets RELEASED.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITTING_FRAME = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_STOPPING = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_RELEASED = -1;
    private static final int STATE_ERROR = 5;
    /**
     * Value in milliseconds, used by _progress when mMaxDuration is not positive; it is compared
     * in microseconds, so 3600000 becomes 3600000000 µs, one hour.
     */
    private static final long MAX_DURATION = 3600000;//max record time
    /**
     * Byte limit used by drain when mFileMaxSize is 0; it is compared with the video frame queue's
     * total file size.
     */
    private static final long MAX_FILE_SIZE = 4000000000L;
    /**
     * Free-space margin that _prepare adds to the estimated output size: 100 * 1024 * 1024 / 2 =
     * 52428800 bytes.
     */
    private static final long STORAGE_AVALIABLE = 100 * 1024 * 1024 / 2;
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    /**
     * Milliseconds writeAudioData waits for room in the ring buffer before it drops the chunk.
     */
    public static final int MAX_WRITE_AUDIO_WAIT_TIME = 2000;
    /**
     * Last presentation times written per stream, used by drain to keep timestamps increasing; -1
     * lets a first buffer at pts 0 pass, and releaseEncoder resets them.
     */
    private long mLastAudioPts = -1;
    private long mLastVideoPts = -1;
    /**
     * 0 means drain falls back to MAX_FILE_SIZE.
     */
    public long mFileMaxSize;
    /**
     * The muxer thread is created in _prepare and quit in releaseEncoder or
     * tryReleasePreLoadedCodec; every posted runnable of this class runs on the drain thread.
     */
    private HandlerThread mMuxerThread;
    private Handler mMuxerThreadHandler;
    private HandlerThread mDrainThread;
    private Handler mDrainThreadHandler;
    private MediaCodec mVideoEncoder = null;
    private MediaCodec mAudioEncoder = null;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    /**
     * Total time _stop may keep retrying while no first frame has been written. With the default
     * 0, the first retry already times out: the wait is 0 ms and 0 >= 0.
     */
    private long mWaittingStopTime = 0;
    private long mRetryStopDelay = 100;
    private ArrayList<Callback> mCallbacks;
    private VideoCallback mVideoCallback;
    private AudioCallback mAudioCallback;
    private MediaMuxer mMuxer;
    /**
     * Bytes per PCM sample, used to size the ring buffer and to turn byte counts into
     * microseconds.
     */
    private int mBytesPerAudioSample = 2;
    private int mVideoTrackIndex;
    private int mAudioTrackIndex;
    /**
     * Muxer gating: a stream is "ready" once its track is added, and the muxer starts only when
     * every enabled stream is ready.
     */
    private boolean mIsMuxerStarted = false;
    private boolean mIsVideoReady = false;
    private boolean mIsAudioReady = false;
    /**
     * Set when drain sees an output buffer flagged END_OF_STREAM; done runs once every enabled
     * stream has one.
     */
    private boolean mIsVideoEndOfStream = false;
    private boolean mIsAudioEndOfStream = false;
    private String mOutputFilePath;
    /**
     * Stays RELEASED until init, and public calls throw in that state.
     */
    private int mState = STATE_RELEASED;
    /**
     * Microseconds added to a video pts that does not increase. At 30 fps this is 1000000 / 30 / 2
     * = 16666, with integer division at each step.
     */
    private long mHalfFrameDelta;
    /**
     * Recorded time in microseconds reported through onRecordProgress and checked against the max
     * duration.
     */
    private long mTotalRecordTime;
    private long mTotalWaitTime;
    private Surface mVideoInputSurface;
    /**
     * Set once end of stream has been signalled or queued to a codec's input, or forced by
     * handleStopTimeout; after that the audio runnable and video drains do nothing.
     */
    private boolean mVideoStreamEOS;
    private boolean mAudioStreamEOS;
    /**
     * Start of the current wait slice in _stop; -1 until the first _stop during WAITTING_FRAME.
     */
    private long mLastWaitTime;
    /**
     * First and latest written video pts in microseconds; _onStop turns their difference into the
     * duration in milliseconds passed to onVideoShouldStop.
     */
    private long mVideoCurrentEncodedTime;
    private long mVideoStartEncodedTime = -1;
    /**
     * True once onVideoShouldStart has been called for this session.
     */
    private boolean mVideoStarted;
    /**
     * Encoded frames go through these queues on the way to the muxer; drain gives each one its
     * track index when the track is added.
     */
    ExEncodeQueue mVideoFrameQueue;
    ExEncodeQueue mAudioFrameQueue;
    private long mVideoQueueSize;
    private boolean mFirstAudioFrameWritted;
    private boolean mFirstVideoFrameWritted;
    /**
     * Degrees, applied as the muxer orientation hint in _prepare, so it must be set before
     * prepare.
     */
    int mRotation = 0;
    /**
     * Runs on the drain thread. It copies whatever PCM the ring buffer holds into one audio codec
     * input buffer, timestamps it from mAudioTimeStamp, and, once mNoMoreAudio is set, queues the
     * last bytes with END_OF_STREAM.
     */
    private Runnable mWriteAudioToCodecRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording())
                return;
            // With both streams enabled, the video producer is started only on the first run here,
            // that is once audio data has arrived; _start starts it at once when audio is off.
            if (!mVideoStarted && mIsRecordAudio && mIsRecordVideo && mVideoCallback != null) {
                mVideoCallback.onVideoShouldStart();
                mVideoStarted = true;
            }

            // After end of stream has been queued, no more input may go to the codec.
            if (mAudioStreamEOS)
                return;
            // Equal indices mean the ring is empty; on the final run (mNoMoreAudio) it still goes
            // on, so an empty end-of-stream buffer is queued.
            if (mAudioBufferWriteIndex == mAudioBufferReadIndex && !mNoMoreAudio) {
                Logger.INSTANCE.d(TAG, "empty audio buffer write to codec");
                return;
            }

            int index;
            ByteBuffer[] inputBuffers = null;
            try {
                // A failure here moves to ERROR, and stop then posts _stop, which releases the
                // codecs and reports ERROR_RUNTIME_EXCEPTION.
                inputBuffers = mAudioEncoder.getInputBuffers();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "getInputBuffers throw exception");
                e.printStackTrace();
                mState = STATE_ERROR;
                stop();
                return;
            } catch (NullPointerException e) {
                Logger.INSTANCE.e(TAG, "getInputBuffers throw exception");
                e.printStackTrace();
                mState = STATE_ERROR;
                stop();
                return;
            }
            //since there is data in audio buffer,drain audio directly
            audioAvailableSoon();

            try {
                // Timeout 0 makes this non-blocking, so the drain thread never waits on the codec.
                index = mAudioEncoder.dequeueInputBuffer(0);
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "dequeueInputBuffer throw exception");
                e.printStackTrace();
                mState = STATE_ERROR;
                stop();
                return;
            }
            // No free input buffer; removing first keeps a single pending retry instead of piling
            // up copies.
            if (index < 0) {
                //no available input buffer, maybe encoder is full, retry a little later
                mDrainThreadHandler.removeCallbacks(mWriteAudioToCodecRunnable);
                mDrainThreadHandler.postDelayed(mWriteAudioToCodecRunnable, 10);
                return;
            }

            ByteBuffer inputBuffer = inputBuffers[index];
            int inputLength = inputBuffer.remaining();
            int size;
            boolean dataLeft = false;
            //calculate size of current available audio data
            if (mAudioBufferWriteIndex >= mAudioBufferReadIndex) {
                size = mAudioBufferWriteIndex - mAudioBufferReadIndex;
            } else {
                size = mAudioBufferWriteIndex + (mAudioBuffer.length - mAudioBufferReadIndex);
            }

            // Only one input buffer's worth is sent now; dataLeft makes the runnable repost itself
            // for the rest.
            if (size > inputLength) {
                //too much data, limit size to input buffer
                Logger.INSTANCE.w(TAG, "input buffer too small," + Integer.toString(size) + ":" + Integer.toString(inputLength));
                size = inputLength;
                dataLeft = true;
            }

            // Duration of these bytes in microseconds; it becomes the gap to the next buffer's
            // pts.
            long ts = calculateTimeStamp(size);
            // Only takes effect if mProgressMode already holds this value, because setProgressMode
            // accepts only the other two modes.
            if (mProgressMode == ExMediaEncoder.PROGRESS_WHEN_DATA_SEND_TO_CODEC) {
                mTotalRecordTime += ts;
                _progress();
            }

            //now put data into input buffer
            if (size != 0) {
                int firstPart = 0;//first read data length
                int secondPart = 0;
                // Split read across the end of the ring: with length 88200, read index 88000 and
                // size 400, the first 200 bytes come from index 88000 and the next 200 from index
                // 0.
                if (mAudioBufferReadIndex + size > mAudioBuffer.length) {
                    firstPart = mAudioBuffer.length - mAudioBufferReadIndex;
                    secondPart = size - firstPart;
                } else {
                    firstPart = size;
                }
                if (firstPart != 0)
                    inputBuffer.put(mAudioBuffer, mAudioBufferReadIndex, firstPart);
                if (secondPart != 0)
                    inputBuffer.put(mAudioBuffer, 0, secondPart);
            }

            // Advanced before the lock is notified, so a waiting writeAudioData sees the freed
            // room.
            mAudioBufferReadIndex = (mAudioBufferReadIndex + size) % mAudioBuffer.length;
            // Bytes remain, so this buffer is queued without END_OF_STREAM and the runnable is
            // posted again at once. The flag goes only on the chunk that empties the ring.
            if (dataLeft) {
                //need to write more data to codec
                Logger.INSTANCE.d(TAG, "some audio data left");
                mAudioEncoder.queueInputBuffer(index, 0, size, mAudioTimeStamp, 0);
                //run again
                mDrainThreadHandler.removeCallbacks(mWriteAudioToCodecRunnable);
                mDrainThreadHandler.post(mWriteAudioToCodecRunnable);
            } else {
                if (mNoMoreAudio) {
                    mAudioStreamEOS = true;
                    Logger.INSTANCE.d(TAG, "queue last audio buffer:" + mAudioTimeStamp);
                    mAudioEncoder.queueInputBuffer(index, 0, size, mAudioTimeStamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mAudioEncoder.queueInputBuffer(index, 0, size, mAudioTimeStamp, 0);
                }
            }

            // Advanced after queueing, so each buffer's pts is the start time of its own samples;
            // _start resets it to 0.
            mAudioTimeStamp += ts;

            //notify write lock
            synchronized (mAudioBufferLock) {
                mAudioBufferLock.notify();
            }
        }
    };
    /**
     * Posted by videoAvailableSoon to drain video output on the drain thread.
     */
    private Runnable mDrainVideoRunnable = new Runnable() {
        @Override
        public void run() {
            drain(TYPE_VIDEO);
        }
    };
    /**
     * Posted by audioAvailableSoon each time audio input has been queued.
     */
    private Runnable mDrainAudioRunnable = new Runnable() {
        @Override
        public void run() {
            drain(TYPE_AUDIO);
        }
    };

    /**
     * Volatile so values written by the setters on the caller thread are seen on the drain thread.
     */
    private volatile boolean mIsRecordVideo;
    private volatile boolean mIsRecordAudio;
    private Runnable mPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            _prepare();
        }
    };
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            _start();
        }
    };
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            _stop();
        }
    };
    /**
     * Ring buffer of PCM bytes sized in _prepare. Read and write indexes are equal only when it is
     * empty, because writeAudioData always leaves at least one byte free; both are -1 until
     * prepare.
     */
    byte[] mAudioBuffer;
    int mAudioBufferReadIndex = -1;
    int mAudioBufferWriteIndex = -1;
    /**
     * Monitor that writeAudioData waits on for room and that the audio runnable notifies after
     * consuming data.
     */
    private Object mAudioBufferLock = new Object();
    /**
     * Stops stop from posting _stop twice; only _start clears it.
     */
    private boolean mStopping;
    private long mAudioTimeStamp;
    /**
     * Milliseconds. A value not greater than 0 makes _progress use MAX_DURATION;
     * calculateVideoCapacity uses it as is.
     */
    private long mMaxDuration = -1;// max record time duration in millisecond
    private boolean mExceedMaxDuration = false;
    /**
     * Set by _stop under mNoMoreAudioLock. From then on writeAudioData no longer publishes bytes,
     * and the runnable flushes what is left with END_OF_STREAM.
     */
    private volatile boolean mNoMoreAudio;
    private Object mNoMoreAudioLock = new Object();
    /**
     * True between onAudioShouldStart and onAudioShouldStop, and gates writeAudioData.
     */
    private boolean mAudioStarted = false;
    /**
     * Handshake for stopSync: _onStop sets the flag and notifies under the lock.
     */
    private volatile boolean mRecordStopped;
    private Object mRecordStopLock = new Object();
    /**
     * Set and notified once a prepareAndStart runnable has finished, whether prepare succeeded or
     * not.
     */
    private volatile boolean mRecordPrepareAndStarted;
    private Object mRecordPrepareAndStartLock = new Object();
    private int mProgressMode = PROGRESS_WHEN_DATA_ENCODED;

    /**
     * When true, _onStop creates new encoders at once through tryPreLoadCodec.
     */
    private boolean mEnablePreLoadCodec = false;
    /**
     * Guards releasing and clearing mVideoEncoder.
     */
    private Object mVideoReleaseLock = new Object();
    /**
     * Fair lock held across prepareAndStart's prepare and start, and while codecs are released, so
     * setup and release on different threads do not interleave.
     */
    private ReentrantLock mediaCodecLock = new ReentrantLock(true);

    public void setVideoCallback(VideoCallback mVideoCallback) {
        this.mVideoCallback = mVideoCallback;
    }

    public void setAudioCallback(AudioCallback mAudioCallback) {
        this.mAudioCallback = mAudioCallback;
    }

    /**
     * Waiting for the first frame, recording and stopping all count; drain and the audio runnable
     * do nothing outside these states.
     */
    public boolean isRecording() {
        return mState == STATE_WAITTING_FRAME || mState == STATE_RECORDING || mState == STATE_STOPPING;
    }

    /**
     * Sets only the formats; init must still run before addCallback or any posting method.
     */
    public ExMediaEncoder() {
        Logger.INSTANCE.d(TAG, "new Encoder");
        mVideoFormat = new MediaFormat();
        mAudioFormat = new MediaFormat();
        setDefaultFormat();
    }

    /**
     * mCallbacks exists only between init and release.
     */
    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Defaults: H.264 from a Surface at 15 Mbps, 30 fps and a key frame every second; AAC LC at
     * 44100 Hz, mono, 156 kbps, with input buffers of up to 16384 bytes. Both streams are enabled.
     */
    private void setDefaultFormat() {
        mVideoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 15000000);
        mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Must match the frame rate above; setVideoFrameRate keeps the two in step.
        mHalfFrameDelta = 1000 * 1000 / 30 / 2;
        mVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mAudioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 156000);
        mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        mIsRecordVideo = true;
        mIsRecordAudio = true;
    }

    /**
     * Spins until the drain thread is alive before taking its looper, then sets STOPPED so prepare
     * is allowed.
     */
    public void init() {
        mDrainThread = new HandlerThread("DrainThread");
        mDrainThread.start();
        while (true) {
            if (mDrainThread.isAlive())
                break;
            Logger.INSTANCE.d(TAG, "waiting for thread to run");
        }
        mDrainThreadHandler = new Handler(mDrainThread.getLooper());
        mCallbacks = new ArrayList<Callback>();
        mState = STATE_STOPPED;
        mVideoFrameQueue = new ExEncodeQueue(5);
        mAudioFrameQueue = new ExEncodeQueue(10);
    }

    public void setWaittingStopTime(long milliseconds) {
        mWaittingStopTime = milliseconds;//in milliseconds
    }

    /**
     * Releases any codecs and muxer first, then clears every pending runnable before quitSafely,
     * so queued audio or drain work is dropped rather than run. The join waits for a runnable
     * already in progress to finish.
     */
    public void release() {
        Logger.INSTANCE.d(TAG, "release");
        tryReleasePreLoadedCodec();

        if (mState == STATE_RELEASED || mDrainThread == null) {
            Logger.INSTANCE.w(TAG, "Encoder already released");
            return;
        }
        mDrainThreadHandler.removeCallbacksAndMessages(null);
        if (mDrainThread != null) {
            mDrainThread.quitSafely();
        }
        Logger.INSTANCE.d(TAG, "drain thread quit safely");
        try {
            if (mDrainThread != null)
                mDrainThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.INSTANCE.d(TAG, "drain thread joined");
        mDrainThread = null;

        mDrainThreadHandler = null;
        mCallbacks = null;
        mState = STATE_RELEASED;
    }

    /**
     * Read when the ring buffer is sized in _prepare and for every timestamp calculation, so it
     * must not change during a recording.
     */
    public void setAudioBytesPerSample(int bytesPerAudioSample) {
        mBytesPerAudioSample = bytesPerAudioSample;
    }

    public void setAudioChannels(int channelCount) {
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
    }

    public void setAudioSamplingRate(int sampleRate) {
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    }

    public void setOutputFile(String path) {
        mOutputFilePath = path;
    }

    /**
     * Keeps the half-frame shift in step: at 60 fps it is 1000000 / 60 / 2 = 8333 µs. A rate of 0
     * throws ArithmeticException from the integer division.
     */
    public void setVideoFrameRate(int frameRate) {
        mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mHalfFrameDelta = 1000 * 1000 / frameRate / 2;
    }

    public void setVideoRotation(int degree) {
        mRotation = degree;
    }

    public void setVideoEncodingBitRate(int bitrate) {
        mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    }

    /**
     * Rounds to the nearest multiple of 16, with remainders up to 7 rounded down and 8 or more
     * rounded up: 1080 becomes 1088, 1030 becomes 1024 and 1087 becomes 1088.
     */
    private int toMultipleOf16(int d) {
        int extra = d % 16;
        if (extra != 0) {
            if (extra <= 7)
                d -= extra;
            else
                d += (16 - extra);
        }
        return d;
    }

    /**
     * The values are stored exactly as given.
     */
    public void setVideoSize(int width, int height) {
        mVideoFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mVideoFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
    }

    public Size getVideoSize() {
        int width = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        return new Size(width, height);
    }

    /**
     * Read by _prepare, _start, drain and releaseEncoder, so change it only while stopped.
     */
    public void setRecordVideo(boolean b) {
        mIsRecordVideo = b;
    }

    public void setRecordAudio(boolean b) {
        mIsRecordAudio = b;
    }

    /**
     * Tears down codecs and a muxer that may only have been created or configured. It first calls
     * _onStop with RECORD_NOT_YET_START, which stops the audio source, tells listeners and wakes
     * stopSync but skips onVideoShouldStop. Every codec step swallows IllegalStateException,
     * because stop fails on a codec that was never started.
     */
    public void tryReleasePreLoadedCodec() {
        if (mVideoEncoder != null) {
            Logger.INSTANCE.d(TAG, "release onStop");
            _onStop(ErrorCode.STOP_ERROR_RECORD_NOT_YET_START);
            Logger.INSTANCE.d(TAG, "release onStop end");

            synchronized (mVideoReleaseLock) {
                Logger.INSTANCE.d(TAG, "release preLoaded video encoder");
                try {
                    // Waits until a running prepare and start on the drain thread lets the codecs
                    // go; finally unlocks only when the lock is held.
                    mediaCodecLock.lockInterruptibly();
                    if (mVideoEncoder != null) {
                        mVideoEncoder.stop();
                        mVideoEncoder.release();
                        Logger.INSTANCE.d(TAG, "release mVideoEncoder");
                    }
                } catch (IllegalStateException e) {
                    Logger.INSTANCE.d(TAG, "release video throw IllegalStateException");
                } catch (InterruptedException e) {
                    Logger.INSTANCE.d(TAG, "release video throw InterruptedException");
                } finally {
                    if (mediaCodecLock.isHeldByCurrentThread())
                        mediaCodecLock.unlock();
                }
                mVideoEncoder = null;
            }
            if (mVideoInputSurface != null) {
                mVideoInputSurface.release();
                mVideoInputSurface = null;
            }
        }


        // Same as the video path but without mVideoReleaseLock. The lock wait lets a running
        // prepareAndStart finish before its codec is stopped.
        if (mAudioEncoder != null) {
            Logger.INSTANCE.d(TAG, "release preLoaded audio encoder");
            try {
                mediaCodecLock.lockInterruptibly();
                if (mAudioEncoder != null) {
                    mAudioEncoder.stop();
                    mAudioEncoder.release();
                    Logger.INSTANCE.d(TAG, "release mAudioEncoder");
                }
            } catch (IllegalStateException e) {
                Logger.INSTANCE.d(TAG, "release audio throw IllegalStateException");
            } catch (InterruptedException e) {
                Logger.INSTANCE.d(TAG, "release video throw InterruptedException");
            } finally {
                if (mediaCodecLock.isHeldByCurrentThread())
                    mediaCodecLock.unlock();
            }
            mAudioEncoder = null;
        }

        // Waits at most 100 ms for queued muxer writes before the muxer is stopped.
        if (mMuxerThread != null) {
            mMuxerThread.quitSafely();
            try {
                mMuxerThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMuxerThread = null;
        }
        // stop throws when the muxer was never started, so release is tried separately either way.
        if (mMuxer != null) {
            Logger.INSTANCE.d(TAG, "release preLoaded muxer encoder");
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.d(TAG, "stop muxer throw exception");
            }
            try {
                mMuxer.release();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.d(TAG, "release muxer throw exception");
                e.printStackTrace();
            }
            mMuxer = null;
        }
    }

    /**
     * Creates the encoders ahead of time so a later _prepare only configures them. IOException
     * becomes a RuntimeException carrying only the message.
     */
    public void tryPreLoadCodec() {
        try {
            if (mVideoEncoder == null) {
                String type = mVideoFormat.getString(MediaFormat.KEY_MIME);
                Logger.INSTANCE.d(TAG, "preLoad video codec:" + type);
                mVideoEncoder = MediaCodec.createEncoderByType(type);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            if (mAudioEncoder == null) {
                String type1 = mAudioFormat.getString(MediaFormat.KEY_MIME);
                Logger.INSTANCE.d(TAG, "preLoad audio codec:" + type1);
                mAudioEncoder = MediaCodec.createEncoderByType(type1);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Asynchronous; the outcome arrives through onRecordPrepare on the drain thread.
     */
    public void prepare() {
        Logger.INSTANCE.d(TAG, "prepare");
        if (mState == STATE_RELEASED)
            throw new RuntimeException("encoder was released");
        mDrainThreadHandler.post(mPrepareRunnable);
    }

    private void _onPrepare(int errorCode) {
        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                mCallbacks.get(i).onRecordPrepare(errorCode);
            }
        }
    }

    /**
     * Runs only from STOPPED. It checks the path and free space, creates (or reuses preloaded) and
     * configures the enabled encoders, sizes the audio ring, and creates the muxer. It sets IDLE
     * and starts the muxer thread only after every step succeeds; any failure reports an error and
     * returns false with the state unchanged.
     */
    private boolean _prepare() {
        Logger.INSTANCE.d(TAG, "_prepare");
        if (mState != STATE_STOPPED) {
            Logger.INSTANCE.d(TAG, "PREPARE_ERROR_PREVIOUS_TASK_NOT_COMPLETED");
            _onPrepare(ErrorCode.PREPARE_ERROR_PREVIOUS_TASK_NOT_COMPLETED);
            return false;
        }
        //check file path exist
        File dir = new File(mOutputFilePath);
        while (dir != null) {
            if (dir.exists())
                break;
            dir = dir.getParentFile();
        }
        if (dir == null) {
            Logger.INSTANCE.d(TAG, "PREPARE_ERROR_ILLEGAL_OUTPUT_FILE_PATH");
            _onPrepare(ErrorCode.PREPARE_ERROR_ILLEGAL_OUTPUT_FILE_PATH);
            return false;
        }
        //NOTE:mOutputFilePath,mVideoFormat,mAudioFormat must be set before this

        //recalculate total needed capacity and check remaining storage space
        long capacity = calculateVideoCapacity();
        Logger.INSTANCE.d(TAG, "the output video would at most occupy about " + Float.toString(((float) capacity) / 1024 / 1024) + " mb");
        StatFs fileStats = new StatFs(dir.getPath());
        long availableStorage = fileStats.getAvailableBytes();
        Logger.INSTANCE.d(TAG, "available storage for video out path is " + Long.toString(availableStorage) + " bytes");
        // Example with defaults and a 60000 ms max duration: audio 156000 / 8 * 60000 / 1000 =
        // 1170000 and video 15000000 / 8 * 60 = 112500000, so 113670000 + 52428800 = 166098800
        // bytes must be free.
        if (capacity + STORAGE_AVALIABLE > availableStorage) {
            Logger.INSTANCE.d(TAG, "PREPARE_ERROR_STORAGE_NOT_ENOUGH");
            _onPrepare(ErrorCode.PREPARE_ERROR_STORAGE_NOT_ENOUGH);
            return false;
        }

        if (mIsRecordVideo) {
            try {
                Logger.INSTANCE.d(TAG, "create video encoder");
                if (mVideoEncoder == null) {
                    String type = mVideoFormat.getString(MediaFormat.KEY_MIME);
                    mVideoEncoder = MediaCodec.createEncoderByType(type);
                }
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "create video encoder throw exception");
                e.printStackTrace();
                _onPrepare(ErrorCode.ERROR_RUNTIME_EXCEPTION);
                return false;
            }
            Logger.INSTANCE.d(TAG, "configure video codec");
            try {
                // No surface is passed here; createVideoInputSurface has to be called after this
                // configure and before start, as MediaCodec requires.
                mVideoEncoder.configure(mVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "configure video codec throw exception");
                e.printStackTrace();
                _onPrepare(ErrorCode.ERROR_RUNTIME_EXCEPTION);
                return false;
            }
        }

        if (mIsRecordAudio) {
            //create audio data buffer
            //size at least can contain one second audio data
            int size = mBytesPerAudioSample * mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (mAudioBuffer == null || mAudioBuffer.length != size) {
                mAudioBuffer = new byte[size];
                Logger.INSTANCE.d(TAG, "audio buffer size:" + Integer.toString(size));
            }
            //reset audio buffer
            mAudioBufferReadIndex = 0;
            mAudioBufferWriteIndex = 0;

            try {
                Logger.INSTANCE.d(TAG, "create audio encoder");
                if (mAudioEncoder == null) {
                    String type = mAudioFormat.getString(MediaFormat.KEY_MIME);
                    mAudioEncoder = MediaCodec.createEncoderByType(type);
                }
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "create audio encoder throw exception");
                e.printStackTrace();
                _onPrepare(ErrorCode.ERROR_RUNTIME_EXCEPTION);
                return false;
            }
            Logger.INSTANCE.d(TAG, "configure audio codec");
            try {
                mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "configure video codec throw exception");
                e.printStackTrace();
                _onPrepare(ErrorCode.ERROR_RUNTIME_EXCEPTION);
                return false;
            }
        }
        try {
            Logger.INSTANCE.d(TAG, "create MediaMuxer:" + mOutputFilePath);
            mMuxer = new MediaMuxer(mOutputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The orientation hint has to be set before the muxer starts, which happens later in
            // drain.
            mMuxer.setOrientationHint(mRotation);
        } catch (IOException e) {
            Logger.INSTANCE.e(TAG, "create MediaMuxer throw exception");
            e.printStackTrace();
            // Releases encoders created so far, so the next prepare builds new ones; the state
            // remains STOPPED.
            if (mVideoEncoder != null) {
                synchronized (mVideoReleaseLock) {
                    mVideoEncoder.release();
                    mVideoEncoder = null;
                }
            }
            if (mAudioEncoder != null) {
                mAudioEncoder.release();
                mAudioEncoder = null;
            }
            _onPrepare(ErrorCode.ERROR_RUNTIME_EXCEPTION);
            return false;
        }

        //ready to start
        mState = STATE_IDLE;
        mMuxerThread = new HandlerThread("MuxerThread");
        mMuxerThread.start();
        mMuxerThreadHandler = new Handler(mMuxerThread.getLooper());

        _onPrepare(ErrorCode.NONE);
        return true;
    }

    /**
     * Asynchronous; a start without a successful prepare reports
     * START_ERROR_ENCODER_NOT_YET_PREPARED.
     */
    public void start() {
        Logger.INSTANCE.d(TAG, "start");
        if (mState == STATE_RELEASED)
            throw new RuntimeException("encoder was released");
        mDrainThreadHandler.post(mStartRunnable);
    }

    private void _onStart(int error) {
        Logger.INSTANCE.d(TAG, "_onStart:" + error);
        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                mCallbacks.get(i).onRecordStart(error);
            }
        }
    }

    /**
     * Prepare and start run in one drain-thread task under mediaCodecLock, so a
     * tryReleasePreLoadedCodec on another thread waits until both are done. The completion flag is
     * set even if prepare failed.
     */
    public void prepareAndStart() {
        Logger.INSTANCE.d(TAG, "prepareAndStart");
        if (mState == STATE_RELEASED)
            throw new RuntimeException("encoder was released");
        mDrainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaCodecLock.lock();
                    if (_prepare())
                        _start();
                } finally {
                    if (mediaCodecLock.isHeldByCurrentThread())
                        mediaCodecLock.unlock();
                }

                synchronized (mRecordPrepareAndStartLock) {
                    mRecordPrepareAndStarted = true;
                    mRecordPrepareAndStartLock.notify();
                }

            }
        });
    }

    /**
     * Returns without any callback when mVideoEncoder is null.
     */
    private void _start() {
        if (mVideoEncoder == null) return;
        Logger.INSTANCE.d(TAG, "_start");
        if (mState != STATE_IDLE) {
            Logger.INSTANCE.d(TAG, "START_ERROR_ENCODER_NOT_YET_PREPARED");
            _onStart(ErrorCode.START_ERROR_ENCODER_NOT_YET_PREPARED);
            return;
        }

        mVideoStarted = false;
        // With audio off the video producer starts at once; with audio on, the audio runnable
        // starts it when data first arrives.
        if (!mIsRecordAudio) {
            //if audio is disable, then only video left
            //so video should start now
            if (mIsRecordVideo && mVideoCallback != null) {
                mVideoStarted = true;
                mVideoCallback.onVideoShouldStart();
            }
        }

        // Stays waiting until drain writes the first frame of every enabled stream, and _stop
        // treats this state specially.
        mState = STATE_WAITTING_FRAME;
        mFirstAudioFrameWritted = false;
        mFirstVideoFrameWritted = false;
        mIsVideoEndOfStream = false;
        mIsAudioEndOfStream = false;
        mVideoCurrentEncodedTime = -1;
        mVideoStartEncodedTime = -1;
        mExceedMaxDuration = false;
        mStopping = false;
        if (mIsRecordVideo) {
            mVideoStreamEOS = false;
            // The input surface must already exist, since it cannot be created after start.
            mVideoEncoder.start();
        }

        if (mIsRecordAudio) {
            try {
                // A failure here is only logged, and the session goes on.
                mAudioEncoder.start();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "audio encoder start illegal exception");
            } catch (NullPointerException e) {
                Logger.INSTANCE.e(TAG, "audio encoder start null exception");
            }
            mAudioStreamEOS = false;
            mAudioTimeStamp = 0;
        }

        mTotalRecordTime = 0;
        mLastWaitTime = -1;
        mTotalWaitTime = 0;
        mNoMoreAudio = false;
        _onStart(ErrorCode.NONE);

        // The ring is emptied before the audio source is told to start, so writeAudioData, enabled
        // by mAudioStarted, begins from index 0.
        if (mIsRecordAudio) {
            mAudioBufferReadIndex = 0;
            mAudioBufferWriteIndex = 0;

            if (mAudioCallback != null) {
                Logger.INSTANCE.d(TAG, "onAudioShouldStart");
                mAudioCallback.onAudioShouldStart();
            } else {
                Logger.INSTANCE.w(TAG, "audio should start but callback not found");
            }
            mAudioStarted = true;
        }

    }

    /**
     * Posts _stop once per session; further calls return early until the next _start clears
     * mStopping.
     */
    public void stop() {
        Logger.INSTANCE.d(TAG, "stop");
        //check whether stop event already scheduled
        if (mStopping) {
            Logger.INSTANCE.d(TAG, "stop error");
            return;
        }
        mStopping = true;

        if (mState == STATE_RELEASED)
            throw new RuntimeException("encoder was released");
        mDrainThreadHandler.post(mStopRunnable);
    }

    /**
     * Blocks until _onStop sets mRecordStopped or about timeout ms pass; the loop re-checks
     * elapsed time after each wait. Called on the drain thread it would only wait out the timeout,
     * because _stop runs on that same thread.
     */
    public void stopSync(long timeout) {
        Logger.INSTANCE.d(TAG, "stopSync");
        if (mState == STATE_RELEASED)
            throw new RuntimeException("encoder was released");
        long startTime = System.currentTimeMillis();
        mRecordStopped = false;
        stop();
        synchronized (mRecordStopLock) {
            while (true) {
                if (mRecordStopped)
                    break;
                if (System.currentTimeMillis() - startTime > timeout) {
                    Logger.INSTANCE.e(TAG, "wait record stopped timeout!");
                    break;
                }
                Logger.INSTANCE.d(TAG, "wait record stopped lock");
                try {
                    mRecordStopLock.wait(timeout);
                } catch (InterruptedException e) {
                    Logger.INSTANCE.e(TAG, "wait record stop lock timeout");
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Returns false without waiting once the max duration was exceeded, since _progress has
     * already called stop; otherwise it waits up to 1000 ms.
     */
    public boolean stopSync() {
        if (mExceedMaxDuration) {
            return false;
        }

        //make sure wait stop until encoder stopped
        stopSync(1000);
        return true;
    }

    /**
     * Acts by state. While waiting for the first frame it retries until mWaittingStopTime has
     * passed. While recording it flushes audio and signals video end of stream. After an error it
     * releases and reports. In any other state it reports RECORD_NOT_YET_START.
     */
    private void _stop() {
        Logger.INSTANCE.d(TAG, "_stop");
        if (mState == STATE_WAITTING_FRAME) {
            Logger.INSTANCE.d(TAG, "waitting for first frame");
            //waitting for first frame,temporary stop is not supported
            if (mLastWaitTime < 0) {
                mLastWaitTime = System.currentTimeMillis();
            }
            long waitTime = System.currentTimeMillis();
            mTotalWaitTime += waitTime - mLastWaitTime;
            if (mTotalWaitTime >= mWaittingStopTime) {
                //time out
                handleStopTimeout();
                return;
            } else {
                //save last wait time
                mLastWaitTime = waitTime;
                //retry later
                mDrainThreadHandler.postDelayed(mStopRunnable, mRetryStopDelay);
            }
        } else if (mState == STATE_RECORDING) {
            //recording
            mState = STATE_STOPPING;

            //write last audio data to codec
            if (mIsRecordAudio) {
                // Setting the flag and posting the runnable under the same lock as
                // writeAudioData's index update means no bytes are published after the final flush
                // is scheduled.
                synchronized (mNoMoreAudioLock) {
                    mNoMoreAudio = true;
                    mDrainThreadHandler.removeCallbacks(mWriteAudioToCodecRunnable);
                    mDrainThreadHandler.post(mWriteAudioToCodecRunnable);
                }
            }

            if (mIsRecordVideo) {
                if (mVideoEncoder != null) {
                    try {
                        mVideoEncoder.signalEndOfInputStream();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                //perform last drain
                drain(TYPE_VIDEO);
                mVideoStreamEOS = true;
            }
        } else if (mState == STATE_ERROR) {
            Logger.INSTANCE.d(TAG, "STOP_ERROR_RUNTIME_EXCEPTION");
            // Drops pending audio and drain work before the codecs it would touch are released.
            mDrainThreadHandler.removeCallbacksAndMessages(null);
            releaseEncoder();
            _onStop(ErrorCode.ERROR_RUNTIME_EXCEPTION);
        } else {
            Logger.INSTANCE.d(TAG, "STOP_ERROR_RECORD_NOT_YET_START");
            _onStop(ErrorCode.STOP_ERROR_RECORD_NOT_YET_START);
        }
        Logger.INSTANCE.d(TAG, "end _stop");
    }

    /**
     * Order matters: the audio source stops first, then the video producer gets its duration, then
     * listeners are told, and finally stopSync is woken. Example duration: pts 1000000 to 6000000
     * µs gives 5000 ms; with no video frame written both are -1, which gives 0.
     */
    private void _onStop(int error) {
        Logger.INSTANCE.d(TAG, "_onStop:" + error);
        if (mAudioStarted) {
            //audio callback exist
            if (mAudioCallback != null) {
                Logger.INSTANCE.d(TAG, "onAudioShouldStop");
                mAudioCallback.onAudioShouldStop();
            } else {
                Logger.INSTANCE.d(TAG, "audio should stop but callback not found");
            }
            mAudioStarted = false;
        }
        if (mVideoStarted && mVideoCallback != null && error != ErrorCode.STOP_ERROR_RECORD_NOT_YET_START) {
            //we're recording a video now, pass the encoded duration so that video can know its duration
            long durationMs = (mVideoCurrentEncodedTime - mVideoStartEncodedTime) / 1000;
            mVideoCallback.onVideoShouldStop(durationMs, error);
            mVideoStarted = false;
        }

        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                if (mCallbacks.get(i) != null)
                    mCallbacks.get(i).onRecordStop(error);
            }
        }

        synchronized (mRecordStopLock) {
            mRecordStopped = true;
            mRecordStopLock.notify();
            Logger.INSTANCE.d(TAG, "notify record stopped lock");
        }

        if (mEnablePreLoadCodec) {
            tryPreLoadCodec();
        }
    }

    /**
     * Marks both input streams ended so the audio runnable and video drain stop feeding, then
     * sleeps 10 ms before releasing the codecs.
     */
    private void handleStopTimeout() {
        Logger.INSTANCE.d(TAG, "handle timeout");
        //manually set eos for each stream
        mVideoStreamEOS = true;
        mAudioStreamEOS = true;
        Logger.INSTANCE.d(TAG, "sleep 10 milliseconds");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.INSTANCE.d(TAG, "unsleep");

        releaseEncoder();
        Logger.INSTANCE.d(TAG, "STOP_ERROR_WAITTING_FIRST_FRAME_TIME_OUT");
        _onStop(ErrorCode.STOP_ERROR_WAITTING_FIRST_FRAME_TIME_OUT);
    }

    /**
     * Releases any previous surface first. It returns null when there is no encoder, or when
     * creation fails, in which case ERROR is set and stop is posted.
     */
    public Surface createVideoInputSurface() {
        if (mVideoInputSurface != null) {
            mVideoInputSurface.release();
            mVideoInputSurface = null;
        }
        if (mVideoEncoder == null)
            return null;
        try {
            mVideoInputSurface = mVideoEncoder.createInputSurface();
        } catch (IllegalStateException e) {
            mState = STATE_ERROR;
            stop();
        }
        return mVideoInputSurface;
    }

    private long calculateTimeStamp(int dataSize) {
        return calculateTimeStamp(dataSize, mBytesPerAudioSample, mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
    }

    /**
     * Microseconds for a PCM byte count: 4096 bytes at 2 bytes, 44100 Hz and 1 channel give 4096 *
     * 1000000 / 2 / 44100 / 1 = 46439. The 1000L keeps the product in long.
     */
    public static long calculateTimeStamp(int dataSize, int bytesPerSample, int samplingRate, int channelCount) {
        return dataSize * 1000L * 1000 / bytesPerSample / samplingRate / channelCount;
    }

    /**
     * Called from the audio source's thread. It waits for room, copies the bytes into the ring
     * after the write index, and then publishes them by advancing the index and posting the audio
     * runnable. Calls before start are ignored.
     */
    public void writeAudioData(byte[] buf, int size) {
        if (!mAudioStarted) return;
        //warn when a single write is larger than the whole audio buffer
        if (size > mAudioBuffer.length) {
            Logger.INSTANCE.w(TAG, "single buffer too large to queue in audio buffer");
        }
        synchronized (mAudioBufferLock) {
            //wait until there are enough room in audio buffer
            int availableSize;
            long waitStartTime = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - waitStartTime > MAX_WRITE_AUDIO_WAIT_TIME) {
                    //waited too long to write audio data, the data is discarded
                    Logger.INSTANCE.w(TAG, "may discard some audio data");
                    return;
                }
                // Free bytes leave one spare byte: with length 88200, write index 1000 and read
                // index 200, the room is 88200 - 1000 + 200 - 1 = 87399.
                if (mAudioBufferWriteIndex >= mAudioBufferReadIndex) {
                    availableSize = mAudioBuffer.length - mAudioBufferWriteIndex + mAudioBufferReadIndex - 1;
                } else {
                    availableSize = mAudioBufferReadIndex - mAudioBufferWriteIndex;
                }
                // A strict comparison, so the write index never catches up with the read index,
                // which would read as empty.
                if (availableSize > size)
                    break;
                //not enough room in audio buffer,write should wait
                Logger.INSTANCE.w(TAG, "audio buffer full,wait");
                try {
                    // Woken early by the audio runnable's notify; the outer loop enforces the
                    // overall 2000 ms limit.
                    mAudioBufferLock.wait(MAX_WRITE_AUDIO_WAIT_TIME);
                } catch (InterruptedException e) {
                    Logger.INSTANCE.e(TAG, "watting for audio buffer lock interrupted");
                    e.printStackTrace();
                    break;
                }
            }
        }

        //staged audio data to audio buffer
        int firstPart;
        int secondPart;
        // Wrapped write: with length 88200, write index 88000 and size 400, 200 bytes go at the
        // end and 200 at index 0.
        if (mAudioBufferWriteIndex + size <= mAudioBuffer.length) {
            firstPart = size;
            secondPart = 0;
        } else {
            firstPart = mAudioBuffer.length - mAudioBufferWriteIndex;
            secondPart = size - firstPart;
        }

        if (firstPart != 0)
            System.arraycopy(buf, 0, mAudioBuffer, mAudioBufferWriteIndex, firstPart);
        if (secondPart != 0)
            System.arraycopy(buf, firstPart, mAudioBuffer, 0, secondPart);

        synchronized (mNoMoreAudioLock) {
            // Once stopping has begun, the copied bytes are not published and are lost.
            if (mNoMoreAudio || mDrainThreadHandler == null)
                return;
            mAudioBufferWriteIndex = (mAudioBufferWriteIndex + size) % mAudioBuffer.length;
            mDrainThreadHandler.removeCallbacks(mWriteAudioToCodecRunnable);
            mDrainThreadHandler.post(mWriteAudioToCodecRunnable);
        }

        if (mProgressMode == PROGRESS_WHEN_DATA_RECEIVED) {
            long ts = calculateTimeStamp(size);
            mTotalRecordTime += ts;
            _progress();
        }
    }


    /**
     * Only the ENCODED and RECEIVED modes are accepted; anything else throws.
     */
    public void setProgressMode(int mode) {
        if (mode != PROGRESS_WHEN_DATA_ENCODED && mode != PROGRESS_WHEN_DATA_RECEIVED) {
            throw new RuntimeException("invalid progress mode");
        }
        mProgressMode = mode;
    }

    /**
     * Reports progress and then checks the limit. mExceedMaxDuration makes the stop one-shot, and
     * done later reports EXCEED_MAXIMUM_DURATION. Example: mMaxDuration 10000 ms gives a limit of
     * 10000000 µs.
     */
    private void _progress() {
        if (mExceedMaxDuration)
            return;

        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                mCallbacks.get(i).onRecordProgress(mTotalRecordTime);
            }
        }

        //see if encoded data exceed max duration, if exceed, stop it
        if (mTotalRecordTime > (mMaxDuration > 0 ? mMaxDuration * 1000 : MAX_DURATION * 1000)) {
            Logger.INSTANCE.d(TAG, "exceed max duration");
            mExceedMaxDuration = true;
            stop();
        }
    }

    private void _onVideoFileAvailable() {
        Logger.INSTANCE.d(TAG, "_onVideoFileAvailable");
        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.size(); i++) {
                mCallbacks.get(i).onVideoFileAvailable();
            }
        }
    }

    /**
     * Called by the video producer after it submits a frame. postAtFrontOfQueue puts the video
     * drain ahead of queued audio work; with audio off, progress uses the caller's time.
     */
    public void videoAvailableSoon(long totalRecordTime) {
        if (mDrainThreadHandler != null && mDrainThread.isAlive()) {
            mDrainThreadHandler.removeCallbacks(mDrainVideoRunnable);
            if (mDrainThreadHandler != null && mDrainThread.isAlive() && mDrainVideoRunnable != null)
                mDrainThreadHandler.postAtFrontOfQueue(mDrainVideoRunnable);
        }
        if (!mIsRecordAudio) {
            mTotalRecordTime = totalRecordTime;
            _progress();
        }
    }

    private void audioAvailableSoon() {
        if (mDrainThreadHandler != null) {
            mDrainThreadHandler.removeCallbacks(mDrainAudioRunnable);
            mDrainThreadHandler.post(mDrainAudioRunnable);
        }
    }

    /**
     * Runs with mediaCodecLock held. It stops and releases the encoders of the enabled streams,
     * then quits the muxer thread and waits up to 100 ms for queued writes. Only then does it stop
     * the muxer, which finalizes the file, and it resets the track flags and returns to STOPPED.
     */
    private void releaseEncoder() {
        mediaCodecLock.lock();
        Logger.INSTANCE.d(TAG, "releaseEncoder");
        if (mIsRecordVideo) {
            if (mVideoEncoder != null) {
                try {
                    Logger.INSTANCE.d(TAG, "stop video encoder");
                    mVideoEncoder.stop();
                } catch (IllegalStateException e) {
                    Logger.INSTANCE.e(TAG, "stop video encoder throw exception");
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    Logger.INSTANCE.d(TAG, "release muxer throw exception");
                    e.printStackTrace();
                }
                if (mVideoEncoder != null) {
                    Logger.INSTANCE.d(TAG, "release video encoder");
                    synchronized (mVideoReleaseLock) {
                        if (mVideoEncoder != null)
                            mVideoEncoder.release();
                        mVideoEncoder = null;
                    }
                }
            }
            if (mVideoInputSurface != null) {
                mVideoInputSurface.release();
                mVideoInputSurface = null;
            }
        }

        if (mIsRecordAudio) {
            if (mAudioEncoder != null) {
                try {
                    Logger.INSTANCE.d(TAG, "stop audio encoder");
                    mAudioEncoder.stop();
                } catch (IllegalStateException e) {
                    Logger.INSTANCE.e(TAG, "stop audio encoder throw exception");
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    Logger.INSTANCE.d(TAG, "release muxer throw exception");
                    e.printStackTrace();
                }

                if (mAudioEncoder != null) {
                    Logger.INSTANCE.d(TAG, "release audio encoder");
                    mAudioEncoder.release();
                    mAudioEncoder = null;
                }

            }
        }

        Logger.INSTANCE.d(TAG, "join muxer thread");
        mMuxerThread.quitSafely();
        try {
            mMuxerThread.join(100);
        } catch (InterruptedException e) {
            Logger.INSTANCE.e(TAG, "join muxer thread timeout");
            e.printStackTrace();
        }
        mMuxerThread = null;
        Logger.INSTANCE.d(TAG, "muxer thread joined");

        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "stop muxer throw exception");
                e.printStackTrace();
            } catch (NullPointerException e) {
                Logger.INSTANCE.d(TAG, "release muxer throw exception");
                e.printStackTrace();
            }
            try {
                mMuxer.release();
            } catch (IllegalStateException e) {
                Logger.INSTANCE.d(TAG, "release muxer throw exception");
                e.printStackTrace();
            } catch (NullPointerException e) {
                Logger.INSTANCE.d(TAG, "release muxer throw exception");
                e.printStackTrace();
            }
            mMuxer = null;
        }
        mIsAudioReady = false;
        mIsVideoReady = false;
        mIsMuxerStarted = false;
        mLastAudioPts = -1;
        mLastVideoPts = -1;
        mState = STATE_STOPPED;
        if (mediaCodecLock.isHeldByCurrentThread())
            mediaCodecLock.unlock();
    }

    /**
     * Runs from drain once every enabled stream has reached end of stream; pending runnables are
     * cleared first so none touch released codecs.
     */
    private void done() {
        Logger.INSTANCE.d(TAG, "done");
        mDrainThreadHandler.removeCallbacksAndMessages(null);
        releaseEncoder();
        if (mExceedMaxDuration) {
            _onStop(ErrorCode.STOP_ERROR_EXCEED_MAXIMUM_DURATION);
        } else {
            _onStop(ErrorCode.NONE);
        }
    }

    public void setMaxDuration(long duration) {
        mMaxDuration = duration;//in milliseconds
    }

    /**
     * Estimated bytes: bit rate / 8 * max duration in ms / 1000 for each enabled stream. The
     * division by 8 happens first in int arithmetic.
     */
    public long calculateVideoCapacity() {
        long capacity = 0;
        if (mIsRecordAudio) {
            capacity += mAudioFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 8 * mMaxDuration / 1000;
        }

        if (mIsRecordVideo) {
            capacity += mVideoFormat.getInteger(MediaFormat.KEY_BIT_RATE) / 8 * mMaxDuration / 1000;
        }

        return capacity;
    }

    /**
     * Pulls all ready output from one codec. It adds the track on a format change, starts the
     * muxer once the last enabled track is added, and hands data buffers to the frame queues. It
     * leaves the loop when the codec has nothing more unless that stream is stopping, and on end
     * of stream it calls done when all streams are finished. Codec failures set ERROR and stop.
     */
    private void drain(int dataType) {
        if (!isRecording()) {
            Logger.INSTANCE.d(TAG, "not in recording state:" + mState);
            return;
        }
        ByteBuffer[] encoderOutputBuffers;
        int encoderStatus;
        MediaCodec codec = null;
        if (dataType == TYPE_AUDIO && mIsRecordAudio) {
            // After the audio track is added but before the muxer starts, audio output stays in
            // the codec; the video branch drains it once the muxer starts.
            if (!mIsAudioReady || mIsMuxerStarted) {
                codec = mAudioEncoder;
            } else {
                //track added but muxer not started yet
                return;
            }
        } else if (dataType == TYPE_VIDEO && mIsRecordVideo) {
            if (mVideoStreamEOS)
                return;
            codec = mVideoEncoder;
            // The same hold applies to video until the audio track has been added.
            if (mIsVideoReady && !mIsMuxerStarted) {
                //track added but muxer not started yet
                return;
            }
        } else {
            throw new RuntimeException("error data type:" + Integer.toString(dataType));
        }

        //it may throw exception when media codec state stopped
        try {
            if (codec == null) {
                Logger.INSTANCE.d(TAG, "drain1 codec = " + codec);
                return;
            }
            // Array-based buffer access; the array is fetched again on OUTPUT_BUFFERS_CHANGED.
            encoderOutputBuffers = codec.getOutputBuffers();
        } catch (IllegalStateException e) {
            Logger.INSTANCE.e(TAG, "getOutputBuffers throw exception");
            e.printStackTrace();
            mState = STATE_ERROR;
            stop();
            return;
        }
        while (true) {
            // Per-buffer flag: 1 writes the sample and 0 drops it.
            int len = 0;//add actual encoded data or discard it,1 stand for add ,0 stand for discard
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            try {
                encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
            } catch (IllegalStateException e) {
                Logger.INSTANCE.e(TAG, "dequeueOutputBuffer throw exception");
                e.printStackTrace();
                mState = STATE_ERROR;
                stop();
                return;
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                //no output data available now
                if (dataType == TYPE_VIDEO) {
                    // While stopping, video keeps polling with no delay until its end-of-stream
                    // buffer arrives; audio does the same once its end of stream has been queued.
                    if (mState != STATE_STOPPING)
                        break;
                } else {
                    if (!mAudioStreamEOS)
                        break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                //there has been a change in the output buffers,so we have to validate reference
                if (codec == null) {
                    Logger.INSTANCE.d(TAG, "drain2 codec = " + codec);
                    break;
                }
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //this happen before any valid output buffers
                MediaFormat newFormat = codec.getOutputFormat();
                // Tracks have to be added before mMuxer.start, which is why samples are held back
                // until all enabled tracks exist.
                int trackIndex = mMuxer.addTrack(newFormat);
                if (dataType == TYPE_AUDIO) {
                    mIsAudioReady = true;
                    mAudioTrackIndex = trackIndex;
                    mAudioFrameQueue.setTrackIndex(trackIndex);
                    //audio was ready ,maybe video not started
                    if (!mIsVideoReady && mIsRecordVideo) {
                        //once video track ready,audio will also be drained
                        break;
                    }
                    //video was ready
                    Logger.INSTANCE.d(TAG, "start muxer");
                    mMuxer.start();
                    mIsMuxerStarted = true;
                    if (mIsRecordVideo) {
                        //drain all video data
                        drain(TYPE_VIDEO);
                    }
                } else {
                    mVideoTrackIndex = trackIndex;
                    mVideoFrameQueue.setTrackIndex(trackIndex);

                    mIsVideoReady = true;
                    if (!mIsAudioReady && mIsRecordAudio) {
                        break;
                    }
                    //audio was ready
                    Logger.INSTANCE.d(TAG, "start muxer");
                    mMuxer.start();
                    mIsMuxerStarted = true;
                    if (mIsRecordAudio) {
                        //drain all audio data
                        drain(TYPE_AUDIO);
                    }
                }
            } else if (encoderStatus < 0) {
                //this should not happen,just ignore it
                Logger.INSTANCE.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config data is dropped, since the track format given to addTrack already
                // carries it.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    //adjust buffer to where data start
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    if (dataType == TYPE_AUDIO) {
                        //audio time stamp must increasing ensured
                        if (bufferInfo.presentationTimeUs <= mLastAudioPts) {
                            Logger.INSTANCE.w(TAG, "wrong audio time stamp");
                        } else {
                            len = 1;
                            mLastAudioPts = bufferInfo.presentationTimeUs;
                        }
                    } else {
                        //video time stamp must increase, otherwise shift it by half a frame
                        if (bufferInfo.presentationTimeUs <= mLastVideoPts) {
                            Logger.INSTANCE.w(TAG, "wrong video time stamp");
                            mLastVideoPts = mLastVideoPts + mHalfFrameDelta;
                            bufferInfo.presentationTimeUs = mLastVideoPts;
                        } else {
                            mLastVideoPts = bufferInfo.presentationTimeUs;
                        }
                        len = 1;
                    }
                    // The video queue's total is checked for buffers of both streams. Reaching the
                    // limit sets ERROR, so _stop releases and reports ERROR_RUNTIME_EXCEPTION.
                    mVideoQueueSize = mVideoFrameQueue.getTotalFileSize();
                    long currentFileMaxSize = mFileMaxSize == 0 ? ExMediaEncoder.MAX_FILE_SIZE : mFileMaxSize;
                    if (mVideoQueueSize >= currentFileMaxSize) {
                        //maximum file size exceeded, stop directly
                        Logger.INSTANCE.d(TAG, "video size(4G) exceed limit");
                        //reset
                        mVideoFrameQueue.setTotalFileSize(0);
                        mState = STATE_ERROR;
                        stop();
                        return;
                    }

                    if (len != 0) {
                        if (dataType == TYPE_VIDEO) {
                            if (mVideoStartEncodedTime < 0) {
                                mVideoStartEncodedTime = bufferInfo.presentationTimeUs;
                            }
                            mVideoCurrentEncodedTime = bufferInfo.presentationTimeUs;
                            mVideoFrameQueue.cacheFrame(encoderOutputBuffer, bufferInfo);
                            mVideoFrameQueue.writeSampleData(mMuxer, mMuxerThreadHandler);

                            if (!mFirstVideoFrameWritted) {
                                Logger.INSTANCE.d(TAG, "first video frame writted");
                                mFirstVideoFrameWritted = true;
                                if (mFirstAudioFrameWritted || !mIsRecordAudio) {
                                    //we got all first frame now
                                    mState = STATE_RECORDING;
                                    _onVideoFileAvailable();
                                }
                            }
                        } else {
                            // Progress comes from audio pts, which start at 0 because
                            // mAudioTimeStamp does; it is reported only after the first video
                            // frame has been written.
                            if (mProgressMode == PROGRESS_WHEN_DATA_ENCODED) {
                                //record encoded time after muxer started
                                mTotalRecordTime = bufferInfo.presentationTimeUs;
                                if (mFirstVideoFrameWritted)
                                    _progress();
                            }
                            mAudioFrameQueue.cacheFrame(encoderOutputBuffer, bufferInfo);
                            mAudioFrameQueue.writeSampleData(mMuxer, mMuxerThreadHandler);
                            if (!mFirstAudioFrameWritted) {
                                Logger.INSTANCE.d(TAG, "first audio frame writted");
                                mFirstAudioFrameWritted = true;
                                if (mFirstVideoFrameWritted || !mIsRecordVideo) {
                                    //we got all first frame now
                                    mState = STATE_RECORDING;
                                    _onVideoFileAvailable();
                                }
                            }
                        }
                    }
                }

                //release buffer
                try {
                    // Skipped once the state has left the recording states, such as after a
                    // release; any exception is only logged.
                    if (isRecording())
                        codec.releaseOutputBuffer(encoderStatus, false);
                } catch (Exception e) {
                    Logger.INSTANCE.e(TAG, "not in the Executing state.");
                    e.printStackTrace();
                }

                // Checked after the buffer is returned to the codec, so done can release the codec
                // safely.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (mState != STATE_STOPPING) {
                        Logger.INSTANCE.w(TAG, "reached end of stream unexpectedly");
                    }
                    if (dataType == TYPE_VIDEO) {
                        //video stream finished
                        Logger.INSTANCE.d(TAG, "video stream finished");
                        mIsVideoEndOfStream = true;
                        mDrainThreadHandler.removeCallbacks(mDrainVideoRunnable);
                        if (mIsAudioEndOfStream || !mIsRecordAudio) {
                            done();
                        }
                    } else {
                        //audio stream finished
                        Logger.INSTANCE.d(TAG, "audio stream finished");
                        mIsAudioEndOfStream = true;
                        mDrainThreadHandler.removeCallbacks(mDrainAudioRunnable);
                        if (mIsVideoEndOfStream || !mIsRecordVideo) {
                            done();
                        }
                    }
                    Logger.INSTANCE.d(TAG, "break due to eof");
                    break;
                }
            }
        }
    }

    public void setFileMaxSize(long maxSize) {
        mFileMaxSize = maxSize;
    }

    /**
     * Result codes passed to onRecordPrepare, onRecordStart, onRecordStop and onVideoShouldStop;
     * NONE means success.
     */
    public static class ErrorCode {
        public static final int NONE = 0;
        public static int PREPARE_ERROR_PREVIOUS_TASK_NOT_COMPLETED = 1;
        public static int STOP_ERROR_WAITTING_FIRST_FRAME_TIME_OUT = 2;
        public static int STOP_ERROR_RECORD_NOT_YET_START = 3;
        public static int PREPARE_ERROR_HARDWARE_ENCODE_UNSUPPORTED = 4;//media encoder not supported
        public static int START_ERROR_ENCODER_NOT_YET_PREPARED = 5;//not in prepare state
        public static int PREPARE_ERROR_STORAGE_NOT_ENOUGH = 6;//storage space not enough
        public static int STOP_ERROR_EXCEED_MAXIMUM_DURATION = 7;//exceed max duration
        public static int PREPARE_ERROR_ILLEGAL_OUTPUT_FILE_PATH = 8;//file path is illeagl
        public static int ERROR_RUNTIME_EXCEPTION = 9;//runtime exception
        public static int STOP_ERROR_EXCEED_MAXIMUM_FILE_SIZE = 10;//exceed max file size
    }

    final public class AudioEncoder {
        public static final int AMR_NB = 1;
        public static final int AMR_WB = 2;
        public static final int AAC = 3;
        public static final int HE_AAC = 4;
        public static final int AAC_ELD = 5;
        public static final int VORBIS = 6;
    }

    final public class VideoEncoder {
        public static final int H263 = 1;
        public static final int H264 = 2;
        public static final int MPEG_4_SP = 3;
        public static final int VP8 = 4;
        public static final int VP9 = 5;
    }

    /**
     * Lifecycle listener. Prepare, start and stop results are usually delivered on the drain
     * thread, though tryReleasePreLoadedCodec calls onRecordStop on its caller's thread and
     * writeAudioData reports progress on the audio thread. Progress is in microseconds.
     * onVideoFileAvailable fires when every enabled stream has written its first frame.
     */
    public interface Callback {
        void onRecordPrepare(int error);

        void onRecordStart(int error);

        void onRecordStop(int error);

        void onRecordProgress(long encodedTimeUs);

        void onVideoFileAvailable();
    }

    /**
     * onVideoShouldStart tells the producer to begin drawing into the input surface;
     * onVideoShouldStop gives the written video duration in milliseconds.
     */
    public interface VideoCallback {
        void onVideoShouldStart();

        void onVideoShouldStop(long duration, int error);
    }

    /**
     * After onAudioShouldStart the source should feed writeAudioData until onAudioShouldStop.
     */
    public interface AudioCallback {
        void onAudioShouldStart();

        void onAudioShouldStop();
    }
}
