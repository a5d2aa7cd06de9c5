/*
 * Invoking or calling track reports the end of page pageName via onMiStatTrackPageEnd.
 */
package com.elletia.camera.analytics

internal class PageEndTrack(private val pageName: String) : () -> Unit {
    override fun invoke() {
        track()
    }

    fun track() {
        Analytics.onMiStatTrackPageEnd(pageName)
    }
}
