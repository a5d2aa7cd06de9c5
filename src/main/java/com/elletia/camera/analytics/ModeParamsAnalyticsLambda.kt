/*
 * Records video size and mode labels for the current camera mode. For VideoMode, the size comes
 * from the aspect ratio, and isBanner chooses between the movie-frame labels and the plain video
 * labels for video_mode, origin_mode and movie_video. IntentVideoMode writes fixed labels and
 * leaves origin_mode and movie_video untouched. Any other mode, or null, writes nothing.
 */
package com.elletia.camera.analytics

import com.elletia.camera.mode.BaseMode
import com.elletia.camera.mode.intent.video.IntentVideoMode
import com.elletia.camera.mode.video.VideoMode
import com.elletia.camera.type.AspectRatio

internal class ModeParamsAnalyticsLambda(private val mode: BaseMode<*, *>?, private val isBanner: Boolean) : () -> Unit {
    override fun invoke() {
        if (mode is VideoMode) {
            // The check compares the value fields, so a 4:3 ratio gives "1440P" and every other
            // ratio gives "1080P".
            if ((mode.aspectRatio.get() as AspectRatio).value == AspectRatio.RATIO_4_3.value) {
                Analytics.putAnalyzeString("video_size", "1440P")
            } else {
                Analytics.putAnalyzeString("video_size", "1080P")
            }
            if (isBanner) {
                Analytics.putAnalyzeString("video_mode", "电影画幅")
                Analytics.putAnalyzeString("origin_mode", "电影画幅")
                Analytics.putAnalyzeString("movie_video", "开")
            } else {
                Analytics.putAnalyzeString("video_mode", "视频")
                Analytics.putAnalyzeString("origin_mode", "视频")
                Analytics.putAnalyzeString("movie_video", "关")
            }
        } else if (mode is IntentVideoMode) {
            // Only video_mode and video_size are written for this mode.
            Analytics.putAnalyzeString("video_mode", "三方调用")
            Analytics.putAnalyzeString("video_size", "MMS")
        }
    }
}
