/*
 * Saves the current beauty parameters when a touch on a beauty adjustment ends, then fades out the
 * photo child view's tips view. The selected beauty mode decides what is saved: the face type
 * saves the guest profile parameters and the body type saves the body parameters. Any other mode
 * does nothing.
 */
package com.elletia.camera.mode.photo

import com.elletia.camera.type.BeautyBodyManager
import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.ThreadManager
import com.elletia.camera.util.animateAlphaOut
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector

class BeautyModeStopTouchAction(private val photoChildView: PhotoChildView<*, *, *>, private val beautyMode: CameraBeautySelector.BeautyMode?) : () -> Unit {
    override fun invoke() {
        // A null beautyMode fails both comparisons, so nothing is saved and the tips stay visible.
        if (beautyMode?.typeId == PhotoBeautyType.FACE.typeId) {
            BeautyProfileManager.saveGuestCurrentParams()
            ThreadManager.runOnMainThread {
                // Posted to the main thread because the view is animated here, with the fade
                // starting after a 1000 ms delay.
                photoChildView.beautyBodyDisableTips?.animateAlphaOut(startDelay = 1000)
            }
        } else if (beautyMode?.typeId == PhotoBeautyType.BODY.typeId) {
            BeautyBodyManager.saveCurrentParams()
            ThreadManager.runOnMainThread {
                photoChildView.beautyBodyDisableTips?.animateAlphaOut(startDelay = 1000)
            }
        }
    }
}
