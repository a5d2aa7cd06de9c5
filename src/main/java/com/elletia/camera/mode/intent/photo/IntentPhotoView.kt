/*
 * Runs the on-screen controls of the photo screen opened by an intent: the flash selector, camera
 * switch, cancel and shutter buttons, plus touch gestures and volume keys, and hands each action
 * to the owning mode. onCreateView sizes the face overlay and hides the main mode selector, then
 * onViewCreated binds the buttons and sets up the flash state. The flash selector and the top hint
 * come from view stubs inflated on first use and dropped in onDetach. The chosen flash mode is
 * kept both in currentFlashState and in the mode's flashModeProvider, and battery or temperature
 * callbacks can force it to OFF and show a short hint. isFloating records that the flash selector
 * is open, so a tap on the preview closes it instead of focusing.
 */
package com.elletia.camera.mode.intent.photo

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.accessibility.AccessibilityManager
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.CameraView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.photo.PhotoChildPreferences
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.widget.FilmFlashStateSelector
import com.elletia.camera.widget.shutterButtom.AbsShutterButton
import com.elletia.camera.widget.shutterButtom.ShutterButtonPhoto
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.widget.rotatable.RotatableImageView

/**
 * [IntentPhotoMode]'s view
 */
class IntentPhotoView(mode: IntentPhotoMode, lifecycle: Lifecycle) :
    CameraView<IntentPhotoMode, IntentPhotoView, IntentPhotoCamera>(mode, lifecycle),
    View.OnClickListener, FilmFlashStateSelector.OnRationSelectListener {

    /**
     * Set in onViewCreated; until then both inflate helpers find no stub and return null.
     */
    private var rootView: View? = null

    /**
     * Inflated lazily by inflateScreenTopHint and cleared in onDetach, so code that reads the
     * field directly does nothing if no hint has been shown yet.
     */
    private var screenTopHint: TextView? = null

    private var cameraFlash: RotatableImageView? = null

    private var cameraSwitch: RotatableImageView? = null

    private var cancel: RotatableImageView? = null

    private var shutterButton: ShutterButtonPhoto? = null

    // Whether the flash state selector is floating over the preview
    private var isFloating: Boolean = false

    /**
     * Inflated lazily by inflateFilmFlashStateSelector; it reports the user's choice back through
     * filmFlashStateCheck.
     */
    private var filmFlashStateSelector: FilmFlashStateSelector? = null

    /**
     * Last flash mode passed to setFilmActionFlashIcon. It starts at AUTO and is reapplied to the
     * selector and the icon each time the view is created.
     */
    private var currentFlashState = FlashMode.AUTO

    /**
     * Stores the requested mode first, then applies it. If the mode is ON or AUTO while the flash
     * temperature is high, it defers to onTemperatureChange, which shows OFF. For example,
     * choosing ON when hot leaves currentFlashState at ON but sets the provider to OFF.
     */
    private fun setFilmActionFlashIcon(currentFlashState: FlashMode) {
        this.currentFlashState = currentFlashState
        if (currentFlashState != FlashMode.OFF &&
            CameraPerformancePreferences.isFlashTemperatureHigh().get()
        ) {
            onTemperatureChange()
            return
        }
        // Each supported mode sets the matching icon and writes the same mode to the provider. Any
        // other FlashMode value leaves the icon and the provider unchanged.
        when (currentFlashState) {
            FlashMode.ON -> {
                cameraFlash?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.ic_common_flash_on, null)
                )
                mode.flashModeProvider.set(FlashMode.ON)
            }
            FlashMode.OFF -> {
                cameraFlash?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.ic_common_flash_off, null)
                )
                mode.flashModeProvider.set(FlashMode.OFF)
            }
            FlashMode.AUTO -> {
                cameraFlash?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.ic_common_flash_auto, null)
                )
                mode.flashModeProvider.set(FlashMode.AUTO)
            }
            else -> {}
        }
    }

    /**
     * Inflates the stub only once. After inflation the stub is no longer found, so later calls
     * depend on the cached field. The selector starts hidden, offers ON, OFF and AUTO in that
     * order, and reports selections to this view.
     */
    private fun inflateFilmFlashStateSelector(): FilmFlashStateSelector? {
        if (filmFlashStateSelector == null) {
            (rootView?.findViewById<ViewStub>(R.id.stub_film_flash_state_selector))?.let {
                it.inflate()
                filmFlashStateSelector =
                    rootView?.findViewById(R.id.film_flash_state_selector)
                filmFlashStateSelector?.addFlashMode(FlashMode.ON, FlashMode.OFF, FlashMode.AUTO)
                filmFlashStateSelector?.visibility = View.GONE
                filmFlashStateSelector?.onFlashStateCheck = this
            }
        }
        return filmFlashStateSelector
    }

    /**
     * Inflates the hint once and keeps it hidden. Its default text is the back-light title, and
     * every caller replaces it before animating.
     */
    private fun inflateScreenTopHint(): TextView? {
        if (screenTopHint == null) {
            (rootView?.findViewById<ViewStub>(R.id.stub_screen_top_hint))?.let {
                it.inflate()
                screenTopHint = rootView?.findViewById(R.id.screen_top_hint)
                screenTopHint?.visibility = View.GONE
                screenTopHint?.text = context
                    .resources.getString(R.string.common_capture_mode_back_light_title)
            }
        }
        return screenTopHint
    }

    /**
     * Takes the preview area from the mode's current aspect ratio and facing; both must be set, or
     * the non-null assertions throw. The view is inflated without attaching it, so the caller adds
     * it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val aspectInfo = mode.run {
            getAspectRatioInfo(aspectRatio.get()!!, cameraFacing.get()!!)
        }
        cameraActivity.faceView?.previewArea?.set(aspectInfo.previewArea)
        cameraActivity.mainModeSelector.setVisibility(View.GONE)
        cameraActivity.focusView.setAEControlEnable(false)
        return inflater.inflate(R.layout.fragment_intent_photo, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        rootView = view
        // Camera's icon
        cameraFlash = view.findViewById(R.id.camera_flash)
        cameraFlash?.setOnClickListener(this)
        cameraSwitch = view.findViewById(R.id.camera_switch)
        cameraSwitch?.setOnClickListener(this)
        cancel = view.findViewById(R.id.cancel)
        cancel?.setOnClickListener(this)
        // Shutter button
        shutterButton = view.findViewById(R.id.shutter_button)
        // The click listener on the shutter is added only when touch exploration is on. This is
        // the only route into the shutter_button branch of onClick.
        val manager =
            CameraApplication.context.getSystemService(
                Context.ACCESSIBILITY_SERVICE
            ) as AccessibilityManager
        // Apply android.view.View.OnClickListener to shutter button if TalkBack is enable
        if (manager.isTouchExplorationEnabled) {
            shutterButton?.setOnClickListener(this)
        }
        shutterButton!!.setShutterButtonListener(ShutterButtonCallback())
        shutterButton?.setMode(1)
        // With a low flash battery, the button is disabled and the flash is forced OFF without
        // inflating the selector. Otherwise the selector and the icon are set to the last chosen
        // mode.
        if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
            cameraFlash?.isEnabled = false
            mode.flashModeProvider.set(FlashMode.OFF)
            cameraFlash?.setImageDrawable(
                context.resources.getDrawable(R.drawable.ic_common_flash_off, null)
            )
        } else {
            cameraFlash?.isEnabled = true
            // Get a film layout display
            val filmFlashStateSelector = inflateFilmFlashStateSelector()
            filmFlashStateSelector?.setCurrentFlashState(currentFlashState)
            setFilmActionFlashIcon(currentFlashState)
        }
        val aspectInfo = mode.run {
            getAspectRatioInfo(aspectRatio.get()!!, cameraFacing.get()!!)
        }
        // Shade the area outside the preview
        cameraActivity.previewShade.setTargetValue(
            aspectInfo.previewArea.left.toFloat(), cameraActivity.previewWidth -
                aspectInfo.previewArea.right.toFloat(), aspectInfo.previewArea.top
                .toFloat(), (
                cameraActivity.previewHeight - aspectInfo.previewArea.bottom.toFloat()
                )
        )
        cameraActivity.previewShade.runToTargetPosition(0)
        // Records the flash mode in effect after the battery check above.
        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.onMiStatTrackPageStart("third_application_photo_intent")
    }

    override fun onPause() {
        super.onPause()
        AnalyticsHelper.onMiStatTrackPageEnd("third_application_photo_intent")
    }

    /**
     * Releases the lazily inflated views so that the next view instance inflates its own stubs.
     */
    override fun onDetach() {
        super.onDetach()
        screenTopHint = null
        filmFlashStateSelector = null
    }

    /**
     * Sets the switch button's accessibility description from the opened camera's facing. It falls
     * back to BACK when the camera or its characteristics are unavailable.
     */
    override fun onCameraOpened(cameraId: String) {
        super.onCameraOpened(cameraId)
        val cameraInfo = (mode.camera as IntentPhotoCamera?)?.cameraInfo
        if (cameraSwitch != null) {
            val description = if (cameraInfo?.cameraCharacteristics?.isFacingFront() == true)
                "FRONT"
            else
                "BACK"
            cameraSwitch!!.contentDescription = description
        }
    }

    override fun onConvergedImageCaptureScreenFlashShow(show: Boolean) {
        cameraActivity.captureImageSplashScreen.show(show)
    }

    /**
     * Passes the face view's face ratio to the splash brightening, or 0 when there is no face view
     * or no ratio.
     */
    override fun onConvergedImageCaptureScreenFlashBrighten() {
        cameraActivity.captureImageSplashScreen.brighten(
            cameraActivity,
            ((cameraActivity.faceView?.realFaceRatio?.toDouble() ?: 0.0) * 1.0F).toFloat()
        )
    }

    override fun onConvergedImageCaptureScreenFlashHide() {
        cameraActivity.captureImageSplashScreen.hide(cameraActivity)
    }

    override fun onConvergedImageCaptureShutter() {
        super.onConvergedImageCaptureShutter()
        cameraActivity.captureImageMoment.flashShow()
    }

    /**
     * Hides the flash selector if it has been inflated and always returns false.
     */
    private fun recoverDefaultUiState(view: View? = null): Boolean {
        filmFlashStateSelector?.hide()
        return false
    }

    /**
     * Every click first calls recoverDefaultUiState, so an open selector is closed before the
     * tapped control acts.
     */
    override fun onClick(view: View?) {
        recoverDefaultUiState()
        when (view?.id) {
            R.id.camera_flash -> {
                // Flash clicks are ignored while either the flash battery or the video battery is
                // low.
                if (CameraPerformancePreferences.isFlashBatteryLow().get() ||
                    CameraPerformancePreferences.isVideoBatteryLow().get()
                ) {
                    return
                }
                val selector = inflateFilmFlashStateSelector()
                // Toggles the selector. When opening it, the selector is synced to the provider's
                // current mode, which a temperature or battery event may have forced to OFF.
                if (selector!!.visibility == View.VISIBLE) {
                    isFloating = false
                    filmFlashStateSelector?.hide()
                } else {
                    isFloating = true // Show flash state selector
                    inflateFilmFlashStateSelector()?.apply {
                        setCurrentFlashState(mode.flashModeProvider.get())
                        show()
                    }
                }
            }
            R.id.camera_switch -> {
                Analytics.putString(
                    "switch_type",
                    "\u70b9\u51fb\u6309\u94ae"
                )
                switchCamera()
            }
            // Returns a cancelled result to the calling activity and closes the screen.
            R.id.cancel -> {
                cameraActivity.setResult(Activity.RESULT_CANCELED)
                cameraActivity.finish()
            }
            R.id.shutter_button -> {
                recoverDefaultUiState()
                Analytics.putString("shoot_way", "\u5c4f\u5e55\u5feb\u95e8")
                mode.capture()
            }
        }
    }

    /**
     * Called when the user picks a mode in the selector. It closes the selector and applies the
     * choice, which still passes through the temperature check in setFilmActionFlashIcon.
     */
    override fun filmFlashStateCheck(flashMode: FlashMode) {
        isFloating = false
        filmFlashStateSelector?.hide()
        setFilmActionFlashIcon(flashMode)
    }

    /**
     * Records the flash mode again after the switch, since the provider's value is read only after
     * the mode has switched cameras.
     */
    private fun switchCamera() {
        mode.switchCamera()
        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
    }

    /**
     * May be called off the main thread. Visibility is checked inside the posted block, so faces
     * are dropped if the face view is hidden when the block runs.
     */
    fun onFaceDetection(list: List<FaceData>?) {
        ThreadManager.runOnMainThread {
            if ((cameraActivity.faceView?.visibility != View.VISIBLE)) {
                return@runOnMainThread // Skip while the face view is hidden
            }
            cameraActivity.faceView?.setFaces(list)
        }
    }

    /**
     * A down event with exactly two pointers, both inside the preview and with zoom enabled,
     * starts a zoom and consumes the event. Anything else goes to the default handling.
     */
    override fun onDown(downEvent: MotionEvent): Boolean {
        if (downEvent.pointerCount == 2 // pinch
            && cameraActivity.previewArea.contains(
                downEvent.getX(0).toInt(), downEvent.getY(0).toInt()
            )
            && cameraActivity.previewArea.contains(
                downEvent.getX(1).toInt(), downEvent.getY(1).toInt()
            )
            && mode.isZoomControlEnable()
        ) {
            mode.onZoomStart()
            return true
        }
        return super.onDown(downEvent)
    }

    /**
     * A tap inside the preview closes the open flash selector, or focuses at the tap point if none
     * is open. Either way the event is consumed.
     */
    override fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        if (cameraActivity.previewArea.contains(upEvent.x.toInt(), upEvent.y.toInt())) {
            if (isFloating) {
                isFloating = false
                recoverDefaultUiState()
            } else {
                mode.autoFocus(upEvent, cameraActivity.previewArea)
            }
            return true
        }
        return super.onTap(downEvent, upEvent)
    }

    override fun onScroll(
        downEvent: MotionEvent,
        moveEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Only a one-finger drag that starts and stays inside the preview changes exposure, and
        // only while AE control is enabled. The focus view turns the drag into a value that the
        // mode applies.
        if (cameraActivity.previewArea.contains(downEvent.x.toInt(), downEvent.y.toInt()) &&
            cameraActivity.previewArea
                .contains(moveEvent.x.toInt(), moveEvent.y.toInt()) &&
            mode.isAEControlEnable && moveEvent.pointerCount == 1
        ) {
            val que = cameraActivity.focusView
                .onMove(downEvent.x, downEvent.y, moveEvent.x, moveEvent.y)
            mode.onAEExposureChanged(que)
            return true
        }
        return super.onScroll(downEvent, moveEvent, distanceX, distanceY)
    }

    /**
     * Uses the same preview and zoom checks as onDown but accepts two or more pointers. Unlike
     * onDown, it returns false instead of delegating when the checks fail.
     */
    override fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        if (motionEvent.pointerCount >= 2 // pinch
            && cameraActivity.previewArea.contains(
                motionEvent.getX(0).toInt(), motionEvent.getY(0).toInt()
            )
            && cameraActivity.previewArea.contains(
                motionEvent.getX(1).toInt(), motionEvent.getY(1).toInt()
            )
            && mode.isZoomControlEnable()
        ) {
            mode.onZoomStart()
            return true
        }
        return false
    }

    override fun onPinch(detector: GestureDetector): Boolean {
        mode.onZoomChanged(detector)
        return true
    }

    /**
     * Ends a zoom when at most two pointers remain and the zoom bar is showing, and logs the zoom.
     * The event is still passed to the default handling.
     */
    override fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        if (upEvent.pointerCount <= 2) {
            if (mode.isZoomControlEnable() &&
                cameraActivity.zoomControlBar.visibility == View.VISIBLE
            ) {
                Analytics.putString("zoom_focus", "\u6ed1\u52a8\u53d8\u7126")
                AnalyticsHelper.onEventZoom()
                mode.onZoomEnd()
            }
        }
        return super.onMinorFingerUp(upEvent)
    }

    override fun onFlingFromTopToBottom(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // A vertical fling switches cameras only when both its start and end points lie inside the
        // preview. It always returns false.
        if (cameraActivity.previewArea.contains(
                e1!!.x.toInt(), e1.y.toInt()
            ) && cameraActivity.previewArea.contains(
                e2!!.x.toInt(), e2.y.toInt()
            )
        ) {
            switchCamera() // Switch camera with a vertical fling inside the preview
        }
        return false
    }

    override fun onFlingFromBottomToTop(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (cameraActivity.previewArea.contains(
                e1!!.x.toInt(), e1.y.toInt()
            ) && cameraActivity.previewArea.contains(
                e2!!.x.toInt(), e2.y.toInt()
            )
        ) {
            switchCamera() // Switch camera with a vertical fling inside the preview
        }
        return false
    }

    /**
     * Keys are swallowed while the shutter is long-pressed. Volume keys are always consumed here:
     * if volume capture is on, they only press the shutter visually, and the photo is taken on key
     * up; otherwise each press steps the zoom up or down.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (shutterButton?.longPressed == true) {
            return true
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (PhotoChildPreferences.isVolKeyCaptureEnabled()
                        .get()
                ) {
                    shutterButton?.isPressed = true
                } else {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        if (mode.isZoomControlEnable()) {
                            cameraActivity.zoomControlBar.upZoomIndex()
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (mode.isZoomControlEnable()) {
                            cameraActivity.zoomControlBar.downZoomIndex()
                        }
                    }
                }
                true
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * On volume-key release the photo is taken and the shutter's pressed and long-pressed flags
     * are cleared. When volume capture is off, the release instead ends a zoom that is in
     * progress.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (shutterButton?.longPressed == true) {
            // Ignore keys while the shutter button is long-pressed
            return true
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN ->
                if (CameraPreferences.isVolKeyCaptureEnabled().get()) {
                    Analytics.putString(
                        "shoot_way", "\u97f3\u91cf"
                    )
                    mode.capture()
                    shutterButton?.longPressed = false
                    shutterButton?.isPressed = false
                    true
                } else {
                    if (mode.isZoomControlEnable() &&
                        cameraActivity.zoomControlBar.isShown
                    ) {
                        mode.onZoomEnd()
                        Analytics.putString(
                            "zoom_focus",
                            "\u6309\u94ae\u53d8\u7126"
                        )
                        AnalyticsHelper.onEventZoom()
                    }
                    true
                }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    /**
     * Logs a key-zoom event when a long press on a volume key ends and volume capture is off. It
     * always delegates afterwards.
     */
    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        if (!CameraPreferences.isVolKeyCaptureEnabled().get()) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    Analytics.putString(
                        "zoom_focus",
                        "\u6309\u94ae\u53d8\u7126"
                    )
                    AnalyticsHelper.onEventZoom()
                }
            }
        }
        return super.onKeyLongPressStop(keyCode, event)
    }

    /**
     * Acts only when the battery-state-change flag is set. A low flash battery shows a hint,
     * disables the button and forces the flash OFF. Otherwise the button is re-enabled and an
     * already inflated hint fades out, whatever text it shows.
     */
    override fun onBatteryChange() {
        if (CameraPerformancePreferences.isLowerBatteryStateChange().get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow().get()) {
                val screenTopHint = inflateScreenTopHint()
                screenTopHint?.text = context.getText(R.string.common_battery_low_flash)
                inflateScreenTopHint()?.animateInAndOut()
                cameraFlash?.isEnabled = false
                cameraFlash?.setImageDrawable(
                    context.resources.getDrawable(R.drawable.ic_common_flash_off, null)
                )
                mode.flashModeProvider.set(FlashMode.OFF)
            } else {
                cameraFlash?.isEnabled = true
                screenTopHint?.animateAlphaOut()
            }
        }
    }

    /**
     * Shows the matching storage message and returns true for codes -1 to -4. For example, -4
     * shows the low-space message. Any other code shows nothing and returns false.
     */
    fun onStorageSpaceError(code: Long): Boolean {
        if (code == -1L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_no_storage)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -2L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_preparing_sd)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -3L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_access_sd_fail)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        } else if (code == -4L) {
            inflateScreenTopHint()?.text =
                context.getText(R.string.common_media_space_is_low)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        return false
    }

    /**
     * When the flash is hot, the hint is skipped if the battery is low, so the battery message is
     * not replaced, or if skipHint is set. The icon and the provider are forced to OFF, but the
     * button stays enabled.
     */
    override fun onTemperatureChange(skipHint: Boolean) {
        if (CameraPerformancePreferences.isFlashTemperatureHigh().get()) {
            if (!CameraPerformancePreferences.isFlashBatteryLow().get() && !skipHint) {
                inflateScreenTopHint()?.text = context
                    .getText(R.string.common_template_hight)
                inflateScreenTopHint()?.animateInAndOut()
            }
            cameraFlash?.setImageDrawable(
                context.resources.getDrawable(R.drawable.ic_common_flash_off, null)
            )
            mode.flashModeProvider.set(FlashMode.OFF)
        } else {
            // When the temperature drops, the hint fades only if it still shows the temperature
            // message. The flash mode is not restored: the provider stays OFF until the user picks
            // again.
            if (screenTopHint?.text ==
                context.getText(R.string.common_template_hight)
            ) {
                screenTopHint?.animateAlphaOut()
            }
            cameraFlash?.isEnabled = true
        }
    }

    /**
     * Applies the preview area to the face view again once frames arrive, using the same aspect
     * calculation as onCreateView.
     */
    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        val aspectInfo = mode.run {
            getAspectRatioInfo(aspectRatio.get()!!, cameraFacing.get()!!)
        }
        cameraActivity.faceView?.previewArea?.set(aspectInfo.previewArea) // Reset FaceView area
    }

    /**
     * Handles normal shutter presses: it closes the selector, logs the shoot method and asks the
     * mode to capture.
     */
    private inner class ShutterButtonCallback : AbsShutterButton.SimpleOnShutterButtonListener() {

        override fun onShutterButtonClick(longPress: Boolean) {
            recoverDefaultUiState()
            Analytics.putString("shoot_way", "\u5c4f\u5e55\u5feb\u95e8")
            mode.capture()
        }
    }
}
