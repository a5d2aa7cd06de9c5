/*
 * Offers a radio group with off, on and auto flash modes, keeps the chosen mode in
 * currentFlashMode, and passes each user choice to onFlashStateCheck. The caller sets the mode
 * with setCurrentFlashState and reveals the allowed buttons with addFlashMode. show() then checks
 * the matching button without raising a change event and fades the panel in. A user change goes
 * through onCheckedChanged, which records analytics and can be stopped by an optional interceptor
 * before the listener is told.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.ralvilia.cam.R
import com.elletia.camera.R.styleable
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.widget.rotatable.RotatableLinearLayout

class FilmFlashStateSelector(context: Context, attrs: AttributeSet?) :
        RotatableLinearLayout(context, attrs), RadioGroup.OnCheckedChangeListener {
    private lateinit var flashGroup: RadioGroup
    lateinit var flashOff: RadioButton
        private set
    lateinit var flashOn: RadioButton
        private set
    lateinit var flashAuto: RadioButton
        private set

    var onFlashStateCheck: OnRationSelectListener? = null

    var defaultVisible = View.GONE

    var currentFlashMode: FlashMode = FlashMode.ON
        private set

    interface OnRationSelectListener {
        fun filmFlashStateCheck(mode: FlashMode)
    }

    init {
        val array = context.obtainStyledAttributes(attrs, styleable.FilmFlashStateSelector)
        // Attribute index 0 of the styleable can name a custom layout; without it the default
        // popup layout is inflated. Either layout must contain the four ids looked up below.
        val layoutId = array.getResourceId(0,R.layout.popup_photo_movie_film_flash_selector)
        array.recycle()

        val view = LayoutInflater.from(context).inflate(layoutId, this)
        flashGroup = view.findViewById(R.id.film_radio_group_flash)

        flashOff = view.findViewById(R.id.film_btn_flash_off)
        flashOn = view.findViewById(R.id.film_btn_flash_on)
        flashAuto = view.findViewById(R.id.film_btn_flash_auto)

        flashGroup.setOnCheckedChangeListener(this)
    }

    fun hide() {
        this.animateAlphaOut()
        AnalyticsHelper.onMiStatTrackPageEnd("flash_profile_panel_of_movie_landscape")
    }

    fun show() {
        flashStateChecked(currentFlashMode, true)
        this.animateAlphaIn()
        AnalyticsHelper.onMiStatTrackPageStart("flash_profile_panel_of_movie_landscape")
    }

    override fun onCheckedChanged(group: RadioGroup?, checkId: Int) {
        when (checkId) {
            // An id outside the three buttons leaves the mode unchanged, but analytics are still
            // recorded with the old mode.
            R.id.film_btn_flash_auto -> currentFlashMode = FlashMode.AUTO
            R.id.film_btn_flash_off-> currentFlashMode = FlashMode.OFF
            R.id.film_btn_flash_on-> currentFlashMode = FlashMode.ON
        }
        AnalyticsHelper.setFlashChangeParamsAnalytics(currentFlashMode)
        AnalyticsHelper.setFlashParamsAnalytics(currentFlashMode)
        // The interceptor runs after currentFlashMode and the radio check have already changed, so
        // returning true only keeps onFlashStateCheck from being called.
        if (checkedChangedInterceptor != null
                && checkedChangedInterceptor!!.onCheckedChangedInspect(currentFlashMode)) {
            return
        }
        flashStateChecked(currentFlashMode, false)
        onFlashStateCheck?.filmFlashStateCheck(currentFlashMode)
    }

    private var checkedChangedInterceptor: CheckedChangedInterceptor? = null
    /**
     * add the [CheckedChangedInterceptor] to intercept the ration change event.
     *
     * @param checkedChangedInterceptor  will be emitted before checking event raw
     */
    fun addCheckedChangedInterceptor(checkedChangedInterceptor: CheckedChangedInterceptor) {
        this.checkedChangedInterceptor = checkedChangedInterceptor
    }

    interface CheckedChangedInterceptor {
        /**
         * @return true for intercepting the raw event, false for keeping it running
         */
        fun onCheckedChangedInspect(mode: FlashMode): Boolean
    }

    /**
     * controller of the flash state view
     */
    fun addFlashMode(vararg flashMode: FlashMode) {
        // Only makes buttons visible; modes not passed keep the visibility set by the layout, and
        // modes other than these three are ignored.
        for (mode in flashMode) {
            when(mode) {
                FlashMode.ON -> flashOn.visibility = View.VISIBLE
                FlashMode.OFF -> flashOff.visibility = View.VISIBLE
                FlashMode.AUTO -> flashAuto.visibility = View.VISIBLE
                else -> {}
            }
        }
    }
    fun setCurrentFlashState(flashMode: FlashMode): FilmFlashStateSelector {
        // Only stores the mode; the buttons show it the next time show() is called. Returns this
        // so calls can be chained.
        currentFlashMode = flashMode
        return this
    }

    private fun flashStateChecked(mode: FlashMode, silent: Boolean) {
        // When silent is true, the listener is detached while checking, so onCheckedChanged, its
        // analytics and the interceptor do not run. The listener is attached again in both cases.
        if (silent) flashGroup.setOnCheckedChangeListener(null)
        when(mode) {
            FlashMode.ON -> flashOn.isChecked = true
            FlashMode.OFF -> flashOff.isChecked = true
            FlashMode.AUTO -> flashAuto.isChecked = true
            else -> {}
        }
        flashGroup.setOnCheckedChangeListener(this)
    }
}
