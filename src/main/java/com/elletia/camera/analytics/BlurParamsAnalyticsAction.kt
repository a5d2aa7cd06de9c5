/*
 * Records the given blur number unchanged under the "blur" key.
 */
package com.elletia.camera.analytics

internal class BlurParamsAnalyticsAction(private val blurryNumber: Double) : Function0<Unit> {
    override fun invoke() {
        Analytics.putAnalyzeDouble("blur", blurryNumber)
    }
}
