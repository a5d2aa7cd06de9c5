/*
 * Records how the camera was started as one "start_way_status" label, chosen from four flags the
 * caller captures at construction.
 */
package com.elletia.camera.analytics

internal class StartWayParamsAnalyticsLambda(
    private val isSecureCamera: Boolean,
    private val isIntentVideoMode: Boolean,
    private val isIntentPhotoMode: Boolean,
    private val isIntentVoice: Boolean
) : () -> Unit {
    override fun invoke() {
        // The checks run in priority order, secure camera first, then intent video, intent photo
        // and voice; only when all four are false is the default label written.
        if (isSecureCamera) {
            Analytics.putAnalyzeString("start_way_status", "\u5bc6\u7801\u9501\u5c4f")
        } else if (isIntentVideoMode) {
            Analytics.putAnalyzeString("start_way_status", "\u8c03\u7528\u89c6\u9891")
        } else if (isIntentPhotoMode) {
            Analytics.putAnalyzeString("start_way_status", "\u8c03\u7528\u62cd\u7167")
        } else if (isIntentVoice) {
            Analytics.putAnalyzeString("start_way_status", "\u8bed\u97f3\u8c03\u7528")
        } else {
            Analytics.putAnalyzeString("start_way_status", "\u6b63\u5e38")
        }

    }
}
