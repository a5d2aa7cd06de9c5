/*
 * A camera overlay with a label and a panel of three sub-mode choices: panorama, time lapse and
 * slow motion. Tapping the label toggles the panel and reports the new visibility. Tapping a
 * choice hides the panel, writes that choice's string into the label and passes a fixed mode key
 * to the listener. Each show posts a five-second auto-hide runnable on the panel, which hide
 * removes.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralvilia.cam.R
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger

class ProfessionSubModeSelector(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), View.OnClickListener {

    interface OnProfessionListener {
        fun onModeLabelVisibilityChange(visible: Boolean)
        fun professionSelectorClick(mode: String)
    }

    val professionSubMode: ConstraintLayout
    private val subModelPanorama: TextView
    private val subModelTimeLapse: TextView
    private val subModelSlowmo: TextView
    val professionSubModeLabel: TextView

    var professionListener: OnProfessionListener? = null

    /**
     * Runs five seconds after a show; the isShow check skips the fade if the panel is already no
     * longer visible.
     */
    private val delayHide = Runnable {
        if (isShow()) {
            hide()
        }
    }

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.popup_profession_sub_mode_selector, this)
        professionSubMode = view.findViewById(R.id.profession_sub_mode)
        professionSubModeLabel = view.findViewById(R.id.profession_sub_mode_label)
        subModelPanorama = view.findViewById(R.id.sub_model_panorama)
        subModelTimeLapse = view.findViewById(R.id.sub_model_time_lapse)
        subModelSlowmo = view.findViewById(R.id.sub_model_slowmo)

        professionSubModeLabel.setOnClickListener(this)
        subModelPanorama.setOnClickListener(this)
        subModelTimeLapse.setOnClickListener(this)
        subModelSlowmo.setOnClickListener(this)

        // The panel starts visible at once, with no fade, but the auto-hide timer is still armed,
        // so it goes away by itself after five seconds.
        show(false)
    }

    private fun isShow(): Boolean {
        return professionSubMode.visibility == VISIBLE
    }

    /**
     * autoHide only chooses a fade-in over instant visibility; the delayed hide is posted in both
     * cases.
     */
    private fun show(autoHide: Boolean) {
        professionSubMode.postDelayed(delayHide, 5000)
        if (autoHide) {
            professionSubMode.animateAlphaIn()
        } else {
            professionSubMode.visibility = VISIBLE
        }
    }

    /**
     * Cancelling the pending runnable first lets a later show start a fresh five-second window;
     * INVISIBLE keeps the panel's layout space.
     */
    fun hide() {
        professionSubMode.removeCallbacks(delayHide)
        professionSubMode.animateAlphaOut(endVisibility = INVISIBLE)
    }

    /**
     * The panel is hidden first, then the whole selector fades; showAll fades back only the
     * selector, leaving the panel hidden.
     */
    fun hideAll() {
        hide()
        animateAlphaOut()
    }

    fun showAll() {
        animateAlphaIn()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.profession_sub_mode_label -> {
                if (isShow()) {
                    hide()
                } else {
                    show(true)
                }
                // Reports the visibility as read right after the toggle call.
                professionListener?.onModeLabelVisibilityChange(isShow())
            }

            R.id.sub_model_panorama -> {
                hide()
                professionSubModeLabel.text = context.getString(R.string.profession_sub_mode_panorama)
                professionListener?.professionSelectorClick("PanoramaMode")
            }

            R.id.sub_model_time_lapse -> {
                hide()
                professionSubModeLabel.text = context.getString(R.string.profession_sub_mode_time_lapse)
                professionListener?.professionSelectorClick("TimeLapseMode")
            }

            R.id.sub_model_slowmo -> {
                hide()
                professionSubModeLabel.text = context.getString(R.string.profession_sub_mode_slowmo)
                professionListener?.professionSelectorClick("SlowMotionMode")
            }
        }
    }

    /**
     * While this view is not VISIBLE, each event is logged and reported as handled, so no child
     * receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (filterEventByViewState(this)) {
            Logger.d("ProfessionSubModeSelector",
                "dispatchTouchEvent: ${ev?.action}")
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    // Touches are swallowed while the view is not visible.
    fun filterEventByViewState(view: View): Boolean {
        return view.visibility != View.VISIBLE
    }
}
