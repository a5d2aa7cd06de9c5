/*
 * Copies AnalyticsHelper.focusWay into flashFocusWay each time it is invoked.
 */
package com.elletia.camera.analytics

internal object UpdateFlashFocusWay : ()->Unit {
    override fun invoke() {
        AnalyticsHelper.flashFocusWay = AnalyticsHelper.focusWay
    }

}
