/*
 * Declares the camera's user settings as preference fields and can restore some of them.
 * Enum-valued settings use TypePreference subclasses that store an int and rebuild the enum with
 * valueOf. Most fields persist in the default SharedPreferences, but aspectRatio is resetable and
 * so lives only in process memory. resetSettingPreferences clears chosen settings, then passes the
 * resulting storage choice to PriorityStorageUtil and MediaManager.
 */
package com.elletia.camera.preference

import com.elletia.camera.CameraApplication
import com.elletia.camera.media.MediaManager
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.LocationManager
import com.elletia.camera.util.PriorityStorageUtil
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.mcamera.flash.FlashMode

abstract class BaseCameraPreferences : Preferences() {
    open val cameraFacing: TypePreference<CameraFacing> =
        object : TypePreference<CameraFacing>(key = "key_camera_facing", defaultValue = CameraFacing.FRONT) {
            override fun typeToInt(value: CameraFacing) = value.value
            override fun intToType(value: Int) = CameraFacing.valueOf(value)
        }
    /**
     * Because it is resetable, the chosen ratio is held only in memory and reads back as RATIO_4_3
     * after the process restarts.
     */
    open val aspectRatio: TypePreference<AspectRatio> =
        object : TypePreference<AspectRatio>(key = "key_aspect_ratio", defaultValue = AspectRatio.RATIO_4_3, resetable = true) {
            override fun typeToInt(value: AspectRatio) = value.id
            override fun intToType(value: Int) = AspectRatio.valueOf(value)
        }


    val guestCurrentBeautyFaceParam = StringPreference(key = "key_guest_current_beauty_face_param")
    val beautyBodyParam = StringPreference(key = "key_beauty_body_param")

    val isShowCTAPermissionDialog = BooleanPreference(key = "key_is_show_cta_permission_dialog", defaultValue = true)

    val isShowLocationPermissionHint = BooleanPreference(key = "key_is_show_location_permission_hint", defaultValue = true)

    val isTakePictureSoundEnabled = BooleanPreference(key = "key_is_take_picture_sound_enabled", defaultValue = true)
    val isFrontMirrorEnabled = BooleanPreference(key = "key_is_mirror_when_front_enabled", defaultValue = true)
    val isPriorityStorageEnable = BooleanPreference(key = "key_is_priority_storage_enabled", defaultValue = false)
    val isSaveLocationEnabled = BooleanPreference(key = "key_is_save_location_enabled", defaultValue = false)
    val isWaterMarkEnabled = BooleanPreference(key = "key_is_water_mark_enabled", defaultValue = true)
    val isVolKeyCaptureEnabled = BooleanPreference(key = "key_is_vol_key_capture_enabled", defaultValue = true)

    init {
        // Created but not kept as a property.
        IntPreference(key = "key_blur_level", defaultValue = 60)
    }

    /**
     * There is one flash mode per facing, defaulting to AUTO for front and OFF for back. Both
     * persist across restarts, and resetSettingPreferences leaves them alone.
     */
    open val flashModeOfFront: TypePreference<FlashMode> =
        object : TypePreference<FlashMode>(key = "key_flash_mode_of_front", defaultValue = FlashMode.AUTO) {
            override fun typeToInt(value: FlashMode) = value.value
            override fun intToType(value: Int) = FlashMode.valueOf(value)
        }
    open val flashModeOfBack: TypePreference<FlashMode> =
        object : TypePreference<FlashMode>(key = "key_flash_mode_of_back", defaultValue = FlashMode.OFF) {
            override fun typeToInt(value: FlashMode) = value.value
            override fun intToType(value: Int) = FlashMode.valueOf(value)
        }

    /**
     * Only settings with a direct reset call here change, plus the location flag. Facing, aspect
     * ratio, flash modes and the string parameters keep their values.
     */
    open fun resetSettingPreferences() {
        // The mirror setting is restored only while the saved facing is FRONT; with any other
        // facing it stays as it is.
        when (cameraFacing.get()) {
            CameraFacing.FRONT -> {
                isFrontMirrorEnabled.reset()
            }
            else -> {
            }
        }
        isTakePictureSoundEnabled.reset()
        isVolKeyCaptureEnabled.reset()
        isPriorityStorageEnable.reset()
        // This runs after the reset, so PriorityStorageUtil and MediaManager receive the default
        // false rather than the previous choice.
        PriorityStorageUtil.setPriorityStorageEnabled(CameraApplication.context, isPriorityStorageEnable.get())
        MediaManager.flushCameraDir(isPriorityStorageEnable.get())
        // Location saving is not reset to its default false: it is set to true when
        // LocationManager reports the permission and to false otherwise.
        if (LocationManager.hasPermission()) {
            isSaveLocationEnabled.set(true)
        } else {
            isSaveLocationEnabled.set(false)
        }
    }
}
