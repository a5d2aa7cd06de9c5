/*
 * Records the video flash mode under video_flash, and under video_flash_change it records the same
 * label on both sides of a dash.
 */
package com.elletia.camera.analytics

import com.elletia.library.mcamera.flash.FlashMode

internal class VideoFlashParamsAnalytics(private val value: com.elletia.library.mcamera.flash.FlashMode) : () -> Unit {
    override fun invoke() {
        when(value) {


            FlashMode.ON -> {
                Analytics.putAnalyzeString("video_flash", "打开")
                Analytics.putAnalyzeString("video_flash_change", "打开-打开")
            }
            FlashMode.OFF -> {
                Analytics.putAnalyzeString("video_flash", "关闭")
                Analytics.putAnalyzeString("video_flash_change", "关闭-关闭")
            }
            else -> {
                // Every FlashMode other than ON and OFF falls into this branch and gets this third
                // label.
                Analytics.putAnalyzeString("video_flash", "自动")
                Analytics.putAnalyzeString("video_flash_change", "自动-自动")
            }
        }
    }

}
