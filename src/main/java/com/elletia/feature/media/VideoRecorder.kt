/*
 * Base for video recorders: it tracks a recording state and runs a main-looper timer that reports
 * elapsed time to the listener. It also builds output file names and VideoInfo records, and
 * formats durations for display. Subclasses supply prepare, start, stop and release, and Builder
 * picks one of three subclasses by RecorderType. Subclasses must set startTime and state to
 * STATE_RECORDING before the first updateRecordingTime call, because every tick measures from
 * startTime. On stop they call removeRecordingTimeMessage so no tick is left pending.
 */
package com.elletia.feature.media

import android.location.Location
import android.media.CamcorderProfile
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.Surface
import com.elletia.camera.media.MediaManager
import com.elletia.feature.media.nova.MediaRecordFactory
import com.elletia.library.util.Logger
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

abstract class VideoRecorder : Handler.Callback {

    /**
     * The timer checks this on every tick, so moving it away from STATE_RECORDING ends the tick
     * loop at the next message.
     */
    var state: State = State.STATE_IDLE
        get() = field
        set(value) {
            field = value
        }
        
    /**
     * Must be set before getSecondFormatString is called in time-lapse mode, because that branch
     * dereferences it with !!.
     */
    var profile: CamcorderProfile? = null

    /**
     * Bound to the main looper with this class as callback, so the ticks and the listener calls
     * they make run on the main thread.
     */
    protected val handler = Handler(Looper.getMainLooper(), this)
    protected var startTime: Long = 0
    protected var onVideoRecordListener: OnVideoRecordListener? = null
    protected var onVideoRecordListener2: OnVideoRecordListener2? = null
    protected var timeLapseMode = false
    protected var videoNameFormat: String = VIDEO_NAME_FORMAT

    /**
     * Returning false lets the Handler's own handleMessage run as well; the base Handler does
     * nothing there.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == MSG_UPDATE_TIME) {
            updateRecordingTime()
        }
        return false
    }

    /**
     * In STATE_RECORDING each call reports the elapsed time and schedules the next tick, 200 ms
     * ahead in time-lapse mode and 1000 ms otherwise. In STATE_STOPPING it reports 0 once and
     * schedules nothing. Only onVideoRecordListener is notified here, not onVideoRecordListener2.
     */
    protected fun updateRecordingTime() {
        if (state == State.STATE_RECORDING) {
            val duration = System.currentTimeMillis() - startTime
            onVideoRecordListener?.onRecordUpdate(duration)
            if (timeLapseMode) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_LAPSE_UPDATE_DELAY)
            } else {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, VIDEO_TIME_UPDATE_DELAY)
            }
        } else if (state == State.STATE_STOPPING) {
            onVideoRecordListener?.onRecordUpdate(0)
        }
    }

    protected fun removeRecordingTimeMessage() {
        if (handler.hasMessages(MSG_UPDATE_TIME)) {
            handler.removeMessages(MSG_UPDATE_TIME)
        }
    }

    /**
     * Creates the camera directory if it is missing and ignores the mkdirs result. The name is the
     * time formatted with videoNameFormat in the default locale, plus ".mp4".
     */
    protected fun generateVideoFileName(videoTimeMillis: Long): String {
        val dir = File(MediaManager.CAMERA_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val dateFormat = SimpleDateFormat(videoNameFormat, Locale.getDefault())
        val filename = dateFormat.format(videoTimeMillis)
        return "${dir.absolutePath}/$filename$VIDEO_OUTPUT_FORMAT"
    }

    protected fun getVideoInfo(startTime: Long, 
                               stopTime: Long, 
                               durationMs: Long,
                               filePath: String?,
                               width: Int, 
                               height: Int,
                               location: Location? = null): VideoInfo {
        // Uses the same pattern as generateVideoFileName, so displayName matches the file name
        // when both use the same start time.
        val dateFormat = SimpleDateFormat(videoNameFormat, Locale.getDefault())
        val title = dateFormat.format(startTime)
        // dateTaken is in milliseconds and dateModified in seconds. size is 0 for a null or empty
        // path. A non-positive durationMs falls back to stopTime - startTime, so durationMs 0,
        // start 1000 and stop 6500 give 5500.
        return VideoInfo(
            title = title,
            displayName = "$title$VIDEO_OUTPUT_FORMAT",
            dateTaken = startTime,
            dateModified = startTime / 1000,
            mineType = VIDEO_MIME_TYPE,
            data = filePath,
            width = width,
            height = height,
            size = if (!TextUtils.isEmpty(filePath)) File(filePath).length() else 0,
            duration = if (durationMs > 0) durationMs else stopTime - startTime,
            location = location
        )
    }

    fun getSecondFormatString(videoTime: Long, timelapsed: Boolean): String {
        val hour: Long
        val minute: Long
        val sec: Long
        return if (timelapsed) {
            // videoTime / 200 is integer division. For videoTime 70000 at 30 fps: 350 / 30 × 1000
            // = 11666 ms, giving sec 11 and (11666 - 11000) / 10 = 66, so "00:00:11:66". The last
            // field is hundredths of a second.
            var milli = ((videoTime / 200).toDouble() / profile!!.videoFrameRate * 1000).toLong()
            sec = milli / 1000
            hour = sec / 3600
            minute = (sec % 3600) / 60
            val s = sec % 60
            milli = (milli - sec * 1000) / 10
            Logger.d(TAG, "hour=$hour  minute=$minute  sec=$s  milli=$milli")
            String.format("%02d:%02d:%02d:%02d", hour, minute, s, milli)
        } else {
            // Here videoTime is taken as whole seconds, so 3725 formats as "01:02:05".
            sec = videoTime
            hour = sec / 3600
            minute = (sec % 3600) / 60
            val s = sec % 60
            Logger.d(TAG, "hour=$hour  minute=$minute  sec=$s")
            String.format("%02d:%02d:%02d", hour, minute, s)
        }
    }

    abstract fun prepare(params: RecordParams)

    abstract fun reset()

    abstract val surface: Surface?

    abstract fun setMaxDuration(duration: Long)

    abstract fun setMaxFileSize(filesize: Long)

    abstract fun startRecord()

    abstract fun stopRecord(): Boolean

    abstract fun release()

    /**
     * The empty body means subclasses that don't override this ignore rotation updates.
     */
    open fun updateCurrentRecordRotation(rolation: Int) {
        // no-op
    }

    /**
     * Deletes only zero-length files. A missing file also reports length 0, but its delete returns
     * false, so nothing is logged.
     */
    fun cleanEmptyFile(fileName: String?) {
        if (!TextUtils.isEmpty(fileName)) {
            val f = File(fileName)
            if (f.length() == 0L && f.delete()) {
                Logger.d(TAG, "Empty video file deleted: $fileName")
            }
        }
    }

    /**
     * A close failure is printed and not rethrown, so callers can't tell it happened.
     */
    fun closeFileDescriptor(mPfd: ParcelFileDescriptor?) {
        if (null != mPfd) {
            try {
                mPfd.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    interface OnVideoRecordListener {
        fun onRecordStart()
        fun onRecordError(error: Int)
        fun onRecordUpdate(duration: Long)
        fun onRecordFinish(videoInfo: VideoInfo, resultType: Int)
    }

    interface OnVideoRecordListener2 {
        fun onRecordSuccess(videoInfo: VideoInfo, recordCode: MediaRecordFactory.CodeEnum)
        fun onRecordError(error: Int)
        fun onRecordUpdate(duration: Long)
        fun onRecordStart()
        fun onRecordStop()
    }

    data class VideoInfo(
        var title: String? = null,
        var displayName: String? = null,
        var dateTaken: Long = 0,
        var dateModified: Long = 0,
        var mineType: String? = null,
        var data: String? = null,
        var width: Int = 0,
        var height: Int = 0,
        var size: Long = 0,
        var duration: Long = 0,
        var location: Location? = null
    )

    /**
     * Only STATE_RECORDING and STATE_STOPPING change what updateRecordingTime does; the other
     * states make it a no-op.
     */
    enum class State {
        STATE_IDLE,
        STATE_PREPARE,
        STATE_PENDING,
        STATE_RECORDING,
        STATE_STOPPING
    }

    /**
     * timeLapseMode is the only val, so it is fixed once the params are built. maxDuration
     * defaults to MAX_DURATION.
     */
    data class RecordParams(
        var quality: Int = CamcorderProfile.QUALITY_1080P,
        var recordAudio: Boolean = true,
        var videoWidth: Int = 0,
        var videoHeight: Int = 0,
        var maxDuration: Int = MAX_DURATION,
        var maxSize: Long = 0,
        var captureRate: Double = 0.0,
        var rotation: Int = 90,
        var path: String? = null,
        var fileDescriptor: ParcelFileDescriptor? = null,
        var recorderRender: VideoRecorderRender? = null,
        val timeLapseMode: Boolean = false,
        var location: Location? = null,
        var videoNameFormat: String = VIDEO_NAME_FORMAT
    )

    enum class RecorderType {
        NORMAL,
        TEXTURE,
        TEXTURE_NEW
    }

    /**
     * type defaults to NORMAL. The listener setters are private, so the listeners can only be set
     * through the fluent methods.
     */
    class Builder {
        private var type = RecorderType.NORMAL
        
        var onVideoRecordListener: OnVideoRecordListener? = null
            private set
            
        var onVideoRecordListener2: OnVideoRecordListener2? = null
            private set

        fun setRecordType(type: RecorderType) = apply {
            this.type = type
        }

        fun setOnVideoRecordListener(listener: OnVideoRecordListener) = apply {
            this.onVideoRecordListener = listener
        }

        fun setOnVideoRecordListener2(listener2: OnVideoRecordListener2) = apply {
            this.onVideoRecordListener2 = listener2
        }

        /**
         * Each subclass gets the builder itself, from which it can read the listeners.
         */
        fun build(): VideoRecorder {
            return when (type) {
                RecorderType.NORMAL -> VideoRecorderNormal(this)
                RecorderType.TEXTURE -> VideoRecorderTexture(this)
                RecorderType.TEXTURE_NEW -> VideoRecorderTextureNew(this)
            }
        }
    }

    companion object {
        const val TAG = "VideoRecorder"
        
        /**
         * The quoted prefix is a literal, so SimpleDateFormat emits it verbatim ahead of the date
         * and time fields.
         */
        const val VIDEO_NAME_FORMAT = "'VID'_yyyyMMdd_HHmmss"
        const val TIME_LAP_NAME_FORMAT = "'TIME_LAP'_yyyyMMdd_HHmmss"
        const val SLOW_MO_NAME_FORMAT = "'SLOW_MO'_yyyyMMdd_HHmmss"
        const val VIDEO_OUTPUT_FORMAT = ".mp4"
        const val VIDEO_MIME_TYPE = "video/mp4"
        
        const val ERROR_UNKNOWN = 100
        const val ERROR_HARDWARE = 101
        
        const val MSG_UPDATE_TIME = 1
        
        /**
         * These are the tick intervals used by updateRecordingTime in normal and time-lapse mode.
         */
        const val VIDEO_TIME_UPDATE_DELAY = 1000L
        const val TIME_LAPSE_UPDATE_DELAY = 200L
        
        const val MAX_DURATION = 60 * 60 * 1000 // 1 hour
        const val SLOW_MOTION_CAPTURE_RATE = 120.0
    }
}
