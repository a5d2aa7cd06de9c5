/*
 * Callable singleton that, when invoked, saves the guest's current beauty parameters through
 * BeautyProfileManager.
 */
package com.elletia.camera.mode.photo.party.partyPanorama

import com.elletia.camera.util.beautyprof.BeautyProfileManager

internal object SaveGuestBeautyParams : Function0<Unit> {
    override fun invoke() {
        BeautyProfileManager.saveGuestCurrentParams()
    }
}
