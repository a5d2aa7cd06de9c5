/*
 * Defers storing the given frOn string into AnalyticsHelper.frOn until invoked.
 */
package com.elletia.camera.analytics

internal class FrOnLambda(private val frOn: String) : () -> Unit {
    override fun invoke() {
        AnalyticsHelper.frOn = frOn
    }
}
