/*
 * Appends the frame rate given at construction to AnalyticsHelper.videoFList.
 */
package com.elletia.camera.analytics

internal class AddVideoFps(private val fps: Int) : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.videoFList.add(fps)
    }
}
