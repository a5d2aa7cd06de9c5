/*
 * Records video_mode, video_size and origin_mode for slow-motion and time-lapse modes, and only
 * origin_mode for panorama. A null mode or any other mode writes nothing.
 */
package com.elletia.camera.analytics

import com.elletia.camera.mode.BaseMode
import com.elletia.camera.mode.profession.panorama.PanoramaMode
import com.elletia.camera.mode.profession.slowmotion.SlowMotionMode
import com.elletia.camera.mode.profession.timelapse.TimeLapseMode
import com.elletia.camera.type.AspectRatio

internal class VideoModeParamsAnalytics(private val mode: BaseMode<*, *>?) : () -> Unit {
    override fun invoke() {
        if(mode is SlowMotionMode){
            Analytics.putAnalyzeString("video_mode","慢动作")
            // For slow motion, the size depends on both the aspect ratio and the camera_status
            // string already stored in Analytics. A match on the compared label gives 720P at 16:9
            // and 960P at any other ratio, while every other status gives 1080P.
            if (mode.aspectRatio.get() == AspectRatio.RATIO_16_9) {
                // The comparison is case-sensitive, so only an exact match chooses the lower
                // resolutions.
                if (Analytics.getString("camera_status").equals("前置", ignoreCase = false)) {
                    Analytics.putAnalyzeString("video_size","720P")
                } else {
                    Analytics.putAnalyzeString("video_size","1080P")
                }
            } else {
                if (Analytics.getString("camera_status").equals("前置", ignoreCase = false)) {
                    Analytics.putAnalyzeString("video_size","960P")
                } else {
                    Analytics.putAnalyzeString("video_size","1080P")
                }
            }
            Analytics.putAnalyzeString("origin_mode","慢动作")
        }else if(mode is TimeLapseMode){
            Analytics.putAnalyzeString("video_mode","延时摄影")
            // Time-lapse always reports 1080P, whatever the aspect ratio or camera.
            Analytics.putAnalyzeString("video_size","1080P")
            Analytics.putAnalyzeString("origin_mode","延时摄影")
        }else if(mode is PanoramaMode){
            Analytics.putAnalyzeString("origin_mode","全景")
        }
    }
}
