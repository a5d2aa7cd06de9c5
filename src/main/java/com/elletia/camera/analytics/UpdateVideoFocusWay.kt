/*
 * Copies AnalyticsHelper.focusWay into videoFocusWay each time it is invoked.
 */
package com.elletia.camera.analytics

internal object UpdateVideoFocusWay : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.videoFocusWay = AnalyticsHelper.focusWay
    }

}
