/*
 * Wraps a MediaRecordFactory behind the VideoRecorder API so that frames drawn into its input
 * surface, plus optional audio, are recorded to a file. prepare configures audio, the
 * CamcorderProfile, the output path, rotation and a listener, then prepares the factory. The state
 * changes only in the factory callbacks: onRecordPrepare sets PREPARE, onRecordStart sets PENDING,
 * onRecordRecording sets RECORDING and onRecordStop sets STOPPING. Only release sets it back to
 * IDLE. Calls must therefore go prepare, wait for the prepare callback, then startRecord,
 * stopRecord and release.
 */
package com.elletia.feature.media

import android.media.CamcorderProfile
import android.text.TextUtils
import android.view.Surface

import com.elletia.feature.media.nova.IRecordFactory
import com.elletia.feature.media.nova.MediaRecordFactory
import com.elletia.library.util.Logger

/**
 * 纹理录制使用OpenGL渲染
 * 1,目前接口为可以录制音频，也可以录制视频的视频录制
 * 2,视频的图像需要通过surface渲染
 * 3,视频的图像可以通过getSurface获取渲染的surface
 * Builder需要传入OnVideoRecordListener2接口
 */
class VideoRecorderTextureNew(val builder: VideoRecorder.Builder) : VideoRecorder() {

    /**
     * A new instance is created by each prepare and cleared by release, so calls made outside that
     * window do nothing.
     */
    private var mediaRecorder: IRecordFactory? = null

    private var recordParams: RecordParams? = null
    private var path: String? = null

    init {
        // Each factory callback below is forwarded to this listener.
        onVideoRecordListener2 = builder.onVideoRecordListener2
    }

    override fun prepare(params: RecordParams) {
        // A second prepare without a release in between only logs an error.
        if (state == State.STATE_IDLE) {

            recordParams = params
            Logger.d(TAG, "video record texture prepare")

            mediaRecorder = MediaRecordFactory()
            //设置音频
            mediaRecorder!!.setEnable(true, recordParams?.recordAudio!!)

            //设置文件操作方式
            videoNameFormat = recordParams?.videoNameFormat!!

            //设置属性
            profile = CamcorderProfile.get(recordParams?.quality!!)
            // The requested size replaces the quality's default size only when both values are
            // nonzero, so 1280x0 keeps the default.
            if (recordParams?.videoWidth != 0 && recordParams?.videoHeight != 0) {
                profile?.videoFrameWidth = recordParams?.videoWidth!!
                profile?.videoFrameHeight = recordParams?.videoHeight!!
            }
            mediaRecorder!!.setVideoProfile(profile!!)

            //录制文件
            path = if (!TextUtils.isEmpty(recordParams?.path))
                // A null or empty path falls back to a name generated from the current time
                // through videoNameFormat.
                recordParams?.path
            else
                generateVideoFileName(System.currentTimeMillis())
            mediaRecorder!!.setOutputPath(path!!)

            //设置录制的角度
            mediaRecorder!!.setRecordRotation(recordParams?.rotation!!)

            //录制监听
            mediaRecorder!!.setOnRecordListener(OnRecordFactorListener())

            //准备录制
            mediaRecorder!!.prepare()
        } else {
            Logger.e(TAG, "the prepare state is error state:" + state)
        }
    }

    override fun startRecord() {
        // PREPARE is set only by the onRecordPrepare callback, so calling start before that
        // callback fires only logs an error.
        if (state == State.STATE_PREPARE) {
            Logger.d(TAG, "video record texture start record")
            mediaRecorder?.start()
        } else {
            Logger.e(TAG, "the start record state is error:" + state)
        }
    }

    /**
     * 调用录制的stop方法
     * @return 总是返回true
     */
    override fun stopRecord(): Boolean {
        // true is returned even when nothing is stopped because the state was wrong.
        if (state == State.STATE_RECORDING) {
            Logger.d(TAG, "video record texture stop record")
            mediaRecorder?.stop()
        } else {
            Logger.e(TAG, "the stop record state is error:" + state)
        }
        return true
    }

    override fun reset() {

    }

    /**
     * This works from any state and returns to IDLE, so that prepare can run again.
     */
    override fun release() {
        Logger.d(TAG, "video record texture release")
        mediaRecorder?.release()
        mediaRecorder = null
        state = VideoRecorder.State.STATE_IDLE
    }

    /**
     * The limit is passed to the factory only if a factory exists, meaning after prepare and
     * before release.
     */
    override fun setMaxDuration(maxDuration: Long) {
        mediaRecorder?.setMaxDuration(maxDuration)
    }

    override fun setMaxFileSize(maxFileSize: Long) {
        mediaRecorder?.setMaxFileSize(maxFileSize)
    }

    /**
     * 返回一个纹理渲染的surface
     */
    override val surface: Surface?
        get() = mediaRecorder?.inputSurface

    /**
     * This changes only the stored params, which onRecordStart and onRecordStop read; the rotation
     * given to the factory in prepare stays the same.
     */
    override fun updateCurrentRecordRotation(rotation: Int) {
        recordParams?.rotation = rotation
    }

    private inner class OnRecordFactorListener : MediaRecordFactory.OnRecordListener {

        override fun onRecordPrepare() {
            // The renderer receives the factory and profile before the state allows startRecord.
            recordParams?.recorderRender!!.setMediaRecorder(mediaRecorder!!)
            recordParams?.recorderRender!!.setProfile(profile!!)
            state = State.STATE_PREPARE
        }

        override fun onRecordStart() {
            // The renderer starts recording with the current rotation before listeners hear of the
            // start.
            recordParams?.recorderRender?.startRecorder(true, recordParams?.rotation!!)
            onVideoRecordListener2?.onRecordStart()
            state = State.STATE_PENDING
        }

        override fun onRecordRecording() {
            //当录制已经开启触发
            onVideoRecordListener2?.onRecordUpdate(0)
            state = State.STATE_RECORDING
        }

        override fun onRecordUpdate(currentDuration: Long) {
            onVideoRecordListener2?.onRecordUpdate(currentDuration)
        }

        override fun onRecordError(type: MediaRecordFactory.CodeEnum) {
            // Every error type is reported as -1, and the state stays unchanged.
            onVideoRecordListener2?.onRecordError(-1)
        }

        override fun onRecordStop() {
            //当录制已经停止的时候触发这个方法
            recordParams?.recorderRender?.startRecorder(false, recordParams?.rotation!!)
            onVideoRecordListener2?.onRecordStop()
            // The state stays STOPPING until release resets it.
            state = State.STATE_STOPPING
        }

        /**
         * The duration is (stopTime - startTime) / 1000, so frame times of 0 and 5,000,000 give
         * 5000 ms; the second time argument is the wall clock at success.
         */
        override fun onRecordSuccess(path: String, startTime: Long, stopTime: Long, type: MediaRecordFactory.CodeEnum) {
            //当录制成功的时候会回调这个方法
            // startTime and stopTime are the first and last frame times, in microseconds.
            onVideoRecordListener2?.onRecordSuccess(getVideoInfo(startTime, System.currentTimeMillis(), (stopTime - startTime) / 1000,
                    path, profile?.videoFrameWidth!!, profile?.videoFrameHeight!!, recordParams?.location), type)
        }
    }

    companion object {
        private val TAG = "VideoRecorderTexture"
    }
}
