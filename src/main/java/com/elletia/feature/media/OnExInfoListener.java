/*
 * No-op implementation of both encoder callback interfaces, so a caller overrides only the events
 * it needs; ExMediaRecorder registers one instance for both.
 */
package com.elletia.feature.media;

public class OnExInfoListener implements
        ExMediaEncoder.Callback,
        ExMediaEncoder.VideoCallback{
    public void onRecordPrepare(int error) {
    }

    public void onRecordStart(int error) {

    }

    public void onRecordStop(int error) {

    }

    public void onRecordProgress(long millis) {}

    @Override
    public void onVideoShouldStart() {

    }

    @Override
    public void onVideoFileAvailable() {

    }

    @Override
    public void onVideoShouldStop(long time, int millis) {

    }
}
