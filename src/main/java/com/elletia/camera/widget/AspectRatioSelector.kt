/*
 * A popup row of four aspect-ratio icons that highlights the chosen ratio and reports taps to a
 * listener. The layout comes from a styleable attribute, falling back to a default layout, and its
 * four icons are wired to this view's onClick. Callers set the current ratio with
 * setCurrentAspectRatio, then call show, which redraws the highlight from that stored ratio before
 * fading in. A tap updates the icons and notifies aspectRatioSelectClick but does not change the
 * stored ratio. Touches are swallowed while the view is not visible.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.ralvilia.cam.R
import com.elletia.camera.R.styleable
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.type.AspectRatio
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.RotatableConstraintLayout
import com.elletia.library.widget.rotatable.RotatableImageView

class AspectRatioSelector(context: Context, attrs: AttributeSet?) :
    RotatableConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * Read only by show; onClick never writes it, so the owner must push the new value back
     * through setCurrentAspectRatio or the next show highlights the old ratio.
     */
    private var currentAspectRatio: AspectRatio = AspectRatio.RATIO_4_3

    /**
     * Nullable because findViewById returns null when a custom layout lacks that id; every use
     * goes through a safe call, so a missing icon is skipped.
     */
    private var ratio18r9: RotatableImageView? = null
    private var ratio16r9: RotatableImageView? = null
    private var ratio4r3: RotatableImageView? = null
    private var ratio1r1: RotatableImageView? = null

    var aspectRatioSelectClick: OnAspectRatioSelectListener? = null
    var defaultVisible = View.GONE

    interface OnAspectRatioSelectListener {
        fun onAspectRatioSelected(aspectRatio: AspectRatio)
    }

    init {
        val ta = context.obtainStyledAttributes(attrs, styleable.AspectRatioSelector)
        // Index 0 is the first attribute in the styleable; when it is absent the default ratio
        // popup layout is used.
        val layoutId = ta.getResourceId(0, R.layout.popup_photo_preview_ratio_selector)
        // Recycled right after the single read, since a TypedArray must not be used once recycled.
        ta.recycle()

        // Inflating with this as root attaches the layout's children to this view, so the returned
        // view is this layout itself.
        val inflate = LayoutInflater.from(context).inflate(layoutId, this)
        ratio18r9 = inflate.findViewById(R.id.preview_aspect_ratio_18_9)
        ratio16r9 = inflate.findViewById(R.id.preview_aspect_ratio_16_9)
        ratio4r3 = inflate.findViewById(R.id.preview_aspect_ratio_4_3)
        ratio1r1 = inflate.findViewById(R.id.preview_aspect_ratio_1_1)

        ratio18r9?.setOnClickListener(this)
        ratio16r9?.setOnClickListener(this)
        ratio4r3?.setOnClickListener(this)
        ratio1r1?.setOnClickListener(this)
    }

    /**
     * Fades out and ends the analytics page tracking that show starts, so the two are meant to be
     * called in pairs.
     */
    fun hide() {
        animateAlphaOut()
        AnalyticsHelper.onMiStatTrackPageEnd("preview_aspect_ratio_window")
    }

    fun show() {
        aspectRatioSelect(currentAspectRatio)
        animateAlphaIn()
        AnalyticsHelper.onMiStatTrackPageStart("preview_aspect_ratio_window")
    }

    /**
     * Returns this so the call can be chained with show.
     */
    fun setCurrentAspectRatio(currentAspectRatio: AspectRatio): AspectRatioSelector {
        this.currentAspectRatio = currentAspectRatio
        return this
    }

    /**
     * Sets exactly one icon to its checked drawable and the other three to normal; any other ratio
     * hits the empty branch and leaves the icons unchanged.
     */
    private fun aspectRatioSelect(ratio: AspectRatio) {
        when (ratio) {
            AspectRatio.RATIO_1_1 -> {
                ratio18r9?.setImageResource(R.drawable.ic_common_ratio_18_9_normal)
                ratio16r9?.setImageResource(R.drawable.ic_common_ratio_16_9_normal)
                ratio4r3?.setImageResource(R.drawable.ic_common_ratio_4_3_normal)
                ratio1r1?.setImageResource(R.drawable.ic_common_ratio_1_1_checked)
            }
            AspectRatio.RATIO_18_9 -> {
                ratio18r9?.setImageResource(R.drawable.ic_common_ratio_18_9_checked)
                ratio16r9?.setImageResource(R.drawable.ic_common_ratio_16_9_normal)
                ratio4r3?.setImageResource(R.drawable.ic_common_ratio_4_3_normal)
                ratio1r1?.setImageResource(R.drawable.ic_common_ratio_1_1_normal)
            }
            AspectRatio.RATIO_16_9 -> {
                ratio18r9?.setImageResource(R.drawable.ic_common_ratio_18_9_normal)
                ratio16r9?.setImageResource(R.drawable.ic_common_ratio_16_9_checked)
                ratio4r3?.setImageResource(R.drawable.ic_common_ratio_4_3_normal)
                ratio1r1?.setImageResource(R.drawable.ic_common_ratio_1_1_normal)
            }
            AspectRatio.RATIO_4_3 -> {
                ratio18r9?.setImageResource(R.drawable.ic_common_ratio_18_9_normal)
                ratio16r9?.setImageResource(R.drawable.ic_common_ratio_16_9_normal)
                ratio4r3?.setImageResource(R.drawable.ic_common_ratio_4_3_checked)
                ratio1r1?.setImageResource(R.drawable.ic_common_ratio_1_1_normal)
            }
            else -> {
            }
        }
    }

    /**
     * Highlights first, then notifies the listener; a view with another id, or a null view, is
     * ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.preview_aspect_ratio_18_9 -> {
                aspectRatioSelect(AspectRatio.RATIO_18_9)
                aspectRatioSelectClick?.onAspectRatioSelected(AspectRatio.RATIO_18_9)
            }
            R.id.preview_aspect_ratio_16_9 -> {
                aspectRatioSelect(AspectRatio.RATIO_16_9)
                aspectRatioSelectClick?.onAspectRatioSelected(AspectRatio.RATIO_16_9)
            }
            R.id.preview_aspect_ratio_4_3 -> {
                aspectRatioSelect(AspectRatio.RATIO_4_3)
                aspectRatioSelectClick?.onAspectRatioSelected(AspectRatio.RATIO_4_3)
            }
            R.id.preview_aspect_ratio_1_1 -> {
                aspectRatioSelect(AspectRatio.RATIO_1_1)
                aspectRatioSelectClick?.onAspectRatioSelected(AspectRatio.RATIO_1_1)
            }
        }
    }

    /**
     * While the view is invisible or gone, the event is consumed and logged without reaching the
     * icons, so a hidden popup takes no taps.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return when {
            filterEventByViewState(this) -> {
                Logger.d("AspectRatioSelector", "dispatchTouchEvent: ${ev?.action}")
                true
            }
            else -> super.dispatchTouchEvent(ev)
        }
    }

    /**
     * True for INVISIBLE and GONE alike.
     */
    fun filterEventByViewState(toView: View): Boolean = toView.visibility != View.VISIBLE
}
