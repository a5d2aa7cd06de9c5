/*
 * Caches the current and default body-beauty parameters in companion fields shared across the
 * process. The current set is loaded lazily from the `beautyBodyParam` preference JSON, falling
 * back to constructor defaults when that string is empty. Because `getCurrentBodyParam` returns
 * the cached instance itself, changes made to it are what `saveCurrentParams` writes back.
 */
package com.elletia.camera.type

import com.elletia.camera.preference.CameraPreferences

class BeautyBodyManager {

    companion object {
        private var currentBodyParams: BeautyBodyParams? = null

        private var defaultBodyParams: BeautyBodyParams? = null

        fun getCurrentBodyParam(): BeautyBodyParams {
            if (currentBodyParams == null) {
                currentBodyParams = BeautyBodyParams.parseJson(CameraPreferences.beautyBodyParam.get())
                if (currentBodyParams == null) {
                    currentBodyParams = BeautyBodyParams()
                }
            }
            return currentBodyParams!!
        }

        fun getDefaultBodyParam(): BeautyBodyParams {
            if (defaultBodyParams == null) {
                defaultBodyParams = BeautyBodyParams()
            }
            return defaultBodyParams!!
        }

        fun saveCurrentParams() {
            // If `getCurrentBodyParam` has never run, `currentBodyParams` is null, so `toJson`
            // returns an empty string and that empty string is stored.
            CameraPreferences.beautyBodyParam.set(BeautyBodyParams.toJson(currentBodyParams))
        }
    }


}
