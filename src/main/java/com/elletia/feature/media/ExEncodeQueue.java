/*
 * Holds encoded frames in a fixed ring between a producer that copies each frame in with
 * cacheFrame and a Handler thread that passes them to a MediaMuxer with writeSampleData, one frame
 * per post. Both sides share mReadIndex and mWriteIndex. mLock guards the full check and the read
 * advance, and it wakes a producer that is blocked. setTrackIndex must be called before the first
 * posted write, and totalFileSize keeps adding frame sizes until it is reset to zero.
 */
package com.elletia.feature.media;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Handler;

import com.elletia.library.util.Logger;

import java.nio.ByteBuffer;

public class ExEncodeQueue {
    private static final String TAG = "ExEncodeQueue";

    private int mTrackIndex;
    private long totalFileSize;

    private ByteBuffer mBuffers[];
    private MediaCodec.BufferInfo mBufferInfos[];
    private int mReadIndex = 0;
    private int mWriteIndex = 0;

    private Object mLock = new Object();
    /**
     * One slot always stays empty so that full can be told from empty, so a queue of size 4 holds
     * at most 3 frames.
     */
    ExEncodeQueue(int queueSize) {
        mBuffers = new ByteBuffer[queueSize];
        mBufferInfos = new MediaCodec.BufferInfo[queueSize];
    }

    public void setTrackIndex(int index) {
        mTrackIndex =index;
    }


    public void cacheFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        while (true) {
            synchronized (mLock) {
                // The queue is full when the write slot sits just behind the reader. For example,
                // with length 4, write 3 and read 0, (3+1)%4 == 0, so the producer waits until
                // writeSampleData advances mReadIndex and notifies.
                if ((mWriteIndex + 1) % mBuffers.length == mReadIndex) {
                    Logger.d(TAG, "encoded frame queue full(length:" + Integer.toString(mBuffers.length) + "),wait");
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            // Slot buffers are reused and grow only when they are too small; a 1000-byte frame
            // gets a 2000-byte direct buffer.
            if (mBuffers[mWriteIndex] == null || mBuffers[mWriteIndex].capacity() < info.size) {
                mBuffers[mWriteIndex] = ByteBuffer.allocateDirect(info.size * 2);
                Logger.d(TAG, "allocate buffer for frame");
            }
            mBuffers[mWriteIndex].rewind();
            mBuffers[mWriteIndex].put(buffer);
            // Stores the caller's BufferInfo object itself, not a copy of its fields.
            mBufferInfos[mWriteIndex] = info;
            mWriteIndex = (mWriteIndex + 1) % mBuffers.length;

            break;
        }
    }

    public void writeSampleData(final MediaMuxer muxer, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mWriteIndex == mReadIndex) {
                    Logger.d(TAG, "no data write to muxer:");
                    return;
                }

                long start = System.currentTimeMillis();
                try {
                    // The size is counted before the write, so a frame whose write throws still
                    // adds to the total.
                    totalFileSize+=mBufferInfos[mReadIndex].size;
                    muxer.writeSampleData(mTrackIndex, mBuffers[mReadIndex], mBufferInfos[mReadIndex]);
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "discard some encoded packet");
                    e.printStackTrace();
                }

                long spend = System.currentTimeMillis() - start;
                if (spend > 100) {
                    Logger.d(TAG, "write sample data block for " + Long.toString(spend) + " millisecond");
                }
                synchronized (mLock) {
                    mReadIndex = (mReadIndex + 1) % mBuffers.length;
                    mLock.notify();
                }
            }
        });
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    // 只允许重置为 0
    public void setTotalFileSize(long totalFileSize) {
        if (0 != totalFileSize) {
            return;
        }
        this.totalFileSize = totalFileSize;
    }
}
