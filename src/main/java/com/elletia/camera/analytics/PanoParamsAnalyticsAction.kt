/*
 * Records a finished panorama's direction, its sound and location settings as on/off labels, its
 * duration and its width when invoked.
 */
package com.elletia.camera.analytics

import com.elletia.camera.preference.profession.PanoramaPreferences

/**
 * Pano params analytics action.
 */
class PanoParamsAnalyticsAction internal constructor(
        private val isLeftToRight: Boolean,
        private val time: Double,
        private val width: Int) : () -> Unit {

    override fun invoke() {
        if (isLeftToRight) {
            Analytics.putAnalyzeString("direction", "从左向右")
        } else {
            Analytics.putAnalyzeString("direction", "从右向左")
        }

        // Both settings are read when the action runs, not when it is constructed.
        if (PanoramaPreferences.isTakePictureSoundEnabled.get()) {
            Analytics.putAnalyzeString("pano_voice", "开")
        } else {
            Analytics.putAnalyzeString("pano_voice", "关")
        }

        if (PanoramaPreferences.isSaveLocationEnabled.get()) {
            Analytics.putAnalyzeString("pano_position", "开")
        } else {
            Analytics.putAnalyzeString("pano_position", "关")
        }

        Analytics.putAnalyzeDouble("pano_time", time)

        Analytics.putAnalyzeInt("pano_width", width)
    }
}
