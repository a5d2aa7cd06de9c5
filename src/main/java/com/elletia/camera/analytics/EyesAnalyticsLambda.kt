/*
 * Records which eye catch-light choice is active under the "eyes" key, using either a view id or a
 * CatchLightEnum value.
 */
package com.elletia.camera.analytics

import com.ralvilia.cam.R
import com.elletia.camera.type.CatchLightEnum

internal class EyesAnalyticsLambda(
    private val eyeIconId: Int,
    private val beautyEyeType: CatchLightEnum?
) : () -> Unit {
    override fun invoke() {
        // A branch matches when either input matches, and the branches are checked in order. For
        // example, food_beauty_eye2 with CATCH_LIGHT_CHILD1 stores "1". When beautyEyeType is
        // null, only the id can match.
        if (eyeIconId == R.id.food_beauty_eye1 || beautyEyeType == CatchLightEnum.CATCH_LIGHT_CHILD1) {
            Analytics.putAnalyzeString("eyes", "1")
        } else if (eyeIconId == R.id.food_beauty_eye2 || beautyEyeType == CatchLightEnum.CATCH_LIGHT_CHILD2) {
            Analytics.putAnalyzeString("eyes", "2")
        } else if (eyeIconId == R.id.food_beauty_eye3 || beautyEyeType == CatchLightEnum.CATCH_LIGHT_CHILD3) {
            Analytics.putAnalyzeString("eyes", "3")
        } else if (eyeIconId == R.id.food_beauty_eye_none || beautyEyeType == CatchLightEnum.CATCH_LIGHT_CHILD_NONE) {
            Analytics.putAnalyzeString("eyes", "无")
        }

    }
}
