/*
 * Slow-motion mode inherits the professional flash settings and reset, changing only the aspect
 * ratio entry, which uses its own group name.
 */
package com.elletia.camera.preference.profession

import com.elletia.camera.preference.Preferences
import com.elletia.camera.type.AspectRatio

/**
 * 慢动作模式偏好设置
 */
object SlowMotionPreferences : ProfessionPreferences() {

    override val aspectRatio: Preferences.TypePreference<AspectRatio> =
        object : Preferences.TypePreference<AspectRatio>(
            "SlowMotionPreferences",
            "key_aspect_ratio",
            AspectRatio.RATIO_4_3,
            true
        ) {
            // Stores AspectRatio.id, which AspectRatio.valueOf(Int) below maps back, with 4:3 as
            // the default.
            override fun typeToInt(value: AspectRatio): Int = value.id

            override fun intToType(value: Int): AspectRatio = AspectRatio.valueOf(value)
        }

}
