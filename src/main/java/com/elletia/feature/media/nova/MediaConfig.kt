/*
 * Holds the recording settings for one capture: two Android MediaFormat objects, one for video and
 * one for audio, plus rotation, duration, file size and output path. The init block fills both
 * formats with defaults: H.264 video fed from a Surface at 15,000,000 bit/s, 30 frames/s and one
 * key frame per second, and mono AAC-LC audio at 44,100 Hz and 156,000 bit/s. The typed properties
 * read and write straight through to those formats, so each format object is the single store for
 * its values. Width and height are the only keys init leaves out, so setVideoSize must run before
 * the format is read for them.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodecInfo
import android.media.MediaFormat

class MediaConfig {

    /**
     * Kept outside videoFormat as a plain value, so changing it does not touch the format passed
     * to an encoder.
     */
    var videoRotation = 0

    /**
     * Replacing this object with a new MediaFormat drops every default set in init, and the typed
     * getters then read the new object.
     */
    var videoFormat = MediaFormat()

    var audioFormat = MediaFormat()

    var maxDurationTime: Long = DEFAULT_MAX_DURATION

    var maxFileSize: Long = DEFAULT_MAX_FILE_SIZE

    var outputPath: String = DEFAULT_OUTPUT_PATH

    /**
     * Each entry carries the MIME string that init stores under KEY_MIME; only H264 is used by
     * default.
     */
    enum class VideoTypeEnum(val type: String) {
        H263(MediaFormat.MIMETYPE_VIDEO_H263),
        H264(MediaFormat.MIMETYPE_VIDEO_AVC),
        MPEG4(MediaFormat.MIMETYPE_VIDEO_MPEG4),
        VP8(MediaFormat.MIMETYPE_VIDEO_VP8),
        VP9(MediaFormat.MIMETYPE_VIDEO_VP9)
    }

    /**
     * All three entries share the AAC MIME type and differ only in profile, which init writes
     * under KEY_AAC_PROFILE.
     */
    enum class AudioTypeEnum(val type: String, val profile: Int) {
        AAC(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectLC),
        AAC_ELD(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectELD),
        HE_AAC(MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectHE)
    }

    init {
        videoFormat.setString(MediaFormat.KEY_MIME, DEFAULT_VIDEO_TYPE.type)
        // COLOR_FormatSurface means the encoder takes its frames from an input Surface rather than
        // from byte buffers.
        videoFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT, DEFAULT_VIDEO_COLOR_FORMAT
        )
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_VIDEO_BIT_RATE)
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_VIDEO_FRAME_RATE)
        // An I-frame interval of 1 asks the encoder for a key frame about once per second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_VIDEO_I_FRAME_INTERVAL)

        audioFormat.setString(MediaFormat.KEY_MIME, DEFAULT_AUDIO_TYPE.type)
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, DEFAULT_AUDIO_TYPE.profile)
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_AUDIO_SAMPLE_RATE)
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_AUDIO_CHANNEL_COUNT)
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_AUDIO_BIT_RATE)
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_AUDIO_MAX_INPUT_SIZE)
    }

    /**
     * Width and height have no defaults, so videoWidth and videoHeight cannot be read
     * until this has been called.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, width)
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, height)
    }

    /**
     * The setter overwrites the default set in init; for example, assigning 8,000,000 replaces the
     * 15,000,000 in videoFormat.
     */
    var videoBitRate: Int
        get() = videoFormat.getInteger(MediaFormat.KEY_BIT_RATE)
        set(bitRate) = videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)

    var videoFrameRate: Int
        get() = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        set(frameRate) = videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)

    /**
     * The audio values are read-only here, so changing them means writing to audioFormat directly.
     */
    val audioSampleRate: Int
        get() = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

    val audioChannelCount: Int
        get() = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

    val audioBitRate: Int
        get() = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)

    val videoWidth: Int
        get() = videoFormat.getInteger(MediaFormat.KEY_WIDTH)

    val videoHeight: Int
        get() = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)

    companion object {
        private const val DEFAULT_VIDEO_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        private const val DEFAULT_VIDEO_BIT_RATE = 15000000
        private const val DEFAULT_VIDEO_FRAME_RATE = 30
        private const val DEFAULT_VIDEO_I_FRAME_INTERVAL = 1
        private val DEFAULT_VIDEO_TYPE = VideoTypeEnum.H264

        private const val DEFAULT_AUDIO_BIT_RATE = 156000
        private val DEFAULT_AUDIO_TYPE = AudioTypeEnum.AAC
        private const val DEFAULT_AUDIO_SAMPLE_RATE = 44100
        private const val DEFAULT_AUDIO_CHANNEL_COUNT = 1
        private const val DEFAULT_AUDIO_MAX_INPUT_SIZE = 16384

        private const val DEFAULT_OUTPUT_PATH = ""
        // 1 × 60 × 60 × 1000 gives 3,600,000.
        private const val DEFAULT_MAX_DURATION: Long = 1L * 60 * 60 * 1000

        // 4 × 1024 × 1024 × 1024 gives 4,294,967,296, which is 4 GiB if read as bytes; unlike the
        // other defaults this one is public.
        const val DEFAULT_MAX_FILE_SIZE: Long = 4L * 1024 * 1024 * 1024
    }
}
