/*
 * Records the current strength of one beauty adjustment into the analytics store, under a key
 * picked by which adjustment is active. The adjustment is identified by comparing its display name
 * with localized string resources, which are resolved again for every comparison. Skin, head, body
 * thin and body tall also write a second video_now_ key with the same value. A name that matches
 * none of the resources records nothing. InitBeautyParamsAnalyticsLambda zeroes these same keys.
 */
package com.elletia.camera.analytics

import com.ralvilia.cam.R
import com.elletia.camera.CameraApplication
import com.elletia.camera.widget.CameraBeautySelector

/**
 * Only beautyMode.modeName is read, and progress is stored unchanged; for example, progress 35 on
 * the slim mode stores slim = 35.
 */
internal class CurrentBeautyParamsAnalyticsLambda(
    private val beautyMode: CameraBeautySelector.BeautyMode,
    private val progress: Int
) : () -> Unit {
    override fun invoke() {
        // The branches are tested in order and the first equal name wins. Each test reads the
        // string from the application's current resources, so modeName must be text in the same
        // locale to match.
        if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_skin)) {
            Analytics.putAnalyzeInt("buff", progress)
            // The skin value is written twice, once under buff and once under its video_now_
            // counterpart.
            Analytics.putAnalyzeInt("video_now_buff", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_slim)) {
            Analytics.putAnalyzeInt("slim", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_cheekbone)) {
            Analytics.putAnalyzeInt("cheekbone", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_jaw)) {
            Analytics.putAnalyzeInt("jaw", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_enlarge_eyes)) {
            Analytics.putAnalyzeInt("bigeye", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_nose)) {
            Analytics.putAnalyzeInt("nose", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_colour)) {
            Analytics.putAnalyzeInt("makeup", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_hairline)) {
            Analytics.putAnalyzeInt("hairline", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_tear_tank)) {
            Analytics.putAnalyzeInt("teartank", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_supple_hair)) {
            Analytics.putAnalyzeInt("silkyhair", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_d3_highlight)) {
            Analytics.putAnalyzeInt("highlight", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_d3_shadow)) {
            Analytics.putAnalyzeInt("shadow", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_body_head)) {
            // Head, body thin and body tall each write the base key and a video_now_ key with the
            // same progress.
            Analytics.putAnalyzeInt("head", progress)
            Analytics.putAnalyzeInt("video_now_head", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_body_thin)) {
            Analytics.putAnalyzeInt("slimbody", progress)
            Analytics.putAnalyzeInt("video_now_slimbody", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_body_tall)) {
            Analytics.putAnalyzeInt("leg", progress)
            Analytics.putAnalyzeInt("video_now_leg", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_body_loin)) {
            Analytics.putAnalyzeInt("waist", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_body_arm)) {
            Analytics.putAnalyzeInt("arm", progress)
        } else if (beautyMode.modeName == CameraApplication.application.resources.getString(R.string.photo_beauty_catch_light)) {
            // This is the last branch and there is no else, so any other modeName leaves every key
            // unchanged.
            Analytics.putAnalyzeInt("eyes_degree", progress)
        }
    }
}
