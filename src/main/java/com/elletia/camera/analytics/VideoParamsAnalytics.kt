/*
 * Records the body-slimming flag and recording length passed in. It also records four
 * VideoPreferences toggles and four beauty levels, all read at the moment of invocation. The
 * toggles become one of two labels, and the beauty levels are stored as raw integers.
 */
package com.elletia.camera.analytics

import com.elletia.camera.preference.video.VideoPreferences

internal class VideoParamsAnalytics(private val isBeautyBodyEnable: Boolean, private val recordTime: Long) : () -> Unit {
    override fun invoke() {
        if (isBeautyBodyEnable) {
            Analytics.putAnalyzeString("slender_onoff", "开")
        } else {
            Analytics.putAnalyzeString("slender_onoff", "关")
        }

        // Rounds milliseconds to the nearest second. Integer division gives whole seconds, and the
        // remainder adds the fraction; for example, 2500 ms gives 2 + 0.5 = 2.5, which rounds to
        // 3, and 2499 ms gives 2.499, which rounds to 2.
        Analytics.putAnalyzeLong("video_time",Math.round(recordTime / 1000 + (recordTime % 1000 / 1000.0)))

        // Each preference is read here rather than captured at construction, so the values
        // recorded are the ones in effect when invoke runs.
        if(com.elletia.camera.preference.video.VideoPreferences.isFrontMirrorEnabled.get()){
            Analytics.putAnalyzeString("video_mirror", "开")
        }else{
            Analytics.putAnalyzeString("video_mirror", "关")
        }

        if(com.elletia.camera.preference.video.VideoPreferences.isTakePictureSoundEnabled.get()){
            Analytics.putAnalyzeString("video_voice", "开")
        }else{
            Analytics.putAnalyzeString("video_voice","关")
        }

        if(com.elletia.camera.preference.video.VideoPreferences.isSaveLocationEnabled.get()){
            Analytics.putAnalyzeString("video_position","开")
        }else{
            Analytics.putAnalyzeString("video_position","关")
        }

        if (com.elletia.camera.preference.video.VideoPreferences.eisEnabled.get()) {
            Analytics.putAnalyzeString("eis", "开")
        } else {
            Analytics.putAnalyzeString("eis", "关")
        }

        // These levels are recorded unbucketed, unlike the degree classes.
        Analytics.putAnalyzeInt("video_last_buff", com.elletia.camera.preference.video.VideoPreferences.beautyBuff.get())
        Analytics.putAnalyzeInt("video_last_head", com.elletia.camera.preference.video.VideoPreferences.beautyHead.get())
        Analytics.putAnalyzeInt("video_last_slimbody", com.elletia.camera.preference.video.VideoPreferences.beautySlimbody.get())
        Analytics.putAnalyzeInt("video_last_leg", com.elletia.camera.preference.video.VideoPreferences.beautyLeg.get())
    }
}
