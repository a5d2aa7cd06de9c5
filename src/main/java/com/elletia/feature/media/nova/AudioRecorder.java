/*
 * Captures microphone PCM with AudioRecord on an executor thread. Lifecycle events go to a
 * listener on the main thread, while each read buffer goes to the listener directly on the capture
 * thread. An AtomicInteger state moves from IDLE to PENDING in startRecord, to STARTING when run
 * begins, and to RECORDING once the warm-up read succeeds, with PAUSE and STOPPING in between; it
 * ends in DEAD after a stop, cancel, error or timeout. An instance is single-use, because only the
 * constructor sets IDLE. Subclasses supply the buffer type, and ofBytes builds the byte[] variant.
 */
package com.elletia.feature.media.nova;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elletia.library.util.Logger;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

abstract class AudioRecorder<Buffer> implements Runnable, android.os.Handler.Callback {

    private static final String TAG = "AudioRecorder";

    private static final int STATE_IDLE = 0;//空闲
    private static final int STATE_PENDING = 1;//正在等待 开始音频录制
    private static final int STATE_STARTING = 2;//正在开始音频录制
    private static final int STATE_RECORDING = 3;//正在录制中
    private static final int STATE_STOPPING = 4;//停止中
    private static final int STATE_DEAD = 5;//已经死亡
    private static final int STATE_PAUSE = 6;//暂停态

    private static final int MSG_TIMEOUT = 135790;

    /**
     * Used as a log prefix so that lines from several instances can be told apart.
     */
    private final String mId;

    private ThreadPoolExecutor AUDIO_RECORDER_EXECUTOR;
    private final Handler mMainHandler;
    private final AtomicInteger mState;
    /**
     * Monitor for pausing: the capture thread waits on it while paused, and resumeRecord and
     * stopRecord notify it.
     */
    private final Object mSign = new Object();
    private int mAudioSource;
    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;
    private int mBufferSize;
    private AudioRecord mAudioRecord;
    private long mCallStartRecordTime;
    private long mCallStopRecordTime;
    /**
     * Set when RECORDING begins; each update's timeMillis is measured from it.
     */
    private long mStartRecordTime;
    /**
     * Milliseconds of initial audio that the default branch of run discards.
     */
    private long mSkipTime;

    private final OnAudioRecordListener<Buffer> mOnAudioRecordListener;

    private AudioRecorder(ThreadPoolExecutor executor, int audioSource,
                          int sampleRateInHz, int channelConfig, int audioFormat,
                          int bufferSize, OnAudioRecordListener<Buffer> onAudioRecordListener) {
        AUDIO_RECORDER_EXECUTOR = executor;
        mId = generateId();
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        mState = new AtomicInteger(STATE_IDLE);
        mAudioSource = audioSource;
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSize = bufferSize;
        mOnAudioRecordListener = onAudioRecordListener;
    }

    /*
    * 生成实例的唯一ID用于区分
    * */
    private String generateId() {
        try {
            String name = toString();
            // Keeps the part of Object.toString after '@', for example Instance[1a2b3c]; any
            // exception falls back to UNKNOWN.
            return "Instance[" + name.substring(name.indexOf("@") + 1) + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return "UNKNOWN";
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        //handle音频录制超时
        if (msg.what == MSG_TIMEOUT && mState.get() == STATE_PENDING) {
            // Acts only while the task is still PENDING. Removing it from the executor queue stops
            // a queued task from running, and run's compare-and-set would fail anyway once the
            // state is DEAD.
            AUDIO_RECORDER_EXECUTOR.remove(this);
            onAudioRecordTimeout();
        }
        return false;
    }

    /**
     * 开始录制
     */
    public void startRecord() {
        startRecord(3000, 0L);
    }

    public void startRecord(long skipTime) {
        startRecord(3000, skipTime);
    }

    public void startRecord(long timeout, long skipTime) {
        Logger.d(TAG, mId + " startRecord() called with: timeout = [" + timeout + "] skip time = ["+ skipTime +"]");
        // Only an IDLE instance starts; later calls on the same instance are ignored because no
        // path returns to IDLE.
        if (mState.get() == STATE_IDLE) {
            mCallStartRecordTime = System.currentTimeMillis();
            mSkipTime = skipTime;
            mState.set(STATE_PENDING);
            AUDIO_RECORDER_EXECUTOR.execute(this);
            Message message = Message.obtain();
            message.what = MSG_TIMEOUT;
            // The timeout runs on the main looper: if run has not begun within timeout ms,
            // handleMessage cancels the task.
            mMainHandler.sendMessageDelayed(message, timeout);
        }
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        Logger.d(TAG, mId + " stopRecord() called" );
        mCallStopRecordTime = System.currentTimeMillis();
        int state = mState.get();
        // Tries to cancel a pending task before run claims it. If run won the race and moved to
        // STARTING, the state is read again so the task is stopped as a running capture.
        if (state == STATE_PENDING && !mState.compareAndSet(STATE_PENDING, STATE_DEAD)) {
            state = mState.get();
        }
        if (state == STATE_STARTING || state == STATE_RECORDING || state == STATE_PAUSE) {
            // Only signals the capture loop; run itself stops AudioRecord and reports
            // onAudioRecordStop.
            mState.set(STATE_STOPPING);
        } else {
            // Covers IDLE, a pending task just cancelled, and states already STOPPING or DEAD. The
            // task is dequeued, the timeout is dropped and a cancel is reported, so a second stop
            // during shutdown also reports cancel.
            mState.set(STATE_DEAD);
            AUDIO_RECORDER_EXECUTOR.remove(this);
            mMainHandler.removeMessages(MSG_TIMEOUT);
            onAudioRecordCancel();
        }

        synchronized (mSign) {
            // Wakes a capture thread that is waiting while paused, so it sees the new state.
            mSign.notifyAll();
        }
    }

    /**
     * 暂停录制
     */
    public void pauseRecord() {
        synchronized (mSign) {
            // Only RECORDING moves to PAUSE. Holding mSign keeps this consistent with the loop's
            // check-then-wait and with resumeRecord's notify.
            mState.compareAndSet(STATE_RECORDING, STATE_PAUSE);
        }
    }

    /**
     * 继续音频录制
     */
    public void resumeRecord() {
        synchronized (mSign) {
            mState.compareAndSet(STATE_PAUSE, STATE_RECORDING);
            mSign.notifyAll();
        }
    }

    private void onAudioRecordStart() {
        Logger.d(TAG, mId + " onAudioRecordStart() called: It takes " + (System.currentTimeMillis() - mCallStartRecordTime) + "ms to start record audio.");
        // If a stop arrived during start-up, the state is STOPPING and is left alone, so the loop
        // in run exits at once; the start callback is still posted.
        if (mState.get() == STATE_STARTING) {
            mState.set(STATE_RECORDING);
            mStartRecordTime = System.currentTimeMillis();
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnAudioRecordListener.onAudioRecordStart();
            }
        });
    }

    private void onAudioRecordTimeout() {
        Logger.d(TAG, mId + " onAudioRecordTimeout() called");
        mState.set(STATE_DEAD);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnAudioRecordListener.onAudioRecordTimeout();
            }
        });
    }

    private void onAudioRecordError() {
        Logger.d(TAG, mId + " onAudioRecordError() called");
        mState.set(STATE_DEAD);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnAudioRecordListener.onAudioRecordError();
            }
        });
    }

    private void onAudioRecordUpdate(final Buffer buffer, final int length, final long timeMillis) {
        // Runs on the capture thread, not the main thread, and passes the same reused buffer each
        // time, so the listener must use the data before returning.
        mOnAudioRecordListener.onAudioRecordUpdate(buffer, length, timeMillis);
    }

    private void onAudioRecordStop() {
        Logger.d(TAG, mId + " onAudioRecordStop() called: It takes " + (System.currentTimeMillis() - mCallStopRecordTime) + "ms to stop record audio.");
        mState.set(STATE_DEAD);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnAudioRecordListener.onAudioRecordStop();
            }
        });
    }

    /**
     * 取消录制
     */
    private void onAudioRecordCancel() {
        Logger.d(TAG, mId + " onAudioRecordCancel() called");
        mState.set(STATE_DEAD);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnAudioRecordListener.onAudioRecordCancel();
            }
        });
    }


    /**
     * A non-positive length checks nothing and counts as empty.
     */
    private boolean isBufferEmpty(byte[] buffer, int length) {
        for (int idx = 0; idx < length; idx++) {
            if (buffer[idx] != 0) {
                return false;
            }
        }
        return true;
    }
    /**
     * @see Runnable#run()
     */
    @Override
    public void run() {
        // Once run begins, the timeout no longer applies. If the state has already left PENDING
        // through a cancel or timeout, the compare-and-set below fails and no AudioRecord is
        // created.
        mMainHandler.removeMessages(MSG_TIMEOUT);

        try {
            //线程启动就挂
            if (!mState.compareAndSet(STATE_PENDING, STATE_STARTING)) {
                return;
            }

            //初始化mAudioRecord
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSize);

            //判断有没有初始化成功
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                onAudioRecordError();
                return;
            }

            mAudioRecord.startRecording();

            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                onAudioRecordError();
                return;
            }


            boolean hasData = true;

            final byte[] buffer = new byte[mBufferSize];
            // Warm-up differs by device model, and every branch discards the data it reads without
            // passing it to the listener.
            switch (Build.MODEL) {
                case "Meitu M4":
                case "Meitu M4s":
                    // 最多读 10 次，直到读到非空数据
                    int count = 0;
                    for (; count < 10; count++) {
                        if (!isBufferEmpty(buffer, mAudioRecord.read(buffer, 0, buffer.length))) {
                            break;
                        }
                    }
                    // True only if one of the ten reads had a non-zero byte.
                    hasData = count < 10;
                    break;
                case "A0001":
                case "HUAWEI TAG-TL00":
                    // One discarded read that must return a positive length.
                    hasData = mAudioRecord.read(buffer, 0, buffer.length) > 0;
                    break;
                case "A31":
                    // One discarded read whose result is not checked, so hasData stays true.
                    mAudioRecord.read(buffer, 0, buffer.length);
                    break;
                default:
                    // 丢弃开头 mSkipTime 毫秒的音频数据
                    long readSkipTime = 0L;
                    do {
                        // Reads are discarded until their total duration exceeds mSkipTime. At
                        // 44100 Hz a 3528-byte read lasts 40000 µs, so a 100 ms skip drops three
                        // reads and a 0 ms skip still drops one.
                        int readLen = mAudioRecord.read(buffer, 0, buffer.length);
                        if (readLen <= 0) {
                            hasData = false;
                            break;
                        }
                        readSkipTime += calculateTimeStamp(readLen);
                    } while (readSkipTime <= mSkipTime * 1000);
                    break;
            }

            if (hasData) {
                onAudioRecordStart();
            } else {
                onAudioRecordError();
                return;
            }

            final Buffer bufferT = createBuffer(mBufferSize);

            while (mState.get() == STATE_RECORDING || mState.get() == STATE_PAUSE) {
                synchronized (mSign) {
                    if (mState.get() == STATE_PAUSE) {
                        Logger.d(TAG, "Pause audio record.");
                        // After waking, one more read and update happen before the loop checks the
                        // state again.
                        mSign.wait();
                    }
                }
                int bufferReadResult = readBuffer(mAudioRecord, bufferT, mBufferSize);
                // Wall-clock milliseconds since mStartRecordTime, not derived from the sample
                // count.
                long timeMillis = System.currentTimeMillis() - mStartRecordTime;

                // Any negative error code ends recording with an error; other values reach the
                // listener as the length.
                if (bufferReadResult >= 0) {
                    onAudioRecordUpdate(bufferT, bufferReadResult, timeMillis);
                } else {
                    Logger.e(TAG, "audio record error");
                    onAudioRecordError();
                    return;
                }
            }

            mAudioRecord.stop();
            onAudioRecordStop();
        } catch (Exception e) {
            e.printStackTrace();
            onAudioRecordError();
        } finally {
            if (mAudioRecord != null) {
                mAudioRecord.release();
            }
        }
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public int getChannelConfig() {
        return mChannelConfig;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public int getSampleRateInHz() {
        return mSampleRateInHz;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    /**
     * Subclasses pick the buffer type; readBuffer returns AudioRecord's read result, and any
     * negative value ends capture with an error.
     */
    protected abstract Buffer createBuffer(int size);

    protected abstract int readBuffer(AudioRecord audioRecord, Buffer buffer, int size);

    // 按 16 位单声道 PCM 计算，返回微秒
    public Long calculateTimeStamp(int len) {
        // For example, 3528 bytes at 44100 Hz gives 1000000*3528/2/44100 = 40000 µs; integer
        // division truncates any remainder.
        return 1000000L * len / 2 / mSampleRateInHz / 1;
    }

    /**
     * Start, cancel, error, stop and timeout arrive on the main thread; onAudioRecordUpdate
     * arrives on the capture thread.
     */
    public interface OnAudioRecordListener<T> {

        void onAudioRecordStart();

        void onAudioRecordCancel();

        void onAudioRecordError();

        void onAudioRecordStop();

        void onAudioRecordTimeout();

        void onAudioRecordUpdate(T buffer, int length, long timeMillis);
    }

    public static AudioRecorder<byte[]> ofBytes(ThreadPoolExecutor executor, int audioSource,
                                                 int sampleRateInHz, int channelConfig, int audioFormat,
                                                 OnAudioRecordListener<byte[]> onAudioRecordListener) {
        // The buffer size is AudioRecord's minimum for these parameters, and the same size is used
        // for every read.
        return ofBytes(executor, audioSource, sampleRateInHz, channelConfig, audioFormat,
                AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat), onAudioRecordListener);
    }

    private static AudioRecorder<byte[]> ofBytes(ThreadPoolExecutor executor, int audioSource,
                                                 int sampleRateInHz, int channelConfig, int audioFormat,
                                                 int bufferSize, OnAudioRecordListener<byte[]> onAudioRecordListener) {

        return new AudioRecorder<byte[]>(executor, audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize, onAudioRecordListener) {

            @Override
            protected byte[] createBuffer(int bufferSize) {
                return new byte[bufferSize];
            }

            @Override
            protected int readBuffer(AudioRecord audioRecord, byte[] buffer, int size) {
                return audioRecord.read(buffer, 0, size);
            }
        };
    }
}
