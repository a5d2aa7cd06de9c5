/*
 * Contract for a muxer that takes an output path, registers a video and an audio track from their
 * MediaFormat, and writes encoded samples for each. It also reports file size and the first and
 * current frame times per track, and returns a Long from close.
 */
package com.elletia.feature.media.nova

import android.media.MediaCodec
import android.media.MediaFormat

import java.nio.ByteBuffer

interface IMediaMuxer {

    fun getCurrentFileSize(): Long
    fun setVideoRotation(rotation: Int)
    fun prepare()
    fun setOutputPath(path: String)
    fun addVideoTrack(format: MediaFormat): Int
    fun addAudioTrack(format: MediaFormat) : Int
    fun start()
    fun writeVideoData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
    fun writeAudioData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
    fun close() : Long
    fun getVideoFirstFrameTime(): Long
    fun getVideoCurrentFrameTime(): Long
    fun getAudioFirstFrameTime(): Long
    fun getAudioCurrentFrameTime(): Long
    fun isMuxer(): Boolean
}
