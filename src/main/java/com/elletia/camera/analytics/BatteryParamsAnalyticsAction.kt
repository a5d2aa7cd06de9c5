/*
 * Sorts a battery percentage into one of four labelled buckets and writes the same label under the
 * photo, video, pano and smallpano battery keys, so all four always match.
 */
package com.elletia.camera.analytics

internal class BatteryParamsAnalyticsAction(private val batteryLevel: Int) : Function0<Unit> {
    override fun invoke() {
        when {
            // The branches are tested in order and the bounds are inclusive. A level of 5 gives
            // "低于5", and 8 fails the first test and gives "低于10". Zero and negative values also
            // land in this first bucket.
            batteryLevel <= 5 -> {
                Analytics.putAnalyzeString("battery", "低于5")
                //视频电量
                Analytics.putAnalyzeString("video_battery", "低于5")
                Analytics.putAnalyzeString("pano_battery", "低于5")
                Analytics.putAnalyzeString("smallpano_battery", "低于5")
            }
            batteryLevel <= 10 -> {
                Analytics.putAnalyzeString("battery", "低于10")
                //视频电量
                Analytics.putAnalyzeString("video_battery", "低于10")
                Analytics.putAnalyzeString("pano_battery", "低于10")
                Analytics.putAnalyzeString("smallpano_battery", "低于10")
            }
            batteryLevel <= 20 -> {
                Analytics.putAnalyzeString("battery", "低于20")
                //视频电量
                Analytics.putAnalyzeString("video_battery", "低于20")
                Analytics.putAnalyzeString("pano_battery", "低于20")
                Analytics.putAnalyzeString("smallpano_battery", "低于20")
            }
            else -> {
                Analytics.putAnalyzeString("battery", "高于20")
                //视频电量
                Analytics.putAnalyzeString("video_battery", "高于20")
                Analytics.putAnalyzeString("pano_battery", "高于20")
                Analytics.putAnalyzeString("smallpano_battery", "高于20")
            }
        }
    }
}
