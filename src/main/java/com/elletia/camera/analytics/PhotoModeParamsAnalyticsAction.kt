/*
 * Records an origin_mode label for three exact, case-sensitive mode tags. Any other tag records
 * nothing.
 */
package com.elletia.camera.analytics

/**
 * Photo mode params analytics action.
 */
class PhotoModeParamsAnalyticsAction internal constructor(private val tag: String) : () -> Unit {

    override fun invoke() {
        when (tag) {
            "MovieMode" -> {
                Analytics.putAnalyzeString("origin_mode", "电影")
            }
            "NightShotMode" -> {
                Analytics.putAnalyzeString("origin_mode", "超级夜景")
            }
            "ClassicMode" -> {
                Analytics.putAnalyzeString("origin_mode", "经典")
            }
        }
    }
}
