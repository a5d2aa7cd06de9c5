/*
 * Flash modes with stored ints 0 to 3 in declaration order; valueOf(Int) reverses the mapping and
 * throws IllegalArgumentException for any value outside that range.
 */
package com.elletia.library.mcamera.flash

enum class FlashMode(val value:Int) {
    ON(0),
    OFF(1),
    AUTO(2),
    TORCH(3);

    companion object {
        fun valueOf(value: Int): FlashMode {
            return when (value) {
                0 -> ON
                1 -> OFF
                2 -> AUTO
                3 -> TORCH
                else -> {
                    throw IllegalArgumentException("Illegal argument: value = $value")
                }
            }
        }
    }

}
