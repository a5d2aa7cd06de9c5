/*
 * Records a flash switch under flash_change as the stored "flash" value, a hyphen, then the label
 * for the new mode, and does the same for video_flash_change from video_flash. It only reads flash
 * and video_flash and never writes them, so the stored previous state is left as it was.
 */
package com.elletia.camera.analytics

import com.elletia.library.mcamera.flash.FlashMode

internal class FlashChangeParamsAnalyticsLambda(private val value: FlashMode) : () -> Unit {
    override fun invoke() {
        // If no flash value has been stored yet, nothing is written at all, including the video
        // key.
        if (Analytics.getString("flash") != null) {
            when (value) {
                FlashMode.ON -> {
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "打开"
                    )
                    // The video key is written only when video_flash exists; for example,
                    // video_flash "关闭" with ON gives "关闭-打开".
                    if (Analytics.getString("video_flash") != null) Analytics.putAnalyzeString(
                        "video_flash_change",
                        Analytics.getString("video_flash") + "-" + "打开"
                    )
                }
                FlashMode.OFF -> {
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "关闭"
                    )
                    if (Analytics.getString("video_flash") != null) Analytics.putAnalyzeString(
                        "video_flash_change",
                        Analytics.getString(
                            "video_flash"
                        ) + "-" + "关闭"
                    )
                }
                else -> {
                    // Every FlashMode other than ON and OFF is recorded with the auto label.
                    Analytics.putAnalyzeString(
                        "flash_change",
                        Analytics.getString("flash") + "-" + "自动"
                    )
                    if (Analytics.getString("video_flash") != null) Analytics.putAnalyzeString(
                        "video_flash_change",
                        Analytics.getString("video_flash") + "-" + "自动"
                    )
                }
            }
        }
    }
}
