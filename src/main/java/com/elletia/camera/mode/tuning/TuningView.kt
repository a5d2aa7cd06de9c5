/*
 * Runs a tuning camera screen. It binds buttons for camera id, flash mode, touch capture and
 * preview-frame capture to settings held on `mode`, and turns shutter input from a gesture
 * detector, the volume keys and screen taps into single captures, bursts or autofocus. Start and
 * completion callbacks from the converged and continuous capture commands set and clear the shared
 * `capturing` flag. The shutter and long-press handlers read that flag to decide whether to start
 * a burst, stop one or ignore the input. `onViewCreated` must run before any handler, because it
 * assigns every lateinit view.
 */
package com.elletia.camera.mode.tuning

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.mode.CameraView
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThumbnailManager
import com.elletia.camera.widget.ThumbnailView
import com.elletia.library.mcamera.MCaptureFailure
import com.elletia.library.mcamera.MCaptureResult
import com.elletia.library.mcamera.capture.ContinuousImageCaptureCommand
import com.elletia.library.mcamera.capture.ConvergedImageCaptureCommand
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger

/**
 * 调音界面
 */
class TuningView(mode: TuningMode, lifecycle: Lifecycle) : CameraView<TuningMode, TuningView, TuningCamera>(mode, lifecycle),
        ContinuousImageCaptureCommand.OnContinuousImageCaptureListener,
        ConvergedImageCaptureCommand.OnConvergedImageCaptureListener {


    /**
     * The lateinit views are assigned only in onViewCreated, so touching any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var cameraIdButton: Button
    private lateinit var flashModeButton: Button

    private lateinit var shutterButton: Button

    private lateinit var classicSceneButton: Button
    private lateinit var screenFrameButton: Button
    private lateinit var touchCaptureButton: Button

    private lateinit var thumbnailView: ThumbnailView
    private lateinit var burstCounting: TextView

    /**
     * Kept so onStop and the choice listeners can dismiss a dialog that is still open; it is null
     * whenever none is showing.
     */
    private var cameraIdDialog: AlertDialog? = null
    private var flashModeDialog: AlertDialog? = null
    /**
     * Set true by both start callbacks and cleared by both completion callbacks. The shutter code
     * only reads it, so it stays false between a call to mode.captureImage() and the matching
     * start callback.
     */
    private var capturing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_tuning, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val resources = context.resources

        // 摄像头选择按键
        cameraIdButton = view.findViewById(R.id.camera_id)
        // The label is built once from the current setting; after that, only the choice listener
        // rewrites it.
        cameraIdButton.text = "摄像头 (${mode.cameraId.get()})"
        cameraIdButton.setOnClickListener(OnCameraIdButtonClickListener())
        // 闪光灯按键
        flashModeButton = view.findViewById(R.id.flash_mode)
        flashModeButton.text = "闪光灯 (${mode.flashModeProvider.get().name})"
        flashModeButton.setOnClickListener(OnFlashModeButtonClickListener())
        // 快门按键
        shutterButton = view.findViewById(R.id.shutter_button)
        // Click and long-click are turned off so that every touch goes through the gesture
        // detector below. The pressed look is then set by hand, since a non-clickable view does
        // not set it itself.
        shutterButton.isLongClickable = false
        shutterButton.isClickable = false
        shutterButton.setOnTouchListener(OnShutterClickListener())
        // 拍照模式按钮
        classicSceneButton = view.findViewById(R.id.scene_classic)
        classicSceneButton.setOnClickListener(OnClassicSceneButtonClickListener())
        // 预览截屏按钮
        screenFrameButton = view.findViewById(R.id.screen_frame_capture)
        screenFrameButton.setOnClickListener(OnScreenFrameCaptureButtonClickListener())

        // 设置人脸框的预览区域
        val aspectRatioInfo = mode.getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get())
        // If faceView is null, the safe call skips setting the face-box area.
        cameraActivity.faceView?.previewArea?.set(aspectRatioInfo.previewArea)

        // 缩略图
        thumbnailView = view.findViewById(R.id.thumbnail)
        thumbnailView.setThumbnailManager(mode.thumbnailManager)
        // Each new bitmap reported by the activity's thumbnail manager is pushed straight into the
        // thumbnail view.
        cameraActivity.thumbnailManager.addThumbnailListener(object : ThumbnailManager.ThumbnailListener {
            override fun onThumbnailChanged(thumbnail: Bitmap) {
                thumbnailView.refreshThumbnail(thumbnail)
            }
        })

        // 触屏拍照
        touchCaptureButton = view.findViewById(R.id.touch_capture)
        if (mode.isTouchCaptureEnabled.get()) {
            touchCaptureButton.text = "触屏拍照 (开)"
        } else {
            touchCaptureButton.text = "触屏拍照 (关)"
        }
        touchCaptureButton.setOnClickListener(OnTouchCaptureButtonClickListener())

        // 连续拍照数量显示
        burstCounting = view.findViewById(R.id.burst_counting)
        // The counter stays hidden until a burst reports that it is prepared, and hides again when
        // the burst completes.
        burstCounting.visibility = View.GONE
    }

    /**
     * Open dialogs are dismissed on stop so none outlives the stopped view, and the fields are
     * cleared so later code sees no stale dialog.
     */
    override fun onStop() {
        super.onStop()
        cameraIdDialog?.dismiss()
        cameraIdDialog = null
        flashModeDialog?.dismiss()
        flashModeDialog = null
    }
    /**
     * Releasing a volume key fires a single capture and drops the pressed look that onKeyDown set.
     * Unlike the shutter tap, this path does not check `capturing`.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("TuningView", "onKeyUp")
        // 音量键作为快门
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                mode.captureImage()
                shutterButton.isPressed = false
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Pressing a volume key only shows the shutter as pressed; the capture itself waits for the
     * key-up. Both volume keys are consumed here and never reach super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("TuningView", "onKey:onBleKeyDown")
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                shutterButton.isPressed = true
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {

        Logger.d("TuningView", "onKeyLongPress")

        // Whether a capture is running decides whether this long press starts or stops a burst.
        if (!capturing) {
            mode.startCaptureBurst()
            shutterButton.isPressed = true
        } else {
            mode.stopCaptureBurst()
            shutterButton.isPressed = false
        }

        // Super is called whichever branch ran, so its result is what gets returned.
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onConvergedImageCaptureStart() {
        capturing = true
    }

    /**
     * `failure` is not read. The toast depends only on a null result, and `capturing` is cleared
     * whether the capture succeeded or not.
     */
    override fun onConvergedImageCaptureCompleted(result: MCaptureResult?, failure: MCaptureFailure?) {
        if (result == null) {
            Toast.makeText(context, "拍照失败", Toast.LENGTH_LONG).show()
        }
        capturing = false
    }

    override fun onContinuousImageCaptureStart() {
        capturing = true
    }

    override fun onContinuousImageCapturePrepared() {
        // The counter is reset to "0" before it is shown, so no count from an earlier burst
        // flashes up; progress callbacks then overwrite it.
        burstCounting.text = "0"
        burstCounting.visibility = View.VISIBLE
    }

    override fun onContinuousImageCaptureProgressChanged(count: Int) {
        burstCounting.text = count.toString()
    }

    /**
     * The final `count` is not used; completing only clears the flag and hides the counter.
     */
    override fun onContinuousImageCaptureCompleted(count: Int) {
        capturing = false

        burstCounting.visibility = View.GONE
    }

    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        Logger.d("TuningView", "MotionEvent onTap")
        // Only the up position is tested, truncated to whole pixels: an up at (120.7, 300.9) is
        // checked as (120, 300). A tap inside the preview area either captures or focuses,
        // depending on the touch-capture setting read at that moment. A tap outside goes to super.
        if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            if (mode.isTouchCaptureEnabled.get()) {
                mode.captureImageOnTouch(upEvent, cameraActivity.previewArea)
            } else {
                mode.autoFocus(upEvent, cameraActivity.previewArea)
            }
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    private inner class OnCameraIdButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val builder = AlertDialog.Builder(context)

            // A new dialog is built on every click, and the handle to it replaces the one stored
            // in `cameraIdDialog`.
            val cameraIdArray = mode.cameraIdArray
            // Labels are sized to cameraIdArray and start as the ids themselves. A list of exactly
            // 9 ids gets a name for every entry. Any other size of at least two names just the
            // first two.
            var cameraIdItems: Array<String?> = Array(mode.cameraIdArray.size) { cameraIdArray[it] }
            // 根据摄像头数量选择显示名称
            if (cameraIdItems.size == 9) {
                cameraIdItems[0] = "0 后主摄 imx363(12M)"
                cameraIdItems[1] = "1 前主摄 imx363(前右 12M)"
                cameraIdItems[2] = "2 后副摄 imx355(8M)"
                cameraIdItems[3] = "3 前副摄1 imx355(前中 8M)"
                cameraIdItems[4] = "4 前副摄2 imx350(前左 20M)"
                cameraIdItems[5] = "5 后置 imx363+imx355"
                cameraIdItems[6] = "6 前置 imx363+imx355"
                cameraIdItems[7] = "7 前置 imx350+imx355"
                cameraIdItems[8] = "8 前置 imx363+imx350"
            } else if (cameraIdItems.size >= 2) {
                cameraIdItems[0] = "0 后主摄 imx363(12M)"
                cameraIdItems[1] = "1 前主摄 imx363(前右 12M)"
            }

            // If the current id is not in the array, indexOf gives -1 and the dialog opens with no
            // item checked.
            val cameraIdIndex = cameraIdArray.indexOf(mode.cameraId.get())

            builder.setTitle("摄像头")
            // The dialog stays open until an item is chosen; the choice listener then switches the
            // camera and dismisses it.
            builder.setSingleChoiceItems(cameraIdItems, cameraIdIndex, OnCameraIdCheckChangeListener())

            cameraIdDialog = builder.show()
        }
    }

    private inner class OnCameraIdCheckChangeListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // The label shows the list position `which`, while the switch below uses the id stored
            // at that position. For ids ["0", "2"], picking the second entry shows "(1)" and
            // switches to "2".
            cameraIdButton.text = "摄像头 ($which)"

            val cameraId = mode.cameraIdArray[which]
            mode.switchCamera(cameraId)

            cameraIdDialog?.dismiss()
            cameraIdDialog = null
        }
    }

    private inner class OnFlashModeButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val builder = AlertDialog.Builder(context)

            val flashModeItems = mode.flashModeArray
            // The match is by enum name, so the check mark appears only if the current mode's name
            // is spelled exactly as in flashModeArray; otherwise it is -1 and nothing is checked.
            val flashModeIndex = flashModeItems.indexOf(mode.flashModeProvider.get().name)

            builder.setTitle("闪光灯")
            builder.setSingleChoiceItems(flashModeItems, flashModeIndex, OnFlashModeCheckChangeListener())

            flashModeDialog = builder.show()
        }
    }

    private inner class OnFlashModeCheckChangeListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            val flashModeValue = mode.flashModeArray[which]
            flashModeButton.text = "闪光灯 ($flashModeValue)"

            // valueOf throws IllegalArgumentException unless the entry is exactly a FlashMode
            // constant name, so every entry in flashModeArray must be one.
            val flashMode = FlashMode.valueOf(flashModeValue)
            mode.flashModeProvider.set(flashMode)

            flashModeDialog?.dismiss()
            flashModeDialog = null
        }
    }

    private inner class OnShutterClickListener : GestureDetector.SimpleOnGestureListener(), View.OnTouchListener {

        /**
         * This listener acts as its own detector's callback, so the detector's tap and long-press
         * events come back to the overrides below.
         */
        private val gestureDetector = GestureDetector(context, this)

        init {
            gestureDetector.setLongPressEnabled(true)
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Every touch on the shutter is forwarded, and whatever the detector returns decides
            // whether the event is consumed.
            return gestureDetector.onTouchEvent(event)
        }

        /**
         * This is the only place a touch makes the button look pressed, because the button is not
         * clickable.
         */
        override fun onShowPress(e: MotionEvent) {
            super.onShowPress(e)
            shutterButton.isPressed = true
        }

        /**
         * A tap while a capture is running is dropped. Otherwise the pressed look is cleared and
         * one image is requested.
         */
        override fun onSingleTap(e1: MotionEvent, e2: MotionEvent) {
            if (capturing) {
                return
            }

            shutterButton.isPressed = false
            mode.captureImage()
        }

        /**
         * A burst starts only when nothing is capturing; during a capture this returns false and
         * does nothing else.
         */
        override fun onLongPress(e: MotionEvent): Boolean {
            if (capturing) {
                return false
            }
            mode.startCaptureBurst()
            shutterButton.isPressed = true
            return true
        }

        /**
         * Releasing after a long press always clears the pressed look, but the burst is stopped
         * only once `capturing` is true, that is, after the continuous start callback has arrived.
         */
        override fun onLongPressUp(e: MotionEvent): Boolean {
            shutterButton.isPressed = false
            if (capturing) {
                mode.stopCaptureBurst()
            }
            return true
        }
    }

    private inner class OnClassicSceneButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {

        }
    }

    private inner class OnTouchCaptureButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // The label and the stored flag change together, and onTap reads the flag on every
            // tap, so the switch takes effect at once.
            if (mode.isTouchCaptureEnabled.get()) {
                touchCaptureButton.text = "触屏拍照 (关)"
                mode.isTouchCaptureEnabled.set(false)
            } else {
                touchCaptureButton.text = "触屏拍照 (开)"
                mode.isTouchCaptureEnabled.set(true)
            }
        }
    }

    private inner class OnScreenFrameCaptureButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // The stored flag is flipped and the label updated to match; this click is the only
            // place the label of this button is set in the shown code.
            if (mode.isScreenFrameCaptrueEnabled.get()) {
                mode.isScreenFrameCaptrueEnabled.set(false)
                screenFrameButton.text = "预览截屏 (关)"
            } else {
                mode.isScreenFrameCaptrueEnabled.set(true)
                screenFrameButton.text = "预览截屏 (开)"
            }
        }
    }
}
