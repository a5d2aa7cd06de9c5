/*
 * Records a chosen flash mode and updates the stored previous values that
 * FlashChangeParamsAnalyticsLambda reads. For each mode it writes flash_mode, then builds
 * flash_change as old-new, or new-new if nothing was stored, and only then overwrites flash with
 * the new label. Reading before writing matters here: if flash were written first, flash_change
 * would always hold the same label twice.
 */
package com.elletia.camera.analytics

import com.elletia.library.mcamera.flash.FlashMode

internal class FlashParamsAnalyticsLambda(private val value: FlashMode) : () -> Unit {
    override fun invoke() {
        when (value) {
            FlashMode.ON -> {
                Analytics.putAnalyzeString("flash_mode", "打开")
                // For example, a stored flash of "关闭" with ON gives flash_change "关闭-打开".
                if (Analytics.getString("flash") == null) {
                    Analytics.putAnalyzeString("flash_change", "打开" + "-" + "打开")
                } else {
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "打开"
                    )
                }
                // video_flash_change is only seeded when no video_flash exists; when one exists,
                // video_flash_change is left untouched here.
                if (Analytics.getString("video_flash") == null)
                    Analytics.putAnalyzeString("video_flash_change", "打开" + "-" + "打开")
                Analytics.putAnalyzeString("flash", "打开")
                Analytics.putAnalyzeString("video_flash", "打开")
            }
            FlashMode.OFF -> {
                Analytics.putAnalyzeString("flash_mode", "关闭")
                if (Analytics.getString("flash") == null) {
                    Analytics.putAnalyzeString("flash_change", "关闭" + "-" + "关闭")
                } else {
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "关闭"
                    )
                }
                if (Analytics.getString("video_flash") == null)
                    Analytics.putAnalyzeString("video_flash_change", "关闭" + "-" + "关闭")
                Analytics.putAnalyzeString("flash", "关闭")
                Analytics.putAnalyzeString("video_flash", "关闭")
            }
            else -> {
                Analytics.putAnalyzeString("flash_mode", "自动")
                if (Analytics.getString("flash") == null) {
                    Analytics.putAnalyzeString("flash_change", "自动" + "-" + "自动")
                } else {
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "自动"
                    )
                }
                Analytics.putAnalyzeString("flash", "自动")
            }
        }
    }
}
