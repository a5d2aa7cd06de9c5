/*
 * Brightness classes from LightStateDetector; UNKNOWN also means no pending candidate.
 */
package com.elletia.library.mcamera.preview

/**
 * 光照状态
 */
enum class LightState {
    BRIGHT, DARK, UNKNOWN
}
