package com.elletia.camera.util

import android.content.Context
import android.provider.Settings

/**
 * The "save to the removable card first" switch, kept as a system setting so it outlives the
 * app's own preferences; CameraPreferences.isPriorityStorageEnable follows it.
 */
object PriorityStorageUtil {

    private const val KEY_PRIORITY_STORAGE = "priority_storage"

    fun isPriorityStorage(context: Context): Boolean {
        return Settings.System.getInt(context.contentResolver, KEY_PRIORITY_STORAGE, 0) == 1
    }

    fun setPriorityStorageEnabled(context: Context, enabled: Boolean) {
        Settings.System.putInt(context.contentResolver, KEY_PRIORITY_STORAGE, if (enabled) 1 else 0)
    }
}
