/*
 * Relays an orientation change to each direct child that implements Rotatable, leaving other
 * children untouched; its own enableOrientation and currentDeviceOrientation are not consulted,
 * and nested Rotatable containers pass the call further down.
 */
package com.elletia.library.widget.rotatable

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class RotatableFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Rotatable {

    override var enableOrientation = true

    override var currentDeviceOrientation: Int = 0

    override fun onDeviceOrientationChanged(orientation: Int, animate: Boolean) {
        (0 until childCount)
            .map { getChildAt(it) }
            .filterIsInstance<Rotatable>()
            .forEach {
                // Recorded even for a disabled child, so its later no-argument call uses the
                // latest orientation.
                it.currentDeviceOrientation = orientation
                if (it.enableOrientation) {
                    it.onDeviceOrientationChanged(orientation, animate)
                }
            }
    }

}
