/*
 * Recording contract that covers configuration (video profile, duration and size limits, output
 * file, listener, rotation, audio), the input Surface, start, a stop that reports success,
 * release, and the recorded frame size.
 */
package com.elletia.feature.media;

import android.media.CamcorderProfile;
import android.view.Surface;

public interface IRecorder {
    void setVideoProfile(CamcorderProfile profile);

    void setMaxDuration(long durationInMs);

    void setRecordMaxSize(long maxFileSizeInByte);

    void setOutputFile(String file);

    void setOnInfoListener(OnExInfoListener onInfoListener);

    void setRecordRotation(int orientation);

    void prepare();

    Surface getInputSurface();

    void videoAvailableSoon(long registerTimeInMs);

    void enableAudioRecord(boolean enable);

    void start();

    boolean stop();

    void release();

    public int getWidth();
    public int getHeight();
}
