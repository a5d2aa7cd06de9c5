/*
 * Passes an orientation change on to each direct child that implements Rotatable, always storing
 * the degree on the child but animating only children whose enableOrientation is true; the group's
 * own fields are not updated.
 */
package com.elletia.library.widget.rotatable

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup

class RotateRadioGroup(context: Context, attrs: AttributeSet?) : RadioGroup(context, attrs), Rotatable {

    override var enableOrientation = true
    override var currentDeviceOrientation = 0

    override fun onDeviceOrientationChanged(degree: Int, animate: Boolean) {
        for (child in (0 until childCount).map { getChildAt(it) }.filterIsInstance<Rotatable>()) {
            child.currentDeviceOrientation = degree
            if (child.enableOrientation) child.onDeviceOrientationChanged(degree, animate)
        }
    }
}
