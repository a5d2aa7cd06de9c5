/*
 * Names the catch-light options, each pairing a mode id string with a one-byte tag. `getTypeByTag`
 * scans `values()` in declaration order and returns null when no tag matches.
 */
package com.elletia.camera.type

enum class CatchLightEnum(modeId: String, tag: Byte) {

    //EYE_NONE
    CATCH_LIGHT_CHILD_NONE("EYE_NONE", 0x0.toByte()),

    //亮眼1
    CATCH_LIGHT_CHILD1("MB022", 0x1.toByte()),

    //亮眼2
    CATCH_LIGHT_CHILD2("MB023", 0x2.toByte()),

    //亮眼3
    CATCH_LIGHT_CHILD3("MB024", 0x3.toByte()),
    ;

    val modeId: String

    val tag: Byte

    /**
     * The constructor parameters are not declared `val`, so they are copied into the properties
     * here.
     */
    init {
        this.modeId = modeId
        this.tag = tag
    }

    companion object {
        fun getTypeByTag(value: Byte): CatchLightEnum? {
            for (type: CatchLightEnum in values()) {
                if (type.tag == value) {
                    return type
                }
            }
            return null
        }
    }
}
