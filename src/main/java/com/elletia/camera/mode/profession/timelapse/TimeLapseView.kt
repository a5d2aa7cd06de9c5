/*
 * Runs the time-lapse screen: it inflates the layout, sets the sub-mode label, and turns shutter
 * clicks into start and stop calls on the mode. Alongside each call it switches the face overlay,
 * the activity's recording state and its delayed-exit timer. A start must first pass a
 * storage-space check and a shutter-delay check. Recording is stopped by a second click, by
 * onPause while recording, by a low-battery signal, or by autoStopVideoRecord. Battery state is
 * checked at view creation and on each battery change; while low, the shutter stays disabled and a
 * lasting hint is shown.
 */
package com.elletia.camera.mode.profession.timelapse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.SettingActivity
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.profession.ProfessionChildView
import com.elletia.camera.preference.CameraPerformancePreferences
import com.elletia.camera.preference.CameraPreferences
import com.elletia.camera.preference.profession.TimeLapsePreferences
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.animateInAndOut
import com.elletia.camera.util.RecordUtil
import com.elletia.library.util.Logger

class TimeLapseView(mode: TimeLapseMode, lifecycle: Lifecycle) :
    ProfessionChildView<TimeLapseMode, TimeLapseView, TimeLapseCamera>(mode, lifecycle) {

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_profession_timelapse, group, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        shutterButton.setMode(2)
        professionView?.getProfessionSubMode()?.professionSubModeLabel?.text = context.getString(R.string.profession_sub_mode_time_lapse)
        // Checking here means the shutter is already disabled on entry if the battery was low
        // before the screen opened.
        onVideoBatteryLow()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.onMiStatTrackPageStart("time_lapse_page")
    }

    override fun onPause() {
        super.onPause()
        // Stops through stopRecording rather than the click path, so a paused screen never keeps
        // recording or leaves the activity marked as recording.
        if (shutterButton.isRecording) {
            stopRecording()
        }
        AnalyticsHelper.onMiStatTrackPageEnd("time_lapse_page")
    }

    /**
     * This stop does not come from a click, so it must stop the button itself and notify the state
     * change before asking the mode to stop. It then restores the face overlay and re-arms the
     * delayed exit, as the stop branch of onShutterButtonClick does.
     */
    private fun stopRecording() {
        shutterButton.stop()
        onShutterButtonStateChange(false)
        mode.stopVideoRecording()
        cameraActivity.faceView?.clear()
        cameraActivity.faceView?.visibility = View.VISIBLE
        cameraActivity.setRecordingState(false)
        cameraActivity.resetDelayExit()
    }

    override fun onAspectRatioSelected(aspectRatio: AspectRatio) {
        TODO("not implemented")
    }

    override fun openMoreSetting() {
        SettingActivity.start(cameraActivity, CameraPreferences.cameraFacing.get(), "TimeLapseMode")
    }

    override fun onShutterButtonClick(animating: Boolean) {
        // Storage and delay checks come first, so a rejected click never reaches the base handler
        // or the mode. Storage is checked only when starting.
        if (!animating && onStorageSpaceError(MediaManager.getAvailableSpace())) {
            return
        }
        if (RecordUtil.delayRespondShutterButton()) {
            return
        }
        super.onShutterButtonClick(animating)
        // True means a recording is already running, so this click stops it; false starts one and
        // hides the face overlay until the stop.
        if (animating) {
            mode.stopVideoRecording()
            cameraActivity.faceView?.clear()
            cameraActivity.faceView?.visibility = View.VISIBLE
            cameraActivity.setRecordingState(false)
            cameraActivity.resetDelayExit()
        } else {
            mode.startVideoRecording()
            cameraActivity.faceView?.visibility = View.GONE
            cameraActivity.setRecordingState(true)
            cameraActivity.removeDelayExit()
        }
    }

    /**
     * Unlike stopRecording, this calls neither mode.stopVideoRecording nor shutterButton.stop. It
     * calls the base click handler directly with true, which skips this class's storage and delay
     * checks. autoStopType is only logged.
     */
    fun autoStopVideoRecord(autoStopType: Int) {
        Logger.d(TAG, "autoStopType=$autoStopType")
        super.onShutterButtonClick(true)
        onShutterButtonStateChange(false)
        cameraActivity.faceView?.clear()
        cameraActivity.faceView?.visibility = View.VISIBLE
        cameraActivity.setRecordingState(false)
        cameraActivity.resetDelayExit()
    }

    override fun initSettingUi() {
        super.initSettingUi()
        cameraSettingContainer?.setBeautyLayoutVisibility(View.VISIBLE)
        // Shows the persisted beauty flag, which setBeautyState writes.
        cameraSettingContainer?.setBeautySwitch(TimeLapsePreferences.isBeautyEnabled.get(), true)
    }

    override fun onRecoverDefaultSetting() {
        super.onRecoverDefaultSetting()
        // The base reset runs first, then the stored preferences are cleared, and only then does
        // the mode re-apply mirror and beauty from the reset values.
        TimeLapsePreferences.resetSettingPreferences()
        mode.resetFrontMirror()
        mode.resetRealTimeBeauty()
    }

    override fun setBeautyState(enabled: Boolean) {
        // The value is persisted before it is applied, so initSettingUi shows the same state the
        // next time it runs.
        TimeLapsePreferences.isBeautyEnabled.set(enabled)
        mode.setBeautyState(enabled)
    }

    fun setRecordingTime(text: String) {
        // Posting to the view lets callers off the UI thread update the text. The label is only
        // set if the view is non-null both when posted and when run.
        recordingTime?.post {
            recordingTime?.text = text
        }
    }

    override fun onBatteryChange() {
        super.onBatteryChange()
        onVideoBatteryLow()
    }

    // Shows a hint for the error codes returned by MediaManager.getAvailableSpace()
    private fun onStorageSpaceError(spaceStatus: Long): Boolean {
        // Each negative code shows its own hint and returns true, which blocks the start. For
        // example, -2 shows the SD-preparing text. Zero, positive values and any other negative
        // value return false.
        if (spaceStatus == -1L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_no_storage)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        if (spaceStatus == -2L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_preparing_sd)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        if (spaceStatus == -3L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_access_sd_fail)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }
        if (spaceStatus == -4L) {
            inflateScreenTopHint()?.text = context.getText(R.string.common_media_space_is_low)
            inflateScreenTopHint()?.animateInAndOut()
            return true
        }

        return false
    }

    private fun onVideoBatteryLow() {
        // Uses animateAlphaIn, so the hint stays visible, unlike the storage hints, which fade in
        // and out.
        if (CameraPerformancePreferences.isVideoBatteryLow.get()) {
            inflateScreenTopHint()?.text = CameraApplication.application.getText(R.string.common_battery_low_video)
            inflateScreenTopHint()?.animateAlphaIn()
            shutterButton.isEnabled = false
            if (shutterButton.isRecording) {
                stopRecording()
            }
        } else {
            // Fades out only when the battery text is showing, so a storage hint in the same view
            // is not hidden by this check.
            if (screenTopHint?.text == CameraApplication.application.getText(R.string.common_battery_low_video)) {
                screenTopHint?.animateAlphaOut()
            }
            shutterButton.isEnabled = true
        }
    }

    override fun onFirstFrameAvailable() {
        super.onFirstFrameAvailable()
        // Once frames arrive, the face overlay's preview area is synced to the current aspect
        // ratio and camera facing.
        val aspectRatio = mode.aspectRatio.get()
        val cameraFacing = mode.cameraFacing.get()
        val info = mode.getAspectRatioInfo(aspectRatio, cameraFacing)
        cameraActivity.faceView?.previewArea?.set(info.previewArea)
    }

    companion object {
        private const val TAG = "TimeLapseView"
    }
}
