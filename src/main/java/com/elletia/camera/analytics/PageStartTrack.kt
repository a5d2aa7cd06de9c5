/*
 * Invoking or calling track reports the start of page pageName via onMiStatTrackPageStart.
 */
package com.elletia.camera.analytics

internal class PageStartTrack(private val pageName: String) : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        Analytics.onMiStatTrackPageStart(pageName)
    }
}
