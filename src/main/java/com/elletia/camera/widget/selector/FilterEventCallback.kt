/*
 * Lets a host receive filter selector events: changes to the slider value, the start and end of
 * slider touches, closing the panel, and picking an option. Every method except option selection
 * has an empty default body.
 */
package com.elletia.camera.widget.selector

import android.widget.SeekBar
import com.elletia.camera.widget.selector.CameraFilterSelector.FilterMode

interface FilterEventCallback {
    fun onFilterModeSeekBarChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
        mode: FilterMode?
    ) {
    }
    fun onFilterStartTrackingTouch(
        seekBar: SeekBar?,
    ) {
    }

    fun onFilterStopTrackingTouch(
        seekBar: SeekBar?,
    ) {
    }
    fun onFilterCloseClick(){}
    /**
     * This is the only method without a default body, so every implementer has to handle option
     * selection.
     */
    fun onFilterModeSelect(position: Int, mode: FilterMode?)
}
