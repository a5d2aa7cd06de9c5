/*
 * Records whether the camera faces front or rear under four analytics keys, based on the
 * front-facing check of the camera characteristics. Any camera not reported as front-facing is
 * recorded as rear.
 */
package com.elletia.camera.analytics

import com.elletia.library.mcamera.MCameraInfo
import com.elletia.library.mcamera.extension.isFacingFront

internal class CameraStatusAnalyticsAction(private val cameraInfo: MCameraInfo) : Function0<Unit> {
    override fun invoke() {
        if (cameraInfo.cameraCharacteristics.isFacingFront()) {
            Analytics.putAnalyzeString("camera_status", "前置")
            // Only video_status uses the one-character labels; the other three keys take the
            // two-character forms.
            Analytics.putAnalyzeString("video_status", "前")
            Analytics.putAnalyzeString("flash_position", "前置")
            Analytics.putAnalyzeString("hdr_position", "前置")
        } else {
            Analytics.putAnalyzeString("camera_status", "后置")
            Analytics.putAnalyzeString("video_status", "后")
            Analytics.putAnalyzeString("flash_position", "后置")
            Analytics.putAnalyzeString("hdr_position", "后置")
        }
    }
}
