/*
 * Drives the controls of a video mode reached through an intent: it inflates
 * fragment_intent_video, wires the flash, camera-switch, cancel and shutter buttons, and passes
 * touches, pinches and volume keys to IntentVideoMode for focus, exposure, zoom and recording.
 * Starting and stopping a recording both run through shutterButtonStateChange(), which flips
 * ShutterButtonVideo and fades the side controls. Battery, temperature and storage checks can
 * block or end a recording and force the flash OFF. The flash selector and the top hint come from
 * ViewStubs that are inflated on first use and cached in fields, which onDetach() clears; rootView
 * must be set in onViewCreated() before either can inflate.
 */
package com.elletia.camera.mode.intent.video

import android.app.Activity
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.LinearInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.CameraView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.groupAnimateOut
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.RecordUtil
import com.elletia.camera.widget.FilmFlashStateSelector
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonVideo
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.RotatableImageView

/**
 * Acts as its own click listener and as the flash selector's choice callback and veto interceptor,
 * so flash changes from the button, the selector and battery or heat events all end in
 * filmFlashStateCheck().
 */
class IntentVideoView : CameraView<IntentVideoMode, IntentVideoView, IntentVideoCamera>,
    View.OnClickListener,
    FilmFlashStateSelector.OnRationSelectListener, FilmFlashStateSelector.CheckedChangedInterceptor {
    /**
     * Other code can read it to query recording state; it is assigned only in onViewCreated().
     */
    var shutterButton: ShutterButtonVideo? = null
        private set
    private var cameraFlash: RotatableImageView? = null
    private var cameraSwitch: RotatableImageView? = null
    private var recordingTime: TextView? = null
    private var screenTopHint: TextView? = null
    private var cancel: RotatableImageView? = null
    private var filmFlashStateSelector: FilmFlashStateSelector? = null
    /**
     * True while the flash button has opened the selector, so the next tap on the preview only
     * closes it instead of focusing; it is cleared whenever the selector is hidden by a button
     * press or a flash choice.
     */
    private var isFloating = false
    /**
     * Kept for the ViewStub lookups below; while it is null, both lazy getters return their cached
     * field, which is null before first inflation.
     */
    private var rootView: View? = null

    constructor(mode: IntentVideoMode, lifecycle: Lifecycle) : super(mode, lifecycle)

    /**
     * On first access this inflates the stub and configures the selector once: it offers only ON
     * and OFF, starts GONE, and sends both the choice and the veto to this view. After inflation
     * the stub id is no longer in the hierarchy, so later calls depend on the cached field.
     */
    private val filmFlashStateSelectorStub: FilmFlashStateSelector?
        get() {
            if (filmFlashStateSelector == null) {
                val viewStub =
                    if (rootView != null) rootView!!.findViewById<View>(R.id.stub_film_flash_state_selector) as ViewStub? else null
                if (viewStub != null) {
                    viewStub.inflate()
                    filmFlashStateSelector =
                        if (rootView != null) rootView!!.findViewById<View>(R.id.film_flash_state_selector) as FilmFlashStateSelector? else null
                    filmFlashStateSelector?.addFlashMode(FlashMode.ON, FlashMode.OFF)
                    filmFlashStateSelector?.visibility = View.GONE
                    filmFlashStateSelector?.onFlashStateCheck = this
                    filmFlashStateSelector?.addCheckedChangedInterceptor(this)
                }
            }
            return filmFlashStateSelector
        }

    /**
     * Uses the same lazy pattern for the top hint, which stays hidden until a caller sets text and
     * animates it. Callers invoke this twice in a row (setText, then animate), and the second call
     * only returns the cached view.
     */
    private fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            val viewStub =
                if (rootView != null) rootView!!.findViewById<View>(R.id.stub_screen_top_hint) as ViewStub? else null
            if (viewStub != null) {
                viewStub.inflate()
                screenTopHint = if (rootView != null) rootView!!.findViewById(R.id.screen_top_hint) else null
                screenTopHint!!.visibility = View.GONE
            }
        }
        return screenTopHint
    }

    /**
     * Hides the main mode selector and turns off AE control on the shared focus view before
     * inflating, so this mode shows only its own controls.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?): View {
        cameraActivity.mainModeSelector.visibility = View.GONE
        cameraActivity.focusView.setAEControlEnable(false)
        return inflater.inflate(R.layout.fragment_intent_video, group, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        rootView = view
        cameraFlash = view.findViewById<View>(R.id.camera_flash) as RotatableImageView?
        cameraFlash?.setOnClickListener(this)
        cameraSwitch = view.findViewById<View>(R.id.camera_switch) as RotatableImageView?
        cameraSwitch?.setOnClickListener(this)
        cancel = view.findViewById<View>(R.id.cancel) as RotatableImageView?
        cancel?.setOnClickListener(this)
        shutterButton = view.findViewById<View>(R.id.shutter_button) as ShutterButtonVideo?
        shutterButton!!.setShutterButtonListener(ShutterButtonCallback())
        recordingTime = view.findViewById<View>(R.id.recording_time) as TextView?
        cameraFlash?.visibility =
            if (mode.cameraFacing.get() == CameraFacing.FRONT) View.GONE else View.VISIBLE

        // Flash starts disabled when the flash battery flag is set, and the mode's flash is reset
        // to OFF with a matching icon each time the view is created.
        cameraFlash?.isEnabled = !CameraPerformancePreferences.isFlashBatteryLow.get()
        mode.flashModeProvider.set(FlashMode.OFF)
        cameraFlash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_off, null))
        // Both checks run after shutterButton is assigned, because they may disable it or show the
        // top hint.
        onVideoBatteryLow()
        onTemperatureChange()
        // The preview area for the current ratio and facing feeds both the face view and the
        // preview shade.
        val aspectRatioInfo = mode.getAspectRatioInfo(
            mode.aspectRatio.get(),
            mode.cameraFacing.get()
        )
        val area = aspectRatioInfo.previewArea
        val faceView = cameraActivity.faceView
        if (faceView != null) {
            val previewArea = faceView.previewArea
            previewArea?.set(Rect(area))
        }
        // The shade targets are the gaps around the preview: left, width minus right, top, height
        // minus bottom. E.g. an area of (0, 240, 1080, 1680) on a 1080x1920 preview gives 0, 0,
        // 240, 240.
        cameraActivity.previewShade.setTargetValue(
            aspectRatioInfo.previewArea.left.toFloat(), cameraActivity.previewWidth
                .toFloat() - aspectRatioInfo.previewArea.right,
            aspectRatioInfo.previewArea.top.toFloat(), cameraActivity.previewHeight
                .toFloat() - aspectRatioInfo.previewArea.bottom
        )
        cameraActivity.previewShade.runToTargetPosition(0)
        AnalyticsHelper.setVideoFlashParamsAnalytics(
            mode.flashModeProvider.get()
        )
    }

    override fun onResume() {
        super.onResume()
        // onPause() must use the same page name so that the start and end events pair up.
        AnalyticsHelper.onMiStatTrackPageStart("third_application_video_intent")
    }

    override fun onPause() {
        super.onPause()
        AnalyticsHelper.onMiStatTrackPageEnd("third_application_video_intent")
    }

    /**
     * Labels the switch button for accessibility with the facing of the camera that just opened; a
     * null camera or missing characteristics falls through to BACK.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        val mCamera = mode.camera as IntentVideoCamera?
        cameraSwitch?.contentDescription =
            if (mCamera?.cameraInfo?.cameraCharacteristics
                    ?.isFacingFront() == true
            ) LABEL_FRONT else LABEL_BACK
    }

    /**
     * Every click first starts the selector's fade-out; the flash branch then decides from the
     * selector's visibility whether to hide it or show it again.
     */
    override fun onClick(view: View?) {
        recoverDefaultUiState()
        when (view?.id) {
            R.id.camera_flash -> {
                // While either low-battery flag is set the flash button does nothing, which
                // matches the forced OFF in onBatteryChange().
                if (CameraPerformancePreferences.isFlashBatteryLow.get() || CameraPerformancePreferences.isVideoBatteryLow.get()) {
                    return
                }
                // The first access inflates the stub, so the layout must contain it.
                val selector = filmFlashStateSelectorStub
                if (selector!!.visibility == View.VISIBLE) {
                    isFloating = false
                    filmFlashStateSelector?.hide()
                } else {
                    isFloating = true
                    val filmFlashStateSelector = filmFlashStateSelectorStub
                    filmFlashStateSelector?.setCurrentFlashState(mode.flashModeProvider.get())
                    filmFlashStateSelector?.show()
                }
            }
            R.id.camera_switch -> {
                // Tags the switch for analytics; the fling handlers call switchCamera() without
                // setting this.
                Analytics.putString("switch_type", "点击按钮")
                switchCamera()
            }
            R.id.cancel -> {
                // Returns RESULT_CANCELED to the calling app and closes the activity.
                cameraActivity.setResult(Activity.RESULT_CANCELED)
                cameraActivity.finish()
            }
            else -> {
            }
        }
    }

    /**
     * The next access to either lazy view runs the stub lookup against rootView again.
     */
    override fun onDetach() {
        super.onDetach()
        screenTopHint = null
        filmFlashStateSelector = null
    }

    /**
     * Applies a flash choice in one place: it hides the selector, swaps the icon and writes the
     * mode's flash. Only ON and OFF change anything; any other mode just closes the selector. ON
     * runs the temperature check before it is applied.
     */
    override fun filmFlashStateCheck(flashMode: FlashMode) {
        isFloating = false
        filmFlashStateSelector?.hide()
        when (flashMode) {

            FlashMode.ON -> {
                onTemperatureChange()
                cameraFlash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_on, null))
                mode.flashModeProvider.set(FlashMode.ON)
            }
            FlashMode.OFF -> {
                cameraFlash!!.setImageDrawable(context.resources.getDrawable(R.drawable.ic_common_flash_off, null))
                mode.flashModeProvider.set(FlashMode.OFF)
            }
            else -> {
            }
        }
    }

    /**
     * Returning true vetoes the selector's change. Every change is vetoed while the flash
     * temperature flag is set, and the temperature check runs first.
     */
    override fun onCheckedChangedInspect(flashMode: FlashMode): Boolean {
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            onTemperatureChange()
            return true
        }
        return false
    }

    private fun switchCamera() {
        // Visibility is set for the facing the camera is about to switch to
        cameraFlash?.visibility = if (mode.cameraFacing.get() === CameraFacing.FRONT) View.VISIBLE else View.GONE
        mode.switchCamera()
    }

    /**
     * Ends a zoom gesture when at most two pointers were down and the zoom bar is showing. This
     * pairs with onZoomStart() from onDown() or onPinchBegin().
     */
    override fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        if (upEvent.pointerCount <= 2 && mode.isZoomControlEnable()) {
            if (cameraActivity.zoomControlBar.visibility == View.VISIBLE) {
                mode.onZoomEnd()
            }
        }
        return super.onMinorFingerUp(upEvent)
    }

    /**
     * Fades the flash selector out over 260 ms if it has ever been inflated. It leaves isFloating
     * alone, so callers reset that themselves; the return value is always false.
     */
    private fun recoverDefaultUiState(): Boolean {
        if (filmFlashStateSelector != null) {
            filmFlashStateSelector!!.groupAnimateOut(duration = 260, interpolator = LinearInterpolator())
        }
        return false
    }

    /**
     * Posts the update to the text view's queue, so callers off the main thread can set the timer;
     * if the view is null, nothing is posted.
     */
    fun setRecordingTime(time: String) {
        recordingTime?.post{ recordingTime?.text = time }
    }

    /**
     * Sends shutter presses down the same path as the volume key; the pressed flag is ignored.
     */
    private inner class ShutterButtonCallback : AbsShutterButton.SimpleOnShutterButtonListener() {
        override fun onShutterButtonClick(pressed: Boolean) {
            shutterButtonClick()
        }
    }

    /**
     * The order matters. The debounce check runs first, then any open flash selector is dismissed,
     * then storage is checked, and only then is recording toggled. The storage check runs only
     * when starting.
     */
    private fun shutterButtonClick() {
        if (RecordUtil.delayRespondShutterButton()) {
            return
        }
        recoverDefaultUiState()
        // E.g. if MediaManager reports -4 while idle, a hint is shown and the start is blocked;
        // while recording the check is skipped, so a stop always goes through.
        if (shutterButton?.isRecording != true && onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        shutterButtonStateChange()
    }

    /**
     * The two branches mirror each other: the button, timer and side controls flip, the mode
     * starts or stops recording, the activity's recording state and delayed exit are updated, and
     * the face view is hidden while recording. Flash reappears only for the back camera, because
     * it stays hidden for the front one.
     */
    private fun shutterButtonStateChange() {
        if (shutterButton!!.isRecording) {
            shutterButton?.stop()
            recordingTime?.animateAlphaOut()
            cameraSwitch?.animateAlphaIn()
            if (mode.cameraFacing.get() === CameraFacing.BACK) {
                cameraFlash?.animateAlphaIn()
            }
            cancel?.animateAlphaIn()
            mode.stopVideoRecording()
            cameraActivity.setRecordingState(false)
            cameraActivity.resetDelayExit()
            cameraActivity.faceView?.visibility = View.VISIBLE
        } else {
            shutterButton?.start()
            recordingTime?.animateAlphaIn()
            cameraSwitch?.animateAlphaOut()
            cameraFlash?.animateAlphaOut()
            cancel?.animateAlphaOut()
            mode.startVideoRecording()
            cameraActivity.setRecordingState(true)
            cameraActivity.removeDelayExit()
            cameraActivity.faceView?.visibility = View.GONE
        }
    }

    /**
     * Restores the idle UI when recording ends without a shutter press. Unlike
     * shutterButtonStateChange(), it does not call mode.stopVideoRecording() or show faceView
     * again, and it ignores flag.
     */
    fun autoStopVideoRecord(flag: Int) {
        if (shutterButton != null) {
            if (shutterButton!!.isRecording) {
                // Collapses any open flash selector before restoring the idle controls.
                recoverDefaultUiState()
                shutterButton?.stop()
                recordingTime?.animateAlphaOut()
                cameraSwitch?.animateAlphaIn()
                if (mode.cameraFacing.get() === CameraFacing.BACK) {
                    cameraFlash?.animateAlphaIn()
                }
                cancel?.animateAlphaIn()
                cameraActivity.setRecordingState(false)
                cameraActivity.resetDelayExit()
            }
        }
    }

    /**
     * Shows the size-limit message as a short toast using this view's context.
     */
    fun showFileSizeOutToast() {
        Toast.makeText(context, R.string.intent_message_error_size_limit, Toast.LENGTH_SHORT).show()
    }

    /**
     * Forces the flash OFF whenever it is on and either battery flag is set. It then shows or
     * fades the flash hint only when isLowerBatteryStateChange reports a change, and finally
     * reruns the video battery check, which may disable the shutter and stop a recording.
     */
    override fun onBatteryChange() {
        super.onBatteryChange()
        if (mode.flashModeProvider.get() !== FlashMode.OFF
            && (CameraPerformancePreferences.isFlashBatteryLow.get() || CameraPerformancePreferences.isVideoBatteryLow.get())
        ) {
            recoverDefaultUiState()
            filmFlashStateCheck(FlashMode.OFF)
        }
        if (CameraPerformancePreferences.isLowerBatteryStateChange.get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                inflateScreenTopHint()?.setText(context.getText(R.string.common_battery_low_flash))
                inflateScreenTopHint()?.animateInAndOut()
            } else {
                screenTopHint?.animateAlphaOut()
            }
        }
        onVideoBatteryLow()
    }

    /**
     * While the flash temperature flag is set, the flash is forced OFF and any recording stops
     * through the normal stop path; the heat hint is skipped when the video battery flag is set or
     * isHidden is true. Once the flag clears, the heat hint fades only if it is the text shown,
     * and the shutter is re-enabled unless the video battery flag still holds.
     */
    override fun onTemperatureChange(isHidden: Boolean) {
        if (CameraPerformancePreferences.isFlashTemperatureHigh.get()) {
            if (!CameraPerformancePreferences.isVideoBatteryLow.get() && !isHidden) {
                inflateScreenTopHint()?.setText(context.getText(R.string.common_template_hight))
                inflateScreenTopHint()?.animateInAndOut()
            }
            mode.flashModeProvider.set(FlashMode.OFF)
            filmFlashStateCheck(FlashMode.OFF)
            if (shutterButton != null && shutterButton!!.isRecording) {
                shutterButtonStateChange()
            }
        } else {
            if (CameraPerformancePreferences.isVideoBatteryLow.get()) {
                return
            }
            if (screenTopHint?.text == context.getText(R.string.common_template_hight)) {
                screenTopHint?.animateAlphaOut()
            }
            shutterButton?.isEnabled = true
        }
    }

    /**
     * Treats each of the codes -1 to -4 as an error that shows its own hint text and returns true
     * to block recording; any other value, including other negative numbers, returns false.
     */
    private fun onStorageSpaceError(space: Long): Boolean {
        if (space == -1L) {
            inflateScreenTopHint()?.setText(context.getText(R.string.common_media_no_storage))
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -2L) {
            inflateScreenTopHint()?.setText(context.getText(R.string.common_media_preparing_sd))
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -3L) {
            inflateScreenTopHint()?.setText(context.getText(R.string.common_media_access_sd_fail))
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (space == -4L) {
            inflateScreenTopHint()?.setText(context.getText(R.string.common_media_space_is_low))
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        return false
    }

    /**
     * Unlike the brief hints, the low-battery video hint fades in and stays, the shutter is
     * disabled, and a running recording is stopped. When the flag clears, the hint is removed only
     * if it still shows the battery text, so a different hint is left in place.
     */
    private fun onVideoBatteryLow() {
        Logger.d(TAG, "onVideoBatteryLow:" + CameraPerformancePreferences.isVideoBatteryLow.get())
        if (CameraPerformancePreferences.isVideoBatteryLow.get()) {
            inflateScreenTopHint()?.setText(CameraApplication.getApplication().getText(R.string.common_battery_low_video))
            inflateScreenTopHint()?.animateAlphaIn()
            shutterButton?.isEnabled = false
            if (shutterButton != null && shutterButton!!.isRecording) {
                shutterButtonStateChange()
            }
        } else {
            if (screenTopHint?.text == CameraApplication.getApplication().getText(R.string.common_battery_low_video)) {
                screenTopHint?.animateAlphaOut()
            }
            shutterButton?.isEnabled = true
        }
    }

    /**
     * With volume-key capture on, key-up acts as the shutter, and nothing happens while the video
     * battery flag is set; otherwise key-up ends zoom when the zoom bar is shown. onKeyDown()
     * consumes the same keys in capture mode, so only key-up triggers the shutter.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled.get()) {
                if (CameraPerformancePreferences.isVideoBatteryLow.get()) {
                    return true
                }
                if (shutterButton != null && !shutterButton!!.isRecording) {
                    // Tagged only when this press will start a recording.
                    Analytics.putString("video_way", "音量")
                }
                shutterButtonClick()
                return true
            } else if (mode.isZoomControlEnable()) {
                if (cameraActivity.zoomControlBar.isShown) {
                    mode.onZoomEnd()
                    Analytics.putString("zoom_focus", "按钮变焦")
                    AnalyticsHelper.onEventZoom()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Without capture mode, each key-down event steps the zoom index: volume up raises it and
     * volume down lowers it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (CameraPreferences.isVolKeyCaptureEnabled.get()) {
                return true
            } else {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (mode.isZoomControlEnable()) {
                        cameraActivity.zoomControlBar.upZoomIndex()
                        return true
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (mode.isZoomControlEnable()) {
                        cameraActivity.zoomControlBar.downZoomIndex()
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A tap inside the preview first closes an open flash selector instead of focusing, so it
     * takes a second tap to focus. Taps outside the preview go to the base class.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            if (isFloating) {
                isFloating = false
                recoverDefaultUiState()
                return true
            }
            mode.autoFocus(upEvent, cameraActivity.previewArea)
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    /**
     * One-finger drags that start and stay inside the preview change exposure by the value the
     * focus view computes from the start and current points.
     */
    override fun onScroll(downEvent: MotionEvent, moveEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (cameraActivity.previewArea.contains(downEvent.x.toInt(), downEvent.y.toInt()) &&
            cameraActivity.previewArea.contains(moveEvent.x.toInt(), moveEvent.y.toInt()) &&
            mode.isAEControlEnable && moveEvent.pointerCount == 1
        ) {
            val value = cameraActivity.focusView.onMove(downEvent.x, downEvent.y, moveEvent.x, moveEvent.y)
            mode.onAEExposureChanged(value)
            return true
        }
        return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
    }

    /**
     * A fling inside the preview switches camera only when not recording, and both fling
     * directions do the same. The base class is not called, and the method always returns false.
     */
    override fun onFlingFromTopToBottom(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (cameraActivity.previewArea.contains(e1!!.x.toInt(), e1.y.toInt()) &&
            cameraActivity.previewArea.contains(e2!!.x.toInt(), e2.y.toInt())
        ) {
            if (shutterButton != null && !shutterButton!!.isRecording) {
                switchCamera()
            }
        }
        return false
    }

    /**
     * Same handling as the top-to-bottom fling above.
     */
    override fun onFlingFromBottomToTop(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (cameraActivity.previewArea.contains(e1!!.x.toInt(), e1.y.toInt()) &&
            cameraActivity.previewArea.contains(e2!!.x.toInt(), e2.y.toInt())
        ) {
            if (shutterButton != null && !shutterButton!!.isRecording) {
                switchCamera()
            }
        }
        return false
    }

    /**
     * Zoom starts when a second finger lands with both pointers inside the preview; updates then
     * come through onPinch() and end in onMinorFingerUp().
     */
    override fun onDown(downEvent: MotionEvent): Boolean {
        if (downEvent.pointerCount == 2 &&
            cameraActivity.previewArea.contains(
                downEvent.getX(0).toInt(),
                downEvent.getY(
                    0
                ).toInt()
            ) &&
            cameraActivity.previewArea.contains(
                downEvent.getX(1).toInt(),
                downEvent.getY(
                    1
                ).toInt()
            ) &&
            mode.isZoomControlEnable()
        ) {
            mode.onZoomStart()
            return true
        }
        return super.onDown(downEvent)
    }

    /**
     * Uses the same check as onDown() but allows more than two pointers; only the first two are
     * tested against the preview.
     */
    override fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        if (motionEvent.pointerCount >= 2 &&
            cameraActivity.previewArea.contains(
                motionEvent.getX(0).toInt(),
                motionEvent.getY(
                    0
                ).toInt()
            ) &&
            cameraActivity.previewArea.contains(
                motionEvent.getX(1).toInt(),
                motionEvent.getY(
                    1
                ).toInt()
            ) &&
            mode.isZoomControlEnable()
        ) {
            mode.onZoomStart()
            return true
        }
        return false
    }

    /**
     * Forwards every pinch update without checking bounds again, since bounds were checked only
     * when the pinch began.
     */
    override fun onPinch(detector: GestureDetector): Boolean {
        mode.onZoomChanged(detector)
        return true
    }

    /**
     * Counts a zoom event for analytics after a long volume press, but only when the volume keys
     * zoom rather than capture.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        if (!CameraPreferences.isVolKeyCaptureEnabled.get()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Analytics.putString("zoom_focus", "按钮变焦")
                AnalyticsHelper.onEventZoom()
            }
        }
        return super.onKeyLongPressStop(keyCode, event)
    }

    /**
     * Sets the face view's preview area again once frames arrive, using the current ratio and
     * facing, which a camera switch may have changed since onViewCreated().
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        val area =
            mode
                .getAspectRatioInfo(mode.aspectRatio.get(), mode.cameraFacing.get())
                .previewArea
        cameraActivity.faceView?.previewArea?.set(Rect(area))
    }

    companion object {
        private val TAG = "DocumentsUtils"
        /**
         * Accessibility labels that onCameraOpened() applies to the switch button.
         */
        private val LABEL_BACK = "BACK"
        private val LABEL_FRONT = "FRONT"
    }
}
