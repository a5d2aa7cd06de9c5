/*
 * Resets every beauty key that CurrentBeautyParamsAnalyticsLambda writes to 0, including
 * eyes_degree and the four video_now_ copies. Any key that no later call sets therefore reads 0.
 * Because it is an object, all callers share a single instance with no state.
 */
package com.elletia.camera.analytics

internal object InitBeautyParamsAnalyticsLambda : () -> Unit {
    override fun invoke() {
        Analytics.putAnalyzeInt("buff", 0)
        Analytics.putAnalyzeInt("slim", 0)
        Analytics.putAnalyzeInt("cheekbone", 0)
        Analytics.putAnalyzeInt("jaw", 0)
        Analytics.putAnalyzeInt("bigeye", 0)
        Analytics.putAnalyzeInt("nose", 0)
        Analytics.putAnalyzeInt("makeup", 0)
        Analytics.putAnalyzeInt("hairline", 0)
        Analytics.putAnalyzeInt("teartank", 0)
        Analytics.putAnalyzeInt("silkyhair", 0)
        Analytics.putAnalyzeInt("highlight", 0)
        Analytics.putAnalyzeInt("shadow", 0)
        Analytics.putAnalyzeInt("head", 0)
        Analytics.putAnalyzeInt("slimbody", 0)
        Analytics.putAnalyzeInt("leg", 0)
        Analytics.putAnalyzeInt("waist", 0)
        Analytics.putAnalyzeInt("arm", 0)
        // The video_now_ copies are reset too; otherwise they would keep earlier values after the
        // base keys were zeroed.
        Analytics.putAnalyzeInt("video_now_head", 0)
        Analytics.putAnalyzeInt("video_now_slimbody", 0)
        Analytics.putAnalyzeInt("video_now_leg", 0)
        Analytics.putAnalyzeInt("video_now_buff", 0)
        Analytics.putAnalyzeInt("eyes_degree", 0)
    }
}
