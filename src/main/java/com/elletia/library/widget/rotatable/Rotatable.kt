package com.elletia.library.widget.rotatable

interface Rotatable {

    /**
     * Add use onDeviceOrientationChanged() so must has same variable.
     */
    val enableOrientation: Boolean

    /**
     * Save the current device orientation, before "use onDeviceOrientationChanged()".
     */
    var currentDeviceOrientation: Int

    /**
     * The defaults reapply the last saved orientation with animation, so a caller can pass no
     * arguments.
     */
    fun onDeviceOrientationChanged(
        orientation: Int = currentDeviceOrientation,
        animate: Boolean = true
    )

}
