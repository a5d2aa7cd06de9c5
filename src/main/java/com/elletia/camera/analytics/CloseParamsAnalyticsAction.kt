/*
 * Writes one close-method string to the beauty, filter and blur close keys, so all three always
 * carry the same value.
 */
package com.elletia.camera.analytics

internal class CloseParamsAnalyticsAction(private val closeWay: String) : Function0<Unit> {
    override fun invoke() {
        Analytics.putAnalyzeString("close_beauty", closeWay)
        Analytics.putAnalyzeString("close_filter", closeWay)
        Analytics.putAnalyzeString("close_blur", closeWay)
    }
}
