package com.elletia.camera.preference.profession

/**
 * 子专业模式偏好设置
 */
object ProfessionChildPreferences : ProfessionPreferences()
