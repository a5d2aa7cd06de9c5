/*
 * Maps camera facing to fixed ints, FRONT to 0 and BACK to 1; valueOf(Int) converts back and
 * throws for any other number.
 */
package com.elletia.library.mcamera.facing

enum class CameraFacing(val value: Int) {
    FRONT(0),
    BACK(1);

    companion object {
        fun valueOf(value: Int): CameraFacing {
            return when (value) {
                0 -> FRONT
                1 -> BACK
                else -> throw IllegalArgumentException("Illegal argument: value = $value")
            }
        }
    }
}
