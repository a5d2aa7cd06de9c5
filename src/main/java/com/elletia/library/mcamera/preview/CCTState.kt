/*
 * Colour-temperature buckets used by CCTStateDetector.
 */
package com.elletia.library.mcamera.preview

enum class CCTState {
    /**
     * UNKNOWN marks the 3000–4000 band and an empty candidate buffer.
     */
    HIGH, LOW, UNKNOWN
}
