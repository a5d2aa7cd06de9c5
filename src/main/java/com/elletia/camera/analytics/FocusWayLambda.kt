/*
 * Defers storing the given focus way into AnalyticsHelper.focusWay until invoked.
 */
package com.elletia.camera.analytics

internal class FocusWayLambda(private val focusWay: String) : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.focusWay = focusWay
    }
}
