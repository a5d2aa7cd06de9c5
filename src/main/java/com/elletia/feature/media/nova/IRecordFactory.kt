/*
 * Contract for a recorder set up with a camera profile, enabled tracks, size and duration limits,
 * output path and rotation, then driven by prepare, start, stop and release; it also receives
 * AvailableCallback notifications.
 */
package com.elletia.feature.media.nova

import android.media.CamcorderProfile
import android.view.Surface

interface IRecordFactory: AvailableCallback {
    val inputSurface: Surface?
    val width: Int
    val height: Int
    fun setVideoProfile(profile: CamcorderProfile)
    fun setEnable(audio: Boolean, video: Boolean)
    fun setMaxFileSize(size: Long)
    fun setMaxDuration(duration: Long)
    fun setOutputPath(path: String)
    fun prepare()
    fun start()
    fun setRecordRotation(rotation: Int)
    fun setOnInfoListener(listener: MediaRecordFactory.OnExInfoListener)
    fun setOnRecordListener(listener: MediaRecordFactory.OnRecordListener)
    fun stop()
    fun release()
}
