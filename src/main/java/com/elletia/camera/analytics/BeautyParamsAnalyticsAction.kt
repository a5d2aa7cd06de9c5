/*
 * Reads beauty slider values from BeautyProfileManager and records each one, minus its model's
 * displayValueDistance, as an integer under its own key. The profile manager is read fresh on
 * every invoke, and no state is held here.
 */
package com.elletia.camera.analytics

import com.elletia.camera.type.PhotoBeautyFaceModel
import com.elletia.camera.util.beautyprof.BeautyProfileManager

/**
 * Being a stateless singleton, it can be invoked any number of times, and each call records
 * whatever the profile manager holds at that moment.
 */
internal object BeautyParamsAnalyticsAction : Function0<Unit> {
    override fun invoke() {
        // Skin smoothing uses the current value for the SKIN mode. For example, a current value of
        // 70 with a distance of 50 records 20.
        Analytics.putAnalyzeInt("buff", BeautyProfileManager.getCurrentValueByModeId(PhotoBeautyFaceModel.SKIN.modelId) - PhotoBeautyFaceModel.SKIN.displayValueDistance)
        //视频美肤
        Analytics.putAnalyzeInt("video_now_buff", BeautyProfileManager.getCurrentValueByModeId(PhotoBeautyFaceModel.SKIN.modelId) - PhotoBeautyFaceModel.SKIN.displayValueDistance)
        // This and every later item come from guestDefaultParams, not from the current value. When
        // that object is null or has no entry for the id, 0 is used, so the recorded value becomes
        // the negative of displayValueDistance, for example -50 for a distance of 50.
        Analytics.putAnalyzeInt("slim", (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.SLIM.modelId) ?: 0) - PhotoBeautyFaceModel.SLIM.displayValueDistance)
        Analytics.putAnalyzeInt(
            "cheekbone",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.CHEEKBONE.modelId) ?: 0) - PhotoBeautyFaceModel.CHEEKBONE.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "jaw",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.JAW.modelId) ?: 0) - PhotoBeautyFaceModel.JAW.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "bigeye",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.ENLARGE_EYES.modelId) ?: 0) - PhotoBeautyFaceModel.ENLARGE_EYES.displayValueDistance
        )
        Analytics.putAnalyzeInt("nose", (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.NOSE.modelId) ?: 0) - PhotoBeautyFaceModel.NOSE.displayValueDistance)
        Analytics.putAnalyzeInt(
            "makeup",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.COLOUR.modelId) ?: 0) - PhotoBeautyFaceModel.COLOUR.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "hairline",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.HAIRLINE.modelId) ?: 0) - PhotoBeautyFaceModel.HAIRLINE.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "teartank",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.TEAR_TANK.modelId) ?: 0) - PhotoBeautyFaceModel.TEAR_TANK.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "silkyhair",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.SUPPLE_HAIR.modelId) ?: 0) - PhotoBeautyFaceModel.SUPPLE_HAIR.displayValueDistance
        )
        Analytics.putAnalyzeInt(
            "highlight",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.D3_HIGHLIGHT.modelId) ?: 0) - PhotoBeautyFaceModel.D3_HIGHLIGHT.displayValueDistance
        )
        // Shadow is the last item and follows the same guestDefaultParams rule, including the 0
        // fallback.
        Analytics.putAnalyzeInt(
            "shadow",
            (BeautyProfileManager.guestDefaultParams?.getByBeautyId(PhotoBeautyFaceModel.D3_SHADOW.modelId) ?: 0) - PhotoBeautyFaceModel.D3_SHADOW.displayValueDistance
        )
    }
}
