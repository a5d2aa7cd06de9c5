/*
 * Implements IRecorder on top of ExMediaEncoder: the constructor initializes the encoder with
 * video enabled, and most setters forward straight to it. enableAudioRecord wires in an
 * ExAudioRecorder, so the encoder's audio callback starts and stops capture and the captured PCM
 * flows back through writeAudioData. getWidth and getHeight report 0 until setVideoProfile runs
 * with a non-null profile.
 */
package com.elletia.feature.media;

import android.media.AudioFormat;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

public class ExMediaRecorder implements IRecorder{
    private static final String TAG = "ExMediaRecorder";
    int mRecordWidth;
    int mRecordHeight;
    private ExMediaEncoder  mEncoder;

    public ExMediaRecorder() {
        mEncoder = new ExMediaEncoder();
        mEncoder.init();
        mEncoder.setRecordVideo(true);
    }

    @Override
    public void setVideoProfile(CamcorderProfile profile) {
        // A null profile leaves the encoder settings and the reported width and height unchanged.
        if (profile == null) {
            return;
        }
        mEncoder.setVideoSize(profile.videoFrameHeight, profile.videoFrameWidth);
        mEncoder.setVideoEncodingBitRate(profile.videoBitRate);
        mEncoder.setVideoFrameRate(profile.videoFrameRate);
        // Width and height are read back from the encoder, so they report the size the encoder
        // holds after the call rather than the profile's fields.
        Size size = mEncoder.getVideoSize();
        mRecordWidth = size.width;
        mRecordHeight = size.height;

    }

    @Override
    public void setMaxDuration(long durationInMs) {

        mEncoder.setMaxDuration(durationInMs);
    }

    @Override
    public void setRecordMaxSize(long maxFileSizeInByte) {
        mEncoder.setFileMaxSize(maxFileSizeInByte);
    }

    @Override
    public void setOutputFile(String file) {
        mEncoder.setOutputFile(file);
    }

    @Override
    public void setOnInfoListener(final OnExInfoListener onInfoListener) {
        // One listener object serves as both the general callback and the video callback.
        mEncoder.addCallback(onInfoListener);
        mEncoder.setVideoCallback(onInfoListener);
    }

    @Override
    public void setRecordRotation(int orientation) {
        mEncoder.setVideoRotation(orientation);
    }

    @Override
    public void prepare() {
        mEncoder.setWaittingStopTime(500);
        mEncoder.setProgressMode(1);
    }

    @Override
    public Surface getInputSurface() {
        return mEncoder.createVideoInputSurface();
    }

    @Override
    public void videoAvailableSoon(long expectTimeInMs) {
        mEncoder.videoAvailableSoon(expectTimeInMs);
    }

    private ExAudioRecorder mAudioRecord;
    @Override
    public void enableAudioRecord(boolean enable) {
        mEncoder.setRecordAudio(enable);
        if (!enable) {
            return;
        }

        // These parameters (mono, 44100 Hz, 2 bytes per sample) must stay in step with the
        // ExAudioRecorder set up below, which captures mono 16-bit PCM at the same rate.
        mEncoder.setAudioChannels(1);
        mEncoder.setAudioSamplingRate(44100);
        mEncoder.setAudioBytesPerSample(2);
        mEncoder.setAudioCallback(new ExMediaEncoder.AudioCallback() {
            @Override
            public void onAudioShouldStart() {
                // Reads the field when the callback fires, so it uses the ExAudioRecorder assigned
                // below. Each call that enables audio replaces that recorder with a new one.
                mAudioRecord.start();
            }

            @Override
            public void onAudioShouldStop() {
                mAudioRecord.stop();
            }
        });
        mAudioRecord = new ExAudioRecorder();
        mAudioRecord.setSampleRate(44100);
        mAudioRecord.setChannelCount(1);
        mAudioRecord.setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mAudioRecord.setCallback(new ExAudioBase.Callback() {
            @Override
            public void onAudioStart(int state) {
                // 3: 录音已成功开始
                if (state != 3){
                    // If capture fails to start, the encoder is stopped, but only when it is
                    // already recording.
                    if (mEncoder.isRecording()) {
                        mEncoder.stop();
                    }
                }
            }

            @Override
            public void onAudioData(byte[] buffer, int size) {
                mEncoder.writeAudioData(buffer, size);
            }
        });
    }

    @Override
    public void start() {
        mEncoder.prepareAndStart();
    }

    @Override
    public boolean stop() {
        // Returns the encoder's synchronous stop result to the caller.
        return mEncoder.stopSync();
    }

    @Override
    public void release() {
        mEncoder.release();
    }

    @Override
    public int getWidth() {
        return mRecordWidth;
    }

    @Override
    public int getHeight() {
        return mRecordHeight;
    }
}
