/*
 * Shutter button for photo capture that adds a waiting spinner and an outer ring over the
 * inherited shutter image and switches between them by an integer mode. onFinishInflate builds the
 * spinner and ring in code and finds the transition shade in the inflated layout. setMode,
 * startDelayCapture and stopDelayCapture depend on those views, so they need onFinishInflate to
 * have run first. setMode stores mCurrentMode, which the delay-capture pair then read to decide
 * whether to animate the shade and show the ring. stopDelayCapture undoes the background and image
 * that startDelayCapture set.
 */
package com.elletia.camera.widget.shutterButtom

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.drawable.AnimatedRotateDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.Rotatable

import com.ralvilia.cam.R

open class ShutterButtonPhoto @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AbsShutterButton(context, attrs, defStyleAttr), Rotatable {
    /**
     * Set only if a child with id shutter_transition_shade exists after inflation; the
     * delay-capture methods assert it is non-null in mode 1.
     */
    private var shutterTransitionShade: ImageView? = null
    /**
     * -1 means no mode has been applied yet, so the first positive mode passed to setMode always
     * takes effect.
     */
    protected var mCurrentMode = -1
    protected var mNormalOuter: ImageView? = null
    protected var mProgress: ProgressBar? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        val context = context
        // Both views are added after the inflated children, so they draw above them, and both
        // start hidden until setMode picks which one to show.
        mProgress = addWaitingProgress(context)
        mNormalOuter = addNormalStateOut(context)

        // Find the transition shade among the inflated children
        val childCount = childCount
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            if (child.id == R.id.shutter_transition_shade) {
                // If several children share this id, the last one found is kept.
                shutterTransitionShade = child as ImageView
            }
        }
    }

    private fun addWaitingProgress(context: Context): ProgressBar {
        val progress = ProgressBar(context)
        val lp = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size),
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size)
        )
        // -1 is the value of RelativeLayout.TRUE, which turns the centering rule on.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        progress.layoutParams = lp
        addView(progress)
        progress.visibility = View.GONE
        progress.isIndeterminate = true
        val drawable: AnimatedRotateDrawable =
            context.getDrawable(R.drawable.bg_common_shutter_loading) as AnimatedRotateDrawable
        drawable.setFramesCount(34)
        // With integer division 1000 / 24 is 41 ms per frame, so the spinner steps at about 24
        // frames a second.
        drawable.setFramesDuration(1000 / 24)
        progress.indeterminateDrawable = drawable
        return progress
    }

    /**
     * Uses the same size and centering as the spinner, so the ring and the spinner cover the same
     * square around the shutter image.
     */
    private fun addNormalStateOut(context: Context): ImageView {
        val outer = ImageView(context)
        val lp = RelativeLayout.LayoutParams(
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size),
            resources.getDimensionPixelOffset(R.dimen.common_shutter_outer_size)
        )
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
        outer.layoutParams = lp
        addView(outer)
        outer.visibility = View.GONE
        outer.setImageResource(R.drawable.ic_common_shutter_outer)
        return outer
    }

    fun setMode(mode: Int) {
        Logger.d(TAG, "set mode type:$mode")
        // Mode 2 shows the waiting progress and disables the button
        isEnabled = mode != 2
        // The enabled state above is applied on every call, but the views change only for a new
        // positive mode. For example, setMode(0) re-enables the button but leaves mCurrentMode and
        // all views unchanged, and calling setMode(2) again only keeps the button disabled.
        if (mCurrentMode != mode && mode > 0) {
            if (mode == 2) {
                imageShutterButton?.visibility = View.VISIBLE
                mNormalOuter?.visibility = View.GONE
                mProgress?.visibility = View.VISIBLE
                mCurrentMode = mode
            } else {
                // Every positive mode other than 2 clears the background and hides the spinner.
                // Only mode 1 shows the outer ring, and setShutterBgResource picks the inner
                // image.
                mCurrentMode = mode
                background = null
                imageShutterButton?.visibility = View.VISIBLE
                setShutterBgResource(mCurrentMode)
                if (mode == 1) {
                    mNormalOuter?.visibility = View.VISIBLE
                } else {
                    mNormalOuter?.visibility = View.GONE
                }
                mProgress?.visibility = View.GONE
            }
        }
    }

    fun getMode(): Int {
        return mCurrentMode
    }

    /**
     * Callers use both forms, mode and setMode/getMode.
     */
    var mode: Int
        /**
         * Both accessors get the JVM name mode, so Java sees mode() and mode(int) beside getMode
         * and setMode.
         */
        @JvmName("mode") get() = getMode()
        @JvmName("mode") set(value) = setMode(value)

    fun startDelayCapture() {
        // Does nothing while a long press is active or when there is no shutter image.
        if (imageShutterButton != null && !longPressed) {
            startDelayCounting = true
            if (mCurrentMode == 1) {
                // In mode 1 only, the shade shrinks to 30% over 200 ms and then fades out, while
                // the image switches to the delay-capture icon.
                shutterTransitionShade!!.visibility = VISIBLE
                shutterTransitionShade!!.animate().scaleX(0.3f).scaleY(0.3f).setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // A ViewPropertyAnimator keeps its listener for later animations, so
                            // the listener is cleared before the fade starts so that this callback
                            // does not run again.
                            shutterTransitionShade?.animate()?.setListener(null)
                            shutterTransitionShade?.animateAlphaOut()
                        }
                    }).start()
                imageShutterButton?.setImageResource(R.drawable.ic_photo_shutter_button_delay_capture)
            }
            // Applied in every mode; stopDelayCapture clears it by setting resource 0.
            setBackgroundResource(R.drawable.bg_common_translate)
            invalidate()
        }
    }

    fun stopDelayCapture() {
        imageShutterButton?.also {
            startDelayCounting = false
            // In mode 1 the background reset and the inner image wait until the shade has grown
            // back to full size; in other modes they happen at once.
            if (mCurrentMode == 1) {
                shutterTransitionShade!!.visibility = VISIBLE
                shutterTransitionShade!!.animate().scaleX(1f).scaleY(1f).setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            shutterTransitionShade?.animateAlphaOut()
                            setBackgroundResource(0)
                            setShutterBgResource(mCurrentMode)
                            shutterTransitionShade!!.animate().setListener(null)
                        }
                    }).start()
            } else {
                setBackgroundResource(0)
                setShutterBgResource(mCurrentMode)
            }
            // The ring comes back only for mode 1, matching what setMode shows.
            if (mCurrentMode == 1) {
                mNormalOuter!!.visibility = VISIBLE
            } else {
                mNormalOuter!!.visibility = View.GONE
            }
            this.invalidate()
        }
    }

    private fun setShutterBgResource(mode: Int) {
        // Mode 3 gets the gif drawable; every other value, including -1, gets the plain inner
        // image.
        if (mode == 3) {
            imageShutterButton?.setImageResource(R.drawable.bg_common_shutter_gif)
        } else {
            imageShutterButton?.setImageResource(R.drawable.bg_common_shutter_inner)
        }
    }

    companion object {
        private const val TAG = "ShutterButtonPhoto"
    }
}
