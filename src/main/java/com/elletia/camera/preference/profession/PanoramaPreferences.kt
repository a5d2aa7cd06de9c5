package com.elletia.camera.preference.profession

/**
 * 全景模式偏好设置
 */
object PanoramaPreferences : ProfessionPreferences()
