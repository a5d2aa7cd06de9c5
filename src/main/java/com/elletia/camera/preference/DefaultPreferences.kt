/*
 * Groups app-level settings in the private SharedPreferences file "DefaultPreferences". None of
 * them is resetable, so every value persists there under its bare key and survives restarts.
 * Defaults apply until a set: 0 for the timestamp, and true for showing the location dialog and
 * for the priority-storage check.
 */
package com.elletia.camera.preference

object DefaultPreferences : Preferences() {
    private const val SHARED_PREFERENCE_NAME = "DefaultPreferences"

    val lastLocateTime = LongPreference(SHARED_PREFERENCE_NAME, "key_last_locate_time", 0L)

    init {
        // Created but not kept as properties.
        BooleanPreference(SHARED_PREFERENCE_NAME, "key_is_network_enabled", false)
        LongPreference(SHARED_PREFERENCE_NAME, "key_show_location_dialog_time", 0L)
    }

    val isShowLocationDialog = BooleanPreference(SHARED_PREFERENCE_NAME, "key_is_show_location_dialog", true)
    val isLocationCheckBoxEnabled = BooleanPreference(SHARED_PREFERENCE_NAME, "key_is_location_checkbox_enabled", false)

    val cameraSaveDir = StringPreference(SHARED_PREFERENCE_NAME, "key_camera_save_dir", "")
    val isCheckPriorityStoragePermission = BooleanPreference(SHARED_PREFERENCE_NAME, "is_check_priority_storage_permission", true)
}
