/*
 * Enumerates capture delays of 0, 3 and 6. `valueOf(Int)` maps an integer back to its entry and
 * throws `IllegalArgumentException` for any other number.
 */
package com.elletia.camera.type

enum class DelayCapture(val value: Int) {
    DELAY_0(0),
    DELAY_3(3),
    DELAY_6(6);

    companion object {
        fun valueOf(value: Int): DelayCapture = when (value) {
            DELAY_0.value -> DELAY_0
            DELAY_3.value -> DELAY_3
            DELAY_6.value -> DELAY_6
            else -> throw IllegalArgumentException("Illegal argument: value = $value")
        }
    }
}
