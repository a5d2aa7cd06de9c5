/*
 * Runs when a touch ends and saves the guest's current beauty parameters, but only for the face
 * beauty type.
 */
package com.elletia.camera.mode.photo.party

import com.elletia.camera.type.PhotoBeautyType
import com.elletia.camera.util.beautyprof.BeautyProfileManager
import com.elletia.camera.widget.CameraBeautySelector

/**
 * 当用户手指从屏幕滑开时
 */
internal class BeautyModeStopTouchAction(private val beautyMode: CameraBeautySelector.BeautyMode?) : () -> Unit {

    override fun invoke() {
        // A null beautyMode makes the comparison false, so nothing is saved.
        if (beautyMode?.typeId == PhotoBeautyType.FACE.typeId) {
            //保存游客当前参数
            BeautyProfileManager.saveGuestCurrentParams()
        }
    }

}
