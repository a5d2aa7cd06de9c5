/*
 * Wraps an IRecordFactory recorder as a VideoRecorder whose video arrives by GL drawing into the
 * recorder's input surface. State moves from IDLE or STOPPING to PREPARE in prepare, to PENDING in
 * startRecord, to RECORDING and STOPPING through the recorder's info callbacks, and back to IDLE
 * in release. Those callbacks also drive the VideoRecorderRender held in the record params,
 * binding it once prepared and switching its drawing on and off with the current rotation.
 */
package com.elletia.feature.media

import android.media.CamcorderProfile
import android.text.TextUtils
import android.view.Surface
import com.elletia.feature.media.VideoRecorder.State.STATE_IDLE
import com.elletia.feature.media.VideoRecorder.State.STATE_PENDING
import com.elletia.feature.media.VideoRecorder.State.STATE_PREPARE
import com.elletia.feature.media.VideoRecorder.State.STATE_RECORDING
import com.elletia.feature.media.VideoRecorder.State.STATE_STOPPING
import com.elletia.feature.media.nova.IRecordFactory
import com.elletia.feature.media.nova.MediaRecordFactory
import com.elletia.library.util.Logger
import java.io.IOException

class VideoRecorderTexture(val builder: VideoRecorder.Builder) : VideoRecorder() {

    private var mediaRecorder: IRecordFactory? = null
    private var recordParams: VideoRecorder.RecordParams? = null
    private var path: String? = null

    init {
        onVideoRecordListener = builder.onVideoRecordListener
    }

    override fun prepare(params: VideoRecorder.RecordParams) {
        // A new recorder is built only from IDLE or STOPPING; other states just log and keep the
        // current recorder.
        if (state != STATE_IDLE && state != STATE_STOPPING) {
            Logger.e(TAG, "the prepare state is error")
        } else {
            Logger.d(TAG, "video record texture prepare")
            mediaRecorder = MediaRecordFactory()
            mediaRecorder!!.setEnable(true, params.recordAudio)
            timeLapseMode = params.timeLapseMode
            videoNameFormat = params.videoNameFormat

            // The quality preset gives the base profile; width and height override it only when
            // both are nonzero.
            profile = CamcorderProfile.get(params.quality)
            if (params.videoWidth != 0 && params.videoHeight != 0) {
                profile?.videoFrameWidth = params.videoWidth!!
                profile?.videoFrameHeight = params.videoHeight!!
            }
            mediaRecorder!!.setVideoProfile(profile!!)
            // An empty or null path falls back to a name generated from the current time.
            path =
                if (TextUtils.isEmpty(params.path)) generateVideoFileName(System.currentTimeMillis())
                else params.path
            mediaRecorder!!.setOutputPath(path!!)
            mediaRecorder!!.setRecordRotation(params.rotation)
            mediaRecorder!!.setOnInfoListener(OnInfoListener())

            // On IOException error 101 is reported and state is left unchanged, so startRecord
            // will refuse to run.
            try {
                mediaRecorder!!.prepare()
            } catch (e: IOException) {
                onVideoRecordListener?.onRecordError(101)
                return
            }

            // Params are stored only after a successful prepare, because the info callbacks read
            // the render and rotation from them.
            this.recordParams = params
            state = STATE_PREPARE
        }

    }

    override fun setMaxDuration(duration: Long) {
        mediaRecorder?.setMaxDuration(duration)
    }

    override fun setMaxFileSize(size: Long) {
        mediaRecorder?.setMaxFileSize(size)
    }

    override fun startRecord() {
        if (state == STATE_PREPARE) {
            Logger.d(TAG, "video record texture start record")
            // Stays PENDING until the recorder calls onVideoShouldStart; the render does not draw
            // into the encoder before then.
            state = STATE_PENDING
            try {
                mediaRecorder?.start()
            } catch (e: IOException) {
                onVideoRecordListener?.onRecordError(101)
            }
        } else {
            Logger.e(TAG, "the start record state is error")
        }
    }

    override fun stopRecord(): Boolean {
        // PENDING is accepted too, so a start that has not yet reached its callback can still be
        // stopped.
        if (state == STATE_RECORDING || state == STATE_PENDING) {
            Logger.d(TAG, "video record texture stop record")
            try {
                mediaRecorder?.stop()
            } catch (e: Exception) {
                onVideoRecordListener?.onRecordError(101)
                return false
            }

            // True means stop was requested without an exception; the move to STOPPING and the
            // finish report arrive later through onVideoShouldStop.
            return true

        } else {
            Logger.e(TAG, "the stop record state is error:$state")
            return false
        }
    }

    override fun release() {
        Logger.d(TAG, "video record texture release")
        mediaRecorder?.release()
        mediaRecorder = null

        state = STATE_IDLE
    }

    override fun reset() {}

    override val surface: Surface?
        get() = mediaRecorder?.inputSurface

    override fun updateCurrentRecordRotation(rotation: Int) {
        recordParams?.rotation = rotation
        mediaRecorder?.setRecordRotation(rotation)
    }

    private inner class OnInfoListener : MediaRecordFactory.OnExInfoListener {

        override fun onRecordPrepare(resultCode: Int) {
            // Only a zero result binds the render to the recorder and its profile; other codes are
            // ignored here.
            if (resultCode == 0) {
                if (recordParams?.recorderRender != null && mediaRecorder != null) {
                    recordParams!!.recorderRender!!.setMediaRecorder(mediaRecorder!!)
                    recordParams!!.recorderRender!!.setProfile(profile!!)
                }
            }
        }

        /**
         * Recording time is counted from this callback, not from startRecord, and the render
         * begins drawing into the encoder.
         */
        override fun onVideoShouldStart() {
            state = STATE_RECORDING
            startTime = System.currentTimeMillis()
            recordParams?.recorderRender?.startRecorder(true, recordParams!!.rotation!!)
            updateRecordingTime()
            onVideoRecordListener?.onRecordStart()
        }

        override fun onVideoShouldStop(duration: Long, errorCode: Int) {
            Logger.d(TAG, "onVideoShouldStop error=$errorCode")
            state = STATE_STOPPING
            // The render stops drawing and resets its counters before the finish is reported with
            // duration, path and profile size.
            recordParams?.recorderRender?.startRecorder(false, recordParams!!.rotation!!)
            onVideoRecordListener?.onRecordFinish(
                getVideoInfo(
                    startTime, System.currentTimeMillis(), duration, path,
                    profile!!.videoFrameWidth, profile!!.videoFrameHeight,
                    recordParams?.location
                ), 0
            )
            updateRecordingTime()
            removeRecordingTimeMessage()
        }

        override fun onRecordStop(errorCode: Int) {
            onVideoRecordListener?.onRecordError(errorCode)
        }
    }

    companion object {

        private const val TAG = "VideoRecorderTexture"
    }

}
