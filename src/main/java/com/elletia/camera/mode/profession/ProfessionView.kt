/*
 * Inflates the profession layout, wires its sub-mode selector to the owning ProfessionMode, and
 * turns vertical flings over the preview into a front/back camera switch for the time-lapse and
 * slow-motion children. Selector clicks pass the tag straight to setPhotoChildMode, and a label
 * becoming visible resets the current child's view. Both fling handlers apply the same checks on
 * preview area, focus view and recording state before calling switchCamera.
 */
package com.elletia.camera.mode.profession

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.mode.CameraBase
import com.elletia.camera.mode.CameraView
import com.elletia.camera.mode.profession.slowmotion.SlowMotionMode
import com.elletia.camera.mode.profession.timelapse.TimeLapseMode
import com.elletia.camera.util.DeviceUtil
import com.elletia.camera.widget.ProfessionSubModeSelector
import com.elletia.library.util.Logger

/**
 * Hosts the selector that switches between the profession child modes.
 */
class ProfessionView(
    mode: ProfessionMode,
    lifecycle: Lifecycle
) : CameraView<ProfessionMode, ProfessionView, CameraBase>(mode, lifecycle),
    ProfessionSubModeSelector.OnProfessionListener {
    /**
     * Null until onViewCreated finds it in the inflated layout, so getProfessionSubMode returns
     * null before then.
     */
    private var professionSubMode: ProfessionSubModeSelector? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.profession_view, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        professionSubMode = view.findViewById(R.id.profession_sub_mode_selector)
        // Pulls the selector up by the navigation bar height, e.g. a top margin of 200 px with a
        // 48 px bar becomes 152 px.
        val marginTop = professionSubMode!!.layoutParams as ConstraintLayout.LayoutParams
        marginTop.topMargin -= DeviceUtil.getNavigationBarHeight(CameraApplication.context)
        // Routes the selector's callbacks, such as professionSelectorClick and
        // onModeLabelVisibilityChange, to this view.
        professionSubMode!!.professionListener = this
    }

    fun getProfessionSubMode(): ProfessionSubModeSelector? {
        return professionSubMode
    }

    override fun professionSelectorClick(type: String) {
        // The type must be one of the three child tags; anything else makes setPhotoChildMode
        // throw.
        mode.setPhotoChildMode(type)
    }

    override fun onModeLabelVisibilityChange(visibility: Boolean) {
        // Only the label becoming visible triggers a reset; the cast assumes every child's view is
        // a ProfessionChildView.
        if(visibility){
            (mode.currentChildMode.view as ProfessionChildView<*, *, *>).recoverDefaultState(false)
        }
    }

    override fun onFlingFromTopToBottom(startEvent: MotionEvent?, endEvent: MotionEvent?, xVelocity: Float, yVelocity: Float): Boolean{
        Logger.d("ProfessionView", "onFlingFromTopToBottom")
        // Both the start and end points must lie inside the preview area, so a fling beginning on
        // the controls is ignored; a null event throws.
        if (cameraActivity.previewArea.contains(startEvent!!.x.toInt(), startEvent.y.toInt()) &&
            cameraActivity.previewArea.contains(endEvent!!.x.toInt(), endEvent.y.toInt())) {
            // Panorama is excluded, and the check uses the base class's childMode rather than
            // currentChildMode.
            if(mode.childMode is TimeLapseMode || mode.childMode is SlowMotionMode) {
                val childMode = mode.childMode as ProfessionChildMode<*, *, *>
                val isFocusVisible = if(cameraActivity.focusView.getVisibility() == View.VISIBLE) true else false
                // The switch is skipped while the focus indicator is showing or the shutter is
                // recording.
                if (!isFocusVisible && !((childMode.view as ProfessionChildView<*, *, *>).shutterButton.isRecording)){
                    Analytics.putString("switch_type", "滑动")
                    childMode.switchCamera()
                }
            }
        }
        // Returns false whether or not the camera was switched.
        return false
    }

    override fun onFlingFromBottomToTop(startEvent: MotionEvent?, endEvent: MotionEvent?, xVelocity: Float, yVelocity: Float):Boolean{
        Logger.d("ProfessionView", "onFlingFromBottomToTop")
        // Same rules as the top-to-bottom fling, so a swipe in either direction switches the
        // camera.
        if (cameraActivity.previewArea.contains(startEvent!!.x.toInt(), startEvent.y.toInt()) &&
            cameraActivity.previewArea.contains(endEvent!!.x.toInt(), endEvent.y.toInt())) {
            if(mode.childMode is TimeLapseMode || mode.childMode is SlowMotionMode) {
                val childMode = mode.childMode as ProfessionChildMode<*, *, *>
                val isFocusVisible = if(cameraActivity.focusView.getVisibility() == View.VISIBLE) true else false
                if (!isFocusVisible && !((childMode.view as ProfessionChildView<*, *, *>).shutterButton.isRecording)){
                    Analytics.putString("switch_type", "滑动")
                    childMode.switchCamera()
                }
            }
        }
        return false
    }

}
