/*
 * Maps the self-timer setting to a string under the "delay" key: DELAY_0, DELAY_3 and DELAY_6
 * store "0", "3" and "6". Any other DelayCapture value leaves the key unchanged.
 */
package com.elletia.camera.analytics

import com.elletia.camera.type.DelayCapture

internal class DelayCaptureParamsAnalyticsLambda(private val delayCaptureTime: DelayCapture) : () -> Unit {
    override fun invoke() {
        when (delayCaptureTime) {
            DelayCapture.DELAY_0 -> {
                Analytics.putAnalyzeString("delay", "0")
            }
            DelayCapture.DELAY_3 -> {
                Analytics.putAnalyzeString("delay", "3")
            }
            DelayCapture.DELAY_6 -> {
                Analytics.putAnalyzeString("delay", "6")
            }
            else -> {
            }
        }
    }
}
