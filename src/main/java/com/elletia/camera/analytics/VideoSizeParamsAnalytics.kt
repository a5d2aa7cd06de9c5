/*
 * Reports 1440P when the aspect ratio matches 4:3 and 1080P for every other ratio.
 */
package com.elletia.camera.analytics

import com.elletia.camera.type.AspectRatio

internal class VideoSizeParamsAnalytics(private val aspectRatio: AspectRatio) : () -> Unit {
    override fun invoke() {
        // Compares the value fields rather than the instances themselves.
        if(aspectRatio.value == AspectRatio.RATIO_4_3.value){
            Analytics.putAnalyzeString("video_size","1440P")
        }else{
            Analytics.putAnalyzeString("video_size","1080P")
        }
    }

}
