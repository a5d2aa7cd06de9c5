/*
 * Drives a MediaRecorder that encodes video from a persistent input surface, with optional
 * microphone audio, into a file path or a file descriptor. Its state is shared with the
 * VideoRecorder base and moves between idle, prepare, recording and stopping. prepare configures
 * the recorder from RecordParams and a CamcorderProfile and stores those params. startRecord
 * re-runs prepare with the stored params before starting, so prepare must have run once first.
 * stopRecord and the limit callbacks end a take through stop, which reports file info to the
 * listener, while reset returns to idle and release also frees the recorder and surface.
 */
package com.elletia.feature.media

import android.annotation.SuppressLint
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.text.TextUtils
import android.util.Size
import android.view.Surface
import com.elletia.camera.util.LocationManager
import com.elletia.feature.media.VideoRecorder.State.STATE_IDLE
import com.elletia.feature.media.VideoRecorder.State.STATE_PREPARE
import com.elletia.feature.media.VideoRecorder.State.STATE_RECORDING
import com.elletia.feature.media.VideoRecorder.State.STATE_STOPPING
import com.elletia.library.util.Logger
import com.elletia.library.util.Logger.d
import java.io.IOException

/**
 * 视频录制
 */
class VideoRecorderNormal(builder: VideoRecorder.Builder) : VideoRecorder(), MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    /**
     * Created once per instance and reused across takes: reset returns it to its initial state,
     * and only release frees it.
     */
    private var mediaRecorder: MediaRecorder? = MediaRecorder()
    private var recordParams: RecordParams? = null
    /**
     * A persistent surface stays valid across prepare cycles; each prepare attaches it with
     * setInputSurface, so the producer can keep drawing into the same surface between takes until
     * release frees it.
     */
    override val surface: Surface = MediaCodec.createPersistentInputSurface()
    /**
     * Chosen in prepare and read by stop for the finish report, so stop relies on an earlier
     * prepare.
     */
    private var size: Size? = null
    /**
     * Null when a file descriptor is the target, which also makes getVideoDuration report 0.
     */
    var path: String? = null


    init {
        onVideoRecordListener = builder.onVideoRecordListener
    }

    /**
     * Accepted only from idle or stopping. From prepare it resets to idle and calls itself again,
     * so repeated calls rebuild the configuration; from recording it only logs. If the recorder's
     * prepare throws IOException, the params are still stored, the recorder is reset and the state
     * is left unchanged.
     */
    override fun prepare(params: RecordParams) {
        if (state != STATE_IDLE && state != STATE_STOPPING) {
            if (state == STATE_PREPARE) {
                reset()
                prepare(params)
            } else {
                d(TAG, "the prepare state is error")
            }
            return
        }
        d(TAG, "video record normal prepare")
        // MediaRecorder needs its setters in order: input surface and sources before the output
        // format, encoders and sizes after it, and prepare last.
        mediaRecorder!!.setInputSurface(surface)

        //声音
        if (params.recordAudio) {
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        }
        videoNameFormat = params.videoNameFormat
        d(TAG, "prepare params = $params")
        d(TAG, "prepare params.quality = " + params.quality)
        // Container format, frame rate, bit rates, audio settings and the default frame size all
        // come from the camcorder profile for the requested quality.
        profile = CamcorderProfile.get(params.quality)
        d(TAG, "prepare profile = " + profile)
        mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder!!.setOutputFormat(profile!!.fileFormat)
        mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder!!.setVideoFrameRate(profile!!.videoFrameRate)
        mediaRecorder!!.setVideoEncodingBitRate(profile!!.videoBitRate)

        mediaRecorder!!.setOnInfoListener(this)
        mediaRecorder!!.setOnErrorListener(this)
        // A rotation already stored on the kept params wins over the new one, e.g. after
        // updateCurrentRecordRotation(450) the stored 90 is used even if params.rotation is 0.
        if (recordParams?.rotation == null) {
            mediaRecorder?.setOrientationHint(params.rotation)
        } else {
            mediaRecorder?.setOrientationHint(recordParams!!.rotation!!)
        }

        if (params.recordAudio) {
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder?.setAudioChannels(profile!!.audioChannels)
            mediaRecorder?.setAudioSamplingRate(profile!!.audioSampleRate)
            mediaRecorder?.setAudioEncodingBitRate(profile!!.audioBitRate)
        }
        // A zero width or height means no explicit size, so 0x1080 falls back to the profile's
        // frame size.
        if (params.videoWidth == 0 || params.videoHeight == 0) {
            size = Size(profile!!.videoFrameWidth, profile!!.videoFrameHeight)
        } else {
            size = Size(params.videoWidth, params.videoHeight)
        }

        mediaRecorder?.setVideoSize(size!!.width, size!!.height)
        // Zero duration becomes one hour (3600000 ms); size and capture rate are only set when
        // nonzero.
        if (params.maxDuration != 0) {
            mediaRecorder?.setMaxDuration(params.maxDuration)
        } else {
            mediaRecorder?.setMaxDuration(3600000)
        }
        if (params.maxSize != 0L) {
            mediaRecorder?.setMaxFileSize(params.maxSize)
        }
        if (params.captureRate != 0.0) {
            mediaRecorder?.setCaptureRate(params.captureRate)
        }
        // Tags the file with the last known location, if any.
        val location = LocationManager.getLocation()
        location?.let {
            mediaRecorder?.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
        }
        // A descriptor in the params takes precedence over a path, and an empty path falls back to
        // a name generated from the current time.
        if (params.fileDescriptor == null) {
            path = if (!TextUtils.isEmpty(params.path)) {
                params.path
            } else {
                generateVideoFileName(System.currentTimeMillis())
            }
            mediaRecorder?.setOutputFile(path)
        } else {
            path = null
            mediaRecorder?.setOutputFile(params.fileDescriptor!!.fileDescriptor)
        }
        try {
            mediaRecorder?.prepare()
        } catch (e: IOException) {
            onVideoRecordListener?.onRecordError(101)
            recordParams = params
            mediaRecorder?.reset()
            return
        }
        recordParams = params
        state = STATE_PREPARE
    }

    /**
     * Re-prepares with the stored params first, so recordParams must already be set; the state
     * check catches a failed re-prepare. If start throws, 101 is reported and the state stays at
     * prepare.
     */
    override fun startRecord() {
        prepare(recordParams!!)
        if (state != STATE_PREPARE) {
            d(TAG, "the start record state is error")
            return
        }
        d(TAG, "video record normal start record")
        try {
            mediaRecorder?.start()
            state = STATE_RECORDING
            // Read by the recording-time updates and by the finish report; stop clears it.
            startTime = System.currentTimeMillis()
            updateRecordingTime()
            onVideoRecordListener?.onRecordStart()
        } catch (e: RuntimeException) {
            onVideoRecordListener?.onRecordError(101)
        }
    }

    /**
     * Only a take in progress can be stopped; its finish is reported with code 0.
     */
    override fun stopRecord(): Boolean {
        if (state != STATE_RECORDING) {
            d(TAG, "the stop record state is error")
            return false
        }
        d(TAG, "video record normal stop record")
        stop(0)
        return true
    }

    override fun setMaxDuration(duration: Long) {

    }

    override fun setMaxFileSize(maxSize: Long) {

    }

    override fun release() {
        // Only a prepared or stopped recorder is released. An empty output file is removed and the
        // descriptor closed.
        if (state != STATE_PREPARE && state != STATE_STOPPING) {
            d(TAG, "the release state is error")
            return
        }
        d(TAG, "video record normal release")
        cleanEmptyFile(path)
        closeFileDescriptor(recordParams?.fileDescriptor)
        mediaRecorder?.reset()
        mediaRecorder?.release()
        surface.release()
        state = STATE_IDLE
    }

    /**
     * Unlike release, this keeps the MediaRecorder and surface for reuse, and it acts only from
     * prepare; other states just log.
     */
    override fun reset() {
        if (state != STATE_PREPARE) {
            d(TAG, "the release state is error")
            return
        }
        d(TAG, "video record normal release")
        cleanEmptyFile(path)
        closeFileDescriptor(recordParams?.fileDescriptor)
        mediaRecorder?.reset()
        state = STATE_IDLE
    }

    /**
     * When a duration or size limit hits during recording, the take is finished with the limit's
     * info code, 800 or 801 is reported, and the recorder is prepared again from stopping so the
     * next startRecord can run.
     */
    override fun onInfo(recorder: MediaRecorder, what: Int, extra: Int) {
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> if (state == STATE_RECORDING) {
                d(TAG, "max time reached")
                stop(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                onVideoRecordListener?.onRecordError(800)
                prepare(recordParams!!)
            }
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> if (state == STATE_RECORDING) {
                d(TAG, "max file reached")
                stop(MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                onVideoRecordListener?.onRecordError(801)
                prepare(recordParams!!)
            }
            else -> {}
        }
    }

    /**
     * Only the unknown-error code is forwarded, as 100; the state is left unchanged.
     */
    override fun onError(recorder: MediaRecorder, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            onVideoRecordListener?.onRecordError(100)
        }
    }

    /**
     * Listeners are cleared before stop so no further callbacks arrive for this take. If stop
     * throws, the take is dropped: 101 is reported, an empty output is removed, the descriptor
     * closed and the recorder reset to idle.
     */
    private fun stop(code: Int) {
        try {
            mediaRecorder?.setOnErrorListener(null)
            mediaRecorder?.setOnInfoListener(null)
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
            Logger.d(TAG, "stop fail e=$e")
            onVideoRecordListener?.onRecordError(101)
            cleanEmptyFile(path)
            closeFileDescriptor(recordParams?.fileDescriptor)
            mediaRecorder?.reset()
            state = STATE_IDLE
            return
        }

        // startTime is copied before it is cleared so the report still carries the real start. The
        // duration is read back from the written file, which blocks while its metadata is parsed.
        val startTimeBackup = startTime
        startTime = 0
        state = STATE_STOPPING
        onVideoRecordListener?.onRecordFinish(getVideoInfo(
            startTimeBackup, System.currentTimeMillis(), getVideoDuration(
                path
            ), path, size!!.width, size!!.height, recordParams?.location
        ), code)
    }

    @SuppressLint("NewApi")
    private fun getVideoDuration(filePath: String?): Long {
        var duration: Long = 0
        if (filePath == null) return 0
        val mmr = MediaMetadataRetriever()
        val startTime = System.currentTimeMillis()
        try {
            mmr.setDataSource(filePath)
            duration =  mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            mmr.release()
        }
        val endTime = System.currentTimeMillis()
        d(TAG, "getVideoDuration duration = $duration , cost = ${(endTime - startTime)}")
        return duration
    }

    /**
     * Resets a prepared recorder and stores the rotation reduced below 360, e.g. 450 becomes 90,
     * so the next prepare with the stored params applies it.
     */
    override fun updateCurrentRecordRotation(rotation: Int) {
        reset()
        recordParams?.rotation = rotation % 360
    }
    companion object {
        private const val TAG = "VideoRecorderNormal"
    }

}
