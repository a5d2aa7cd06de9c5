/*
 * Exposes the stored front-camera mirror preference as a read-only provider, reading it afresh on
 * each get.
 */
package com.elletia.camera.mode

import com.elletia.camera.preference.CameraPreferences
import com.elletia.library.mcamera.util.Provider

internal class FrontMirrorEnabledProvider : Provider<Boolean> {
    public override fun get(): Boolean {
        return CameraPreferences.isFrontMirrorEnabled.get()
    }
}
