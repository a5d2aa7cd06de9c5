/*
 * Singleton callback that saves the current guest parameters through the beauty profile manager.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.util.beautyprof.BeautyProfileManager

internal object SaveGuestBeautyParams : () -> Unit {
    override fun invoke() {
        BeautyProfileManager.saveGuestCurrentParams()
        return
    }

}
