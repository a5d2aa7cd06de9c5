/*
 * Time-lapse mode adds a beauty on/off flag that every settings reset clears to false, after the
 * shared flash reset.
 */
package com.elletia.camera.preference.profession

import com.elletia.camera.preference.Preferences

/**
 * 延时摄影模式偏好设置
 */
object TimeLapsePreferences : ProfessionPreferences() {

    /** 是否打开美颜 **/
    val isBeautyEnabled = Preferences.BooleanPreference(
        "TimeLapsePreferences",
        "key_is_beauty_enabled",
        false
    )

    override fun resetSettingPreferences() {
        super.resetSettingPreferences()
        isBeautyEnabled.reset()
    }

}
