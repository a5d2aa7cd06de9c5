/*
 * Shows a two-stage loading indicator: a progress bar with a dot while work runs, then a short
 * scale-up of a separate view that ends by hiding the whole widget and notifying a listener. The
 * three child views are looked up once at construction. startEndAnimation hides the dot and bar
 * that startLoadingAnimation showed. The stop listener fires only when the scale animation ends.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.drawable.AnimatedRotateDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralvilia.cam.R
import com.elletia.camera.util.animateScaleIn
import com.elletia.camera.util.animateScaleOut

class LoadingView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private lateinit var endAnimateView: View
    private lateinit var endLoadingView: ProgressBar
    private lateinit var endDotView: View
    private var scaleAnimation: ScaleAnimation? = null

    /**
     * Kotlin runs initializers in declaration order, so this block runs before
     * onLoadingStopListener and endAnimationListener below are assigned, and nothing called from
     * init may use them.
     */
    init {
        init(context)
    }

    private var onLoadingStopListener: OnLoadingStopListener? = null

    fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loading_view, this).apply {
            endDotView = findViewById(R.id.end_dot_view)
            endLoadingView = findViewById(R.id.end_loading_view)
            endAnimateView = findViewById(R.id.end_animate_view)

            // The cast assumes the resource inflates to an AnimatedRotateDrawable, and any other
            // type throws ClassCastException here. Frame count and per-frame duration are set
            // before it replaces the bar's indeterminate drawable.
            val loadingDrawable = context.getDrawable(R.drawable.bg_night_shot_loading) as AnimatedRotateDrawable
            loadingDrawable.setFramesCount(34)
            loadingDrawable.setFramesDuration(41)
            endLoadingView.indeterminateDrawable = loadingDrawable
        }
    }

    interface OnLoadingStopListener {
        fun onLoadingStop()
    }

    fun setLoadingStopListener(listener: OnLoadingStopListener) {
        onLoadingStopListener = listener
    }

    fun dismiss() {
        visibility = GONE
    }

    /**
     * The widget itself is made visible first, because a GONE parent would keep the dot and bar
     * hidden whatever their own visibility.
     */
    fun startLoadingAnimation() {
        visibility = VISIBLE
        endDotView.visibility = VISIBLE
        endLoadingView.animateScaleIn()
        endDotView.animateScaleOut()
    }

    fun startEndAnimation() {
        endDotView.visibility = GONE
        endLoadingView.visibility = GONE
        visibility = VISIBLE
        endAnimateView.visibility = VISIBLE
        // Built only on the first call, scaling from 1x to 4x on both axes about the view's own
        // center. Later calls reuse the same instance.
        if (scaleAnimation == null) {
            scaleAnimation = ScaleAnimation(
                1.0f, 4.0f, 1.0f, 4.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            )
        }
        // Duration and listener are reapplied on each call. The listener is set before
        // startAnimation so the end callback is delivered for this run.
        scaleAnimation?.duration = 300
        scaleAnimation?.setAnimationListener(endAnimationListener)
        endAnimateView.startAnimation(scaleAnimation)
    }

    private val endAnimationListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        // Hides the scaled view, then the whole widget, and only then reports the stop, so the
        // listener sees the widget already gone.
        override fun onAnimationEnd(animation: Animation) {
            endAnimateView.visibility = GONE
            this@LoadingView.dismiss()
            onLoadingStopListener?.let {
                it.onLoadingStop()
            }
        }

        override fun onAnimationRepeat(animation: Animation?) {}
    }

}
