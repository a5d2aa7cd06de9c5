/*
 * Drives the slow-motion video screen: it inflates the layout, keeps flash, aspect ratio,
 * recording state and hints in line with the mode object, and forwards pinch gestures and volume
 * keys to the mode's zoom. Lifecycle callbacks inherited from ProfessionChildView set the first UI
 * state in onViewCreated and stop an active recording in onPause. Flash changes pass through
 * setFlashMode, which turns away non-OFF modes while the flash temperature flag is set. Battery
 * and temperature callbacks may force flash off and disable the shutter. Recording starts and
 * stops in onShutterButtonClick after a storage check and a debounce, and the state is mirrored
 * into cameraActivity.
 */
package com.elletia.camera.mode.profession.slowmotion

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.profession.ProfessionChildView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.profession.SlowMotionPreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.RecordUtil
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.library.mcamera.extension.isFacingFront
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.util.Logger

class SlowMotionView(
    mode: SlowMotionMode,
    lifecycle: Lifecycle
) : ProfessionChildView<SlowMotionMode, SlowMotionView, SlowMotionCamera>(mode, lifecycle) {

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup?) =
        inflater.inflate(R.layout.fragment_profession_slowmo, root, false)

    /**
     * Builds the first UI state from stored mode values: the flash icon, the aspect-ratio shade
     * and preview area, and the low-battery check, which may disable the shutter before any click.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        shutterButton.setMode(3)
        professionView?.getProfessionSubMode()?.professionSubModeLabel?.let {
            it.text = context.getString(R.string.profession_sub_mode_slowmo)
        }
        updateFlashUi(mode.flashModeProvider.get())
        onAspectRatioSelected(mode.aspectRatio.get())
        onVideoBatteryLow()
        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.onMiStatTrackPageStart("slow_mo_page")
    }

    override fun openMoreSetting() {
        SettingActivity.start(cameraActivity, CameraPreferences.cameraFacing.get(), "SlowMotionMode")
    }

    /**
     * Re-checks flash each time a camera opens. A non-OFF flash while the temperature flag is set
     * goes to the temperature handler, which forces flash OFF; otherwise the icon just follows the
     * stored mode.
     */
    override fun onCameraOpened(cameraId: String) {
        if (mode.flashModeProvider.get() != FlashMode.OFF &&
            CameraPerformancePreferences.isFlashTemperatureHigh.get()
        ) {
            onTemperatureChange()
        } else {
            updateFlashUi(mode.flashModeProvider.get())
        }
        val cameraInfo = mode.camera?.cameraInfo
        // A null camera, info or characteristics falls through to BACK.
        cameraSwitch?.contentDescription = if (cameraInfo?.cameraCharacteristics?.isFacingFront() == true)
            "FRONT" else "BACK"

        AnalyticsHelper.setFlashParamsAnalytics(mode.flashModeProvider.get())
        Analytics.putString("flash_change", "\u65e0")
    }

    /**
     * The ratio info is computed for the current facing before the mode is updated, and its
     * preview area is then copied into the face view.
     */
    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        AnalyticsHelper.setSizeParamsAnalytics(aspectRatio)
        val ratioInfo = mode.getAspectRatioInfo(aspectRatio, mode.cameraFacing.get())
        updateUiAsRatio(aspectRatio)
        mode.setAspectRatio(aspectRatio)
        cameraActivity.faceView?.previewArea?.set(ratioInfo.previewArea)
        previewAspectRatioSelector?.hide()
    }

    /**
     * Branches are tested in order. With the temperature flag set, the hint shows only when flash
     * battery is not low and the argument is false, and flash is forced OFF; setFlashMode(OFF)
     * always takes its storing branch, so this does not loop back here. Low video battery returns
     * early so the shutter stays disabled; otherwise the shutter is re-enabled, fading the hint
     * only if it still holds the temperature text.
     */
    override fun onTemperatureChange(isTemperatureHigh: Boolean) {
        when {
            CameraPerformancePreferences.isFlashTemperatureHigh.get() -> {
                if (!CameraPerformancePreferences.isFlashBatteryLow.get() && !isTemperatureHigh) {
                    inflateScreenTopHint()?.text = context.getText(R.string.common_template_hight)
                    inflateScreenTopHint()?.animateInAndOut()
                }
                cameraSettingContainer?.visibility = View.GONE
                setFlashMode(FlashMode.OFF)
            }
            CameraPerformancePreferences.isVideoBatteryLow.get() -> return
            screenTopHint?.text == context.getText(R.string.common_template_hight) -> {
                screenTopHint?.animateAlphaOut()
                shutterButton.isEnabled = true
            }
            else -> shutterButton.isEnabled = true
        }
    }

    /**
     * Shade targets are the gaps from each preview edge to the ratio's area, e.g. previewHeight
     * 2340 with an area from top 200 to bottom 1640 gives top 200 and bottom 700.
     */
    private fun updateUiAsRatio(aspectRatio: AspectRatio) {
        val ratioInfo = mode.getAspectRatioInfo(aspectRatio, mode.cameraFacing.get())
        cameraActivity.previewShade.setTargetValue(
            ratioInfo.previewArea.left.toFloat(),
            cameraActivity.previewWidth.toFloat() - ratioInfo.previewArea.right,
            ratioInfo.previewArea.top.toFloat(),
            cameraActivity.previewHeight.toFloat() - ratioInfo.previewArea.bottom
        )
        cameraActivity.previewShade.runToTargetPosition()
        // Only 16:9 and 4:3 change the icon; other ratios keep the current one.
        when (aspectRatio) {
            AspectRatio.RATIO_16_9 -> previewAspectRatioView?.setImageResource(R.drawable.selector_common_ratio_16_9)
            AspectRatio.RATIO_4_3 -> previewAspectRatioView?.setImageResource(R.drawable.selector_common_ratio_4_3)
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // Puts the shutter UI back to idle each time the view starts.
        onShutterButtonStateChange(false)
    }

    override fun onPause() {
        super.onPause()
        when {
            // Stops a running recording so it does not continue while the screen is paused.
            shutterButton.isRecording -> stopRecording()
        }
        AnalyticsHelper.onMiStatTrackPageEnd("slow_mo_page")
    }

    /**
     * Shutter UI is reset first, then the mode stops recording, then the face view is cleared and
     * shown and the activity's recording flag and delayed exit are reset.
     */
    private fun stopRecording() {
        shutterButton.stop()
        onShutterButtonStateChange(false)
        mode.stopVideoRecording()
        cameraActivity.faceView?.let {
            it.clear()
            it.visibility = View.VISIBLE
        }
        cameraActivity.setRecordingState(false)
        cameraActivity.resetDelayExit()
    }

    override fun initSettingUi() {
        super.initSettingUi()
        val facing = mode.cameraFacing.get()
        // Flash controls appear only for the back camera; front hides them and any other facing
        // leaves the layout unchanged.
        when (facing) {
            CameraFacing.BACK -> {
                cameraSettingContainer?.setFlashModeLayoutVisibility(View.VISIBLE)
                initSettingSelectorFlashUi(mode.flashModeProvider.get(), true)
            }
            CameraFacing.FRONT -> cameraSettingContainer?.setFlashModeLayoutVisibility(View.GONE)
            else -> {}
        }
    }

    private fun initSettingSelectorFlashUi(flashMode: FlashMode, immediately: Boolean) {
        // OFF maps to selector value 1 and ON to 2; any other mode leaves the selector as it is.
        when (flashMode) {
            FlashMode.OFF -> cameraSettingContainer?.setFlashMode(1, immediately)
            FlashMode.ON -> cameraSettingContainer?.setFlashMode(2, immediately)
            else -> {}
        }
    }

    override fun onRecoverDefaultSetting() {
        // Flash is stored as OFF before the base reset runs, then the slow-motion preferences are
        // reset.
        mode.flashModeProvider.set(FlashMode.OFF)
        super.onRecoverDefaultSetting()
        SlowMotionPreferences.resetSettingPreferences()
    }

    override fun setFlashMode(flashMode: FlashMode) {
        // A non-OFF request while the temperature flag is set is handed to the temperature handler
        // and not stored; OFF always passes.
        if (flashMode != FlashMode.OFF &&
            CameraPerformancePreferences.isFlashTemperatureHigh.get()
        ) {
            onTemperatureChange()
        } else {
            mode.flashModeProvider.set(flashMode)
            updateFlashUi(flashMode)
        }
    }

    // Negative values from MediaManager.getAvailableSpace() are storage error codes
    private fun onStorageSpaceError(storageSpace: Long): Boolean {
        // Only -1, -2, -3 and -4 show a hint and return true; any other value, including zero and
        // other negatives, returns false and lets recording start.
        when {
            storageSpace == -1L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_no_storage)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            storageSpace == -2L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_preparing_sd)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            storageSpace == -3L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_access_sd_fail)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
            storageSpace == -4L -> {
                inflateScreenTopHint()?.text = context.getText(R.string.common_media_space_is_low)
                inflateScreenTopHint()?.animateInAndOut()
                return true
            }
        }
        return false
    }

    override fun onShutterButtonClick(isRecording: Boolean) {
        // Storage is checked before the debounce, and only when starting, so a storage error on
        // start shows its hint and returns without reaching delayRespondShutterButton().
        if (!isRecording && onStorageSpaceError(MediaManager.getAvailableSpace())) return
        if (RecordUtil.delayRespondShutterButton()) return
        // isRecording is the state before the click: true stops and false starts. An open setting
        // selector is hidden first, and the base handler runs before the mode is told to start or
        // stop.
        if (inflateCameraSettingSelector()?.visibility == View.VISIBLE) {
            cameraSettingContainer?.hide()
        }
        super.onShutterButtonClick(isRecording)
        if (isRecording) {
            mode.stopVideoRecording()
            cameraActivity.setRecordingState(false)
            cameraActivity.resetDelayExit()
        } else {
            mode.startVideoRecording()
            cameraActivity.setRecordingState(true)
            cameraActivity.removeDelayExit()
            previewAspectRatioSelector?.hide()
        }
    }

    /**
     * Passes true to the base handler to take its stop path and resets the activity state, but
     * unlike onShutterButtonClick does not call mode.stopVideoRecording; the argument is only
     * logged.
     */
    fun autoStopVideoRecord(closeAspectRatio: Int) {
        Logger.d("SlowMotionView", "autoStopType=$closeAspectRatio")
        super.onShutterButtonClick(true)
        onShutterButtonStateChange(false)
        cameraActivity.setRecordingState(false)
        cameraActivity.resetDelayExit()
    }

    fun setRecordingTime(text: String) {
        // Posting moves the text update onto the view's message queue; if the view is null,
        // nothing is posted.
        recordingTime?.post {
            recordingTime?.text = text
        }
    }

    override fun onBatteryChange() {
        super.onBatteryChange()
        // With flash on and either low-battery flag set, flash is forced OFF, the settings panel
        // is hidden and the on and auto buttons are disabled.
        if (mode.flashModeProvider.get() != FlashMode.OFF &&
            (
                    CameraPerformancePreferences.isFlashBatteryLow.get() ||
                            CameraPerformancePreferences.isVideoBatteryLow.get()
                    )
        ) {
            setFlashMode(FlashMode.OFF)
            cameraSettingContainer?.hide()
            cameraSettingContainer?.flashModeOn?.isEnabled = false
            cameraSettingContainer?.flashModeAuto?.isEnabled = false
            cameraSettingContainer?.setFlashMode(1)
        }
        // When the low-battery state has changed, the flash hint shows if flash battery is low;
        // otherwise it fades and the on and auto buttons are enabled again.
        if (CameraPerformancePreferences.isLowerBatteryStateChange.get()) {
            if (CameraPerformancePreferences.isFlashBatteryLow.get()) {
                inflateScreenTopHint()?.text = context.getText(R.string.common_battery_low_flash)
                inflateScreenTopHint()?.animateInAndOut()
            } else {
                screenTopHint?.animateAlphaOut()
                cameraSettingContainer?.flashModeOn?.isEnabled = true
                cameraSettingContainer?.flashModeAuto?.isEnabled = true
            }
        }
        // Runs last so its shutter enable state overrides anything set above.
        onVideoBatteryLow()
    }

    private fun onVideoBatteryLow() {
        when {
            // Low video battery shows a hint that stays visible, disables the shutter and stops
            // any recording in progress. Otherwise the shutter is re-enabled, and the hint fades
            // only if it still holds the low-video text.
            CameraPerformancePreferences.isVideoBatteryLow.get() -> {
                inflateScreenTopHint()?.text = CameraApplication.application.getText(R.string.common_battery_low_video)
                inflateScreenTopHint()?.animateAlphaIn()
                shutterButton.isEnabled = false
                if (shutterButton.isRecording == true) {
                    stopRecording()
                }
            }
            screenTopHint?.text == CameraApplication.application.getText(R.string.common_battery_low_video) -> {
                screenTopHint?.animateAlphaOut()
                shutterButton.isEnabled = true
            }
            else -> {
                shutterButton.isEnabled = true
            }
        }
    }

    /**
     * Zoom starts only with at least two pointers, the first two inside the preview area and zoom
     * enabled; returning false leaves the gesture unclaimed.
     */
    override fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        if (motionEvent.pointerCount < 2) return false
        if (!cameraActivity.previewArea.contains(motionEvent.getX(0).toInt(), motionEvent.getY(0).toInt())) return false
        if (!cameraActivity.previewArea.contains(motionEvent.getX(1).toInt(), motionEvent.getY(1).toInt())) return false
        if (!mode.isZoomControlEnable()) return false
        mode.onZoomStart()
        return true
    }

    override fun onPinch(detector: GestureDetector): Boolean {
        mode.onZoomChanged(detector)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With volume-key capture on, keys go straight to the base handler; otherwise volume up
        // and down step the zoom bar when zoom is enabled, and any other case falls through.
        if (SlowMotionPreferences.isVolKeyCaptureEnabled.get()) return super.onKeyDown(keyCode, event)
        when(keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (mode.isZoomControlEnable()) {
                    cameraActivity.zoomControlBar.upZoomIndex()
                    return true
                }
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (mode.isZoomControlEnable()) {
                    cameraActivity.zoomControlBar.downZoomIndex()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Ends a volume-key zoom only when capture is off, zoom is enabled and the zoom bar is
        // shown, then records the zoom analytics event and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        ) {
            if (!SlowMotionPreferences.isVolKeyCaptureEnabled.get()) {
                if (mode.isZoomControlEnable() && cameraActivity.zoomControlBar.isShown) {
                    mode.onZoomEnd()
                    Analytics.putString("zoom_focus", "\u6309\u94ae\u53d8\u7126")
                    AnalyticsHelper.onEventZoom()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        // Records the zoom event for a volume-key long press when the CameraPreferences capture
        // flag is off; the base handler runs in every case.
        if (!CameraPreferences.isVolKeyCaptureEnabled.get()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            ) {
                Analytics.putString("zoom_focus", "\u6309\u94ae\u53d8\u7126")
                AnalyticsHelper.onEventZoom()
            }
        }
        return super.onKeyLongPressStop(keyCode, event)
    }

    fun hideFlash(isHide: Boolean) {
       hideFlashIcon(isHide)
    }
}
