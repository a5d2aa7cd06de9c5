/*
 * Writes the chosen aspect ratio as the "size" analytics string and, for three ratios, also a
 * colon form under "night_aspect_ratio".
 */
package com.elletia.camera.analytics

import com.elletia.camera.type.AspectRatio

internal class  SizeParamsAnalyticsLambda(private val aspectRatio: AspectRatio) : () -> Unit {
    override fun invoke() {
        when (aspectRatio) {

            AspectRatio.RATIO_18_9 -> {
                Analytics.putAnalyzeString("size", "189")
                Analytics.putAnalyzeString("night_aspect_ratio", "18:9")
            }

            // RATIO_16_9 sets only size, using the same label MovieMode reports for film mode;
            // night_aspect_ratio keeps its earlier value here and for any ratio in the empty else
            // branch.
            AspectRatio.RATIO_16_9 -> {
                Analytics.putAnalyzeString("size", "\u7535\u5f71\u753b\u5e45")
            }

            AspectRatio.RATIO_4_3 -> {
                Analytics.putAnalyzeString("size", "43")
                Analytics.putAnalyzeString("night_aspect_ratio", "4:3")
            }

            AspectRatio.RATIO_1_1 -> {
                Analytics.putAnalyzeString("size", "11")
                Analytics.putAnalyzeString("night_aspect_ratio", "1:1")
            }
            else -> {}
        }

    }
}
