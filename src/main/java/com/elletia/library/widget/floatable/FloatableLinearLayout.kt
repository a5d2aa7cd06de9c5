/*
 * An abstract LinearLayout that only adds a mutable defaultVisible value starting as GONE, so it
 * is used only through subclasses.
 */
package com.elletia.library.widget.floatable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

abstract class FloatableLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var defaultVisible = View.GONE

}
