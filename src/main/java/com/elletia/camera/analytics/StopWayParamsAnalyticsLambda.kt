/*
 * Records how the camera was left as "stop_way_status"; auto-exit outranks back, and any other
 * exit is logged as "HOME".
 */
package com.elletia.camera.analytics

internal class StopWayParamsAnalyticsLambda(
    private val isAutoExit: Boolean,
    private val isBackStop: Boolean
) : () -> Unit {
    override fun invoke() {
        if (isAutoExit) {
            Analytics.putAnalyzeString("stop_way_status", "\u95f2\u7f6e\u65f6")
        } else if (isBackStop) {
            Analytics.putAnalyzeString("stop_way_status", "BACK")
        } else {
            Analytics.putAnalyzeString("stop_way_status", "HOME")
        }
    }
}
