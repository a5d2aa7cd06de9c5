/*
 * Works out which known device the app runs on by matching the Build.MODEL string exactly against
 * fixed model names, falling back to UNKNOWN.
 */
package com.elletia.library.util

import android.os.Build

/**
 * Device Model Define
 */
enum class DeviceModel(modelName: String) {
    F3M("MI CC 9 Meitu Edition"),
    F3B("Vela"),
    V7("MP1801"),
    T9("MP1718"),
    T9ART("MP1710"),
    UNKNOWN("Unknown");

    companion object {
        fun currentModel(): DeviceModel {
            return valueOf(Build.MODEL)
        }

        // Maps a Build.MODEL string to a known device, UNKNOWN otherwise
        fun valueOf(value: String): DeviceModel {
            // The match is exact and case-sensitive, so a model string that differs in case or
            // spacing gives UNKNOWN.
            return when (value) {
                "MP1710" -> T9ART
                "MP1718" -> T9
                "MP1801" -> V7
                "MI CC 9 Meitu Edition" -> F3M
                "Vela" -> F3B
                else -> UNKNOWN
            }
        }
    }
}
