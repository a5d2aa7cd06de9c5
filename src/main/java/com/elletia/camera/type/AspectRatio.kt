/*
 * Lists the supported aspect ratios, each with a stable integer id for storage and a float equal
 * to the first term divided by the second (16:9 gives about 1.778, 2:3 about 0.667). `valueOf(id)`
 * maps a stored id back and throws `IllegalArgumentException` on any other id.
 */
package com.elletia.camera.type

enum class AspectRatio(
    val id: Int,
    val value: Float
) {
    RATIO_18_9(
        0, 2.0.toFloat()
    ),

    RATIO_16_9(
        1, 1.77777777.toFloat()
    ),

    RATIO_4_3(
        2, 1.33333333.toFloat()
    ),

    RATIO_1_1(
        3, 1.toFloat()
    ),

    RATIO_2_3(
        4, 0.66666667.toFloat()
    );

    companion object {
        fun valueOf(id: Int): AspectRatio =
            when (id) {
                RATIO_18_9.id -> RATIO_18_9
                RATIO_16_9.id -> RATIO_16_9
                RATIO_4_3.id -> RATIO_4_3
                RATIO_1_1.id -> RATIO_1_1
                RATIO_2_3.id -> RATIO_2_3
                else -> throw IllegalArgumentException("Illegal argument: id = $id")
            }
    }
}
