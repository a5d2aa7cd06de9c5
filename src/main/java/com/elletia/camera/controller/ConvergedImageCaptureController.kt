/*
 * Drives still capture for a camera mode. Each shot queues a pre-capture delay, a capture stage
 * and a barrier on CameraStageManager, then runs a ConvergedImageCaptureCommand or
 * ScreenImageCaptureCommand through the executor. The controller is the command's listener and
 * passes the callbacks on to the outer listener. isCapturing blocks overlapping shots: a capture
 * call sets it, and it is cleared when the stage bails out, when completion brings no result, or
 * when the image receiver reports the save. init or initCaptureOnScreen must run before the
 * matching capture call, and setFirstFrameAvailable(true) must come before any capture is
 * accepted.
 */
package com.elletia.camera.controller

import android.media.MediaActionSound

import com.elletia.camera.CameraApplication
import com.elletia.camera.CameraStageManager
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.util.SoundPlayer
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.checkPlay
import com.elletia.camera.util.soundCheckPlay
import com.elletia.feature.render.ScreenFrameCapturer
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.MCameraCaptureSession
import com.elletia.library.mcamera.MCameraUtils
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.RequestTemplate
import com.elletia.library.mcamera.af.MeteringParameters
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageReceiver
import com.elletia.library.mcamera.capture.ImageReceiveListener
import com.elletia.library.mcamera.executor.CameraCommandExecutor
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.CCTState
import com.elletia.library.mcamera.util.ObservableProvider
import com.elletia.library.mcamera.util.Provider
import com.elletia.library.mcamera.util.UpdatableProvider
import com.elletia.library.util.Logger

/**
 * 用于控制拍照，使用{@link ConvergedImageCaptureCommand}进行拍照。
 * 主要内容如下：
 * 1. 初始化拍照指令。
 * 2. 使用指令拍照。
 * 3. 将拍照的结果回调给监听者。
 */
class ConvergedImageCaptureController(
        private val camera: CameraBase, // 用于获取相机信息。
        private
        val cameraCommandExecutor: CameraCommandExecutor,
        private val flashModeProvider: Provider<FlashMode>, // 闪光灯模式。
        private val takePictureSoundEnabled: Provider<Boolean>,
        private val meteringParametersProvider: UpdatableProvider<MeteringParameters>, // 测光参数。
        private val onConvergedImageCaptureListener: ConvergedImageCaptureCommand.OnConvergedImageCaptureListener, // 拍照回调的接收者。
        private val captureDelay: Long = 0,
        private val captureDelayBefore: Long = 0, // 预拍延时。
        private val autoFlashFireNeeded: Provider<Boolean> = Provider.instanceOf(true),
        private val screenFlash: Provider<Boolean> = Provider.instanceOf(false), // 屏幕闪光支持。
        private val cctStateProvider: Provider<CCTState> = Provider.instanceOf(CCTState.UNKNOWN),
        private val screenFlashTime: Long = DebugInfo.SCREEN_FLASH_TIME) : ConvergedImageCaptureCommand.OnConvergedImageCaptureListener {

    /**
     * Created on the first capture and reused for later shots, so captureDelayBefore is read once.
     */
    private var captureDelayer: CameraStageManager.Delayer? = null
    /**
     * Replaced on every shot; the completion callbacks and the stage's bail-out path open
     * whichever barrier is current.
     */
    private var captureBarrier: CameraStageManager.Barrier? = null

    /**
     * 是否需要等待 AF 收敛。触摸拍照时为 true，其它拍照时为 false。
     */
    private val waitForAFConvergence = UpdatableProvider(false)

    // 标记是否正在拍摄。
    @Volatile
    var isCapturing = false
        /**
         * Written from the capture methods, the command callbacks and a main-thread delayed task,
         * so it is volatile to keep writes visible across threads.
         */
        private set

    /**
     * 首帧是否已到达，未到达时不能拍照。
     */
    private var isFirstFrameAvailable = false

    /**
     * 是否需要等待 AE 收敛。
     */
    private val waitForAEConvergence = object : Provider<Boolean> {
        // Evaluated each time the command asks, so it follows the current flash mode and AF flag.
        // Example: a rear camera with AUTO and autoFlashFireNeeded false, outside touch capture,
        // gives false; a front camera with ON also gives false unless it is a touch capture.
        override fun get(): Boolean {
            val facingFront = camera.cameraInfo.cameraCharacteristics.isFacingFront()
            // 需要等待 AF 收敛时，或后置相机需要闪光时，需要等待 AE 收敛。
            return waitForAFConvergence.get() || !facingFront && when (flashModeProvider.get()) {
                FlashMode.OFF, FlashMode.TORCH -> {
                    false
                }

                FlashMode.ON -> {
                    true
                }

                FlashMode.AUTO -> {
                    autoFlashFireNeeded.get()
                }
            }
        }
    }

    private var captureCommand: ConvergedImageCaptureCommand? = null
    private var captureOnScreen: ScreenImageCaptureCommand? = null // 屏幕拍摄。

    /**
     * Created eagerly; after release() nulls it, the ?. call in onConvergedImageCaptureShutter
     * plays no system shutter sound.
     */
    private var mediaActionSound: MediaActionSound? = MediaActionSound()
    private var soundPlayer: SoundPlayer.Companion.Player? = null

    /**
     * 初始化相关数据。
     *
     * <br>
     *
     * 1. 给{@link imageReceiver}设置了图像保存监听接口。<br>
     * 2. 创建了{@link ConvergedImageCaptureCommand}。<br>
     * 3. 初始化{@link #isCapturing}为false。
     *
     * @param previewRequestTemplate 预览的请求。
     * @param captureRequestTemplate 拍摄的请求。
     * @param imageReceiver 接收拍摄的图像。
     */
    fun init(
            captureSession: MCameraCaptureSession,
            previewRequestTemplate: RequestTemplate,
            captureRequestTemplate: RequestTemplate,
            imageReceiver: ConvergedImageReceiver,
            onCaptureExposure: ObservableProvider<Boolean>?,
            flashEnabled: ObservableProvider<Boolean>?,
            onCaptureRotation: Provider<Int>? = null) {
        // Each init installs a fresh OnImageReceiveListener, whose save callbacks are what clear
        // isCapturing after a successful capture.
        imageReceiver.setImageReceiveListener(OnImageReceiveListener())
        // The command gets this controller as its listener, so every callback passes through the
        // overrides below before it reaches onConvergedImageCaptureListener. The AE and AF
        // providers are passed as live objects and read by the command when it needs them.
        captureCommand = ConvergedImageCaptureCommand(captureSession,
                previewRequestTemplate,
                captureRequestTemplate,
                imageReceiver,
                this,
                waitForAEConvergence,
                waitForAFConvergence,
                screenFlash,
                cctStateProvider,
                0,
                0,
                screenFlashTime,
                onCaptureExposure,
                flashEnabled,
                onCaptureRotation)
        // Clears a flag that an earlier session may have left set, so capture() is accepted again
        // on the new session.
        isCapturing = false
    }

    /**
     * 这里和上面一样，只是初始化了 ScreenImageCaptureCommand。
     */
    fun initCaptureOnScreen(
            captureSession: MCameraCaptureSession,
            previewRequestTemplate: RequestTemplate,
            screenCapturer: ScreenFrameCapturer,
            imageReceiver: ConvergedImageReceiver) {
        // Unlike init, this does not reset isCapturing.
        imageReceiver.setImageReceiveListener(OnImageReceiveListener())
        captureOnScreen = ScreenImageCaptureCommand(captureSession,
                previewRequestTemplate,
                imageReceiver,
                this,
                waitForAFConvergence,
                screenFlash,
                cctStateProvider,
                0,
                0,
                screenFlashTime,
                screenCapturer)
    }

    /**
     * 释放声音。
     */
    fun release() {
        Logger.d(TAG, "release() called")
        mediaActionSound?.release()
        mediaActionSound = null
    }

    /**
     * The capture methods check this both when they queue and again inside the stage, so clearing
     * it in between makes the stage bail out.
     */
    fun setFirstFrameAvailable(isFirstFrameAvailable: Boolean) {
        this.isFirstFrameAvailable = isFirstFrameAvailable
    }

    /**
     * 进行拍照。支持预拍。
     *
     * 1. 设置是否正在拍照，防止拍照到一半再次拍照。<br>
     * 2. 创建一个屏障，在拍照结束后将其打开。<br>
     * 3. 先经过 Delayer 延时 captureDelayBefore。<br>
     * 4. 通过 CameraStageManager 依次执行延时、拍照和屏障。<br>
     * 5. 等待首帧图像回来才能执拍照指令。<br>
     */
    fun capture() {// 拍照需要等待first frame回来才能拍。
        // A call made while a shot is in progress, or before the first frame arrives, is dropped
        // silently; only captureOnScreen logs the rejection.
        if (!isCapturing && isFirstFrameAvailable) {
            isCapturing = true
            Logger.d(TAG, "capture: start capture")

            captureBarrier = CameraStageManager.Barrier("CaptureBarrier")
            captureDelayer = captureDelayer ?: CameraStageManager.Delayer(captureDelayBefore, "ConvergedCaptureDelayer")

            // Stages are queued in order: the delay, then the capture stage, then the barrier,
            // which the completion callbacks open.
            CameraStageManager.enqueueing {
                enqueue(captureDelayer!!)
                enqueue("CaptureStage") {
                    val command = captureCommand
                    // Checked again because the state may have changed during the delay. On
                    // bail-out the barrier is opened and the flag cleared, so the next capture()
                    // is accepted.
                    if (isFirstFrameAvailable && command != null) {
                        // Stops a plain capture from inheriting the AF wait left set by a touch
                        // capture; this also takes the AF term out of waitForAEConvergence.
                        waitForAFConvergence.update(false)
                        cameraCommandExecutor.execute(command)
                    } else {
                        captureBarrier?.open()
                        isCapturing = false
                    }
                }
                enqueue(captureBarrier!!)
            }
        }
    }

    /**
     * 在触摸位置测光并等待 AF 收敛后拍照。
     */
    fun captureOnTouch(xPercent: Float, yPercent: Float) {
        if (!isCapturing && isFirstFrameAvailable) {
            isCapturing = true
            Logger.d(TAG, "captureOnTouch: start capture")

            captureBarrier = CameraStageManager.Barrier("CaptureBarrier")
            captureDelayer = captureDelayer ?: CameraStageManager.Delayer(captureDelayBefore, "ConvergedCaptureDelayer")

            CameraStageManager.enqueueing {
                enqueue(captureDelayer!!)
                enqueue("CaptureStage") {
                    val command = captureCommand
                    if (isFirstFrameAvailable && command != null) {
                        // Set before the command runs, so the command waits for AF and
                        // waitForAEConvergence returns true whatever the flash mode.
                        waitForAFConvergence.update(true)
                        // The touch fractions are turned into point metering parameters using the
                        // camera characteristics, and pushed to the shared provider before
                        // execution.
                        meteringParametersProvider.update(MCameraUtils.calculatePointMeteringParameters(
                                camera.cameraInfo.cameraCharacteristics,
                                xPercent,
                                yPercent))
                        cameraCommandExecutor.execute(command)
                    } else {
                        captureBarrier?.open()
                        isCapturing = false
                    }
                }
                enqueue(captureBarrier!!)
            }
        }
    }

    /**
     * 截屏
     *
     * @param deviceOrientation 设备方向。
     * @param mirror 是否镜像。
     * @param waterMark 是否需要水印。
     */
    fun captureOnScreen(deviceOrientation: Provider<Int>, mirror: Provider<Boolean>, waterMark: Boolean) {
        if (!isCapturing && isFirstFrameAvailable) {
            isCapturing = true
            Logger.d(TAG, "capture: start capture on screen")
            captureBarrier = CameraStageManager.Barrier("CaptureBarrier")
            // No delayer is queued here, so a screen capture starts without captureDelayBefore.
            CameraStageManager.enqueueing {
                enqueue("CaptureStage") {
                    val command = captureOnScreen
                    if (isFirstFrameAvailable && command != null) {
                        waitForAFConvergence.update(false)
                        val facingFront = camera.cameraInfo.cameraCharacteristics.isFacingFront()
                        // Parameters are set on every shot, and the facing is read when the stage
                        // runs, so a camera switch made since the call is honoured.
                        command.setParameters(deviceOrientation, mirror, facingFront, waterMark)
                        cameraCommandExecutor.execute(command)
                    } else {
                        captureBarrier?.open()
                        isCapturing = false
                    }
                }
                enqueue(captureBarrier!!)
            }
        } else {
            Logger.d(TAG, "capture On Screen fail.")
        }
    }

    /**
     * Returns this for chaining. Once a player is set, the shutter sound goes through it instead
     * of MediaActionSound.
     */
    fun configSoundPlay(soundPlayer: SoundPlayer.Companion.Player): ConvergedImageCaptureController {
        this.soundPlayer = soundPlayer
        return this
    }

    /**
     * This and the following pass-through callbacks forward on the calling thread; only the
     * shutter callback is posted to the main thread.
     */
    override fun onConvergedImageCaptureAFScanStart() {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanStart()
    }

    override fun onConvergedImageCaptureAFScanCompleted(result: MCaptureResult?) {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanCompleted(result)
    }

    override fun onConvergedImageCaptureAFScanCancel() {
        onConvergedImageCaptureListener.onConvergedImageCaptureAFScanCancel()
    }

    override fun onConvergedImageCaptureScreenFlashShow(captureOnScreen: Boolean) {
        onConvergedImageCaptureListener.onConvergedImageCaptureScreenFlashShow(captureOnScreen)
    }

    override fun onConvergedImageCaptureScreenFlashBrighten() {
        onConvergedImageCaptureListener.onConvergedImageCaptureScreenFlashBrighten()
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        onConvergedImageCaptureListener.onConvergedImageCaptureScreenFlashHide()
    }

    override fun onConvergedImageCaptureStart() {
        onConvergedImageCaptureListener.onConvergedImageCaptureStart()
    }

    override fun onConvergedImageCapturePrepared() {
        onConvergedImageCaptureListener.onConvergedImageCapturePrepared()
    }

    override fun onConvergedImageCaptureExposure(exposure: Boolean) {
        onConvergedImageCaptureListener.onConvergedImageCaptureExposure(exposure)
    }

    /**
     * The sound plays on the calling thread, before the listener is posted to the main thread.
     */
    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        // 没有配置 SoundPlayer 时使用系统快门声。
        val player = soundPlayer
        if (player == null) {
            mediaActionSound?.checkPlay(takePictureSoundEnabled, CameraApplication.context, MediaActionSound.SHUTTER_CLICK)
        } else {
            takePictureSoundEnabled.soundCheckPlay(CameraApplication.context, player)
        }
        ThreadManager.runOnMainThread {
            onConvergedImageCaptureListener.onConvergedImageCaptureShutter()
        }
    }

    /**
     * The barrier opens before the listener is called. isCapturing is cleared here only when there
     * is no result; when there is a result, the image receiver's save callback clears it.
     */
    override fun onConvergedImageCaptureCompleted(result: MCaptureResult?, failure: MCaptureFailure?) {
        Logger.d(TAG, "onConvergedImageCaptureCompleted: capture completed.")
        captureBarrier?.open()
        onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(result, failure)
        if (failure != null) {
            Logger.e(TAG, "onConvergedImageCaptureCompleted: capture failed")
        }
        if (result == null) {
            isCapturing = false
        }
    }

    /**
     * Reports completion with two nulls and leaves isCapturing set; the flag is cleared by the
     * receiver's save callback.
     */
    override fun onScreenImageCaptureCompleted() {
        Logger.d(TAG, "onScreenImageCaptureCompleted: capture completed.")
        captureBarrier?.open()
        onConvergedImageCaptureListener.onConvergedImageCaptureCompleted(null, null)
    }

    /**
     * Listener called when the image save is completed.
     */
    internal inner class OnImageReceiveListener : ImageReceiveListener {
        /**
         * With captureDelay 0 the flag clears at once. With a positive value, capture() keeps
         * rejecting shots until the main-thread task runs after that delay, which spaces shots
         * apart.
         */
        override fun onSaveImageSuccess() {
            if (captureDelay > 0) {
                Logger.w(TAG, "Capture shot to shot delay: $captureDelay")
                ThreadManager.runOnMainThreadDelayed({ isCapturing = false }, captureDelay)
            } else {
                isCapturing = false
            }
            Logger.d(TAG, "onSaveImageSuccess")
        }

        /**
         * A failed save clears the flag at once, with no delay, so the user can retry straight
         * away.
         */
        override fun onSaveImageFailure() {
            isCapturing = false
            Logger.e(TAG, "onSaveImageFailure")
        }
    }

    companion object {
        private const val TAG = "ConvergedImageCaptureController"
    }
}
