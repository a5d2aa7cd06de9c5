/*
 * Extension functions fade, slide and scale Views in two ways: the legacy Animation framework
 * through startAnimation, and ViewPropertyAnimator through animate(). A separate helper runs a
 * standalone ValueAnimator. Visibility and isEnabled act as shared state: fade-ins make the view
 * VISIBLE, fade-outs set it GONE (or endVisibility) when they end, and several functions return
 * early based on them. The in-and-out functions chain a fade in to a delayed fade out through an
 * end listener. Each view has a single animate() animator, so functions clear or replace its
 * listener before reuse.
 */
package com.elletia.camera.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.elletia.library.util.Logger

/**
 * A visible view is only faded out, from toAlpha to fromAlpha, after delayTime. Otherwise the view
 * fades in, and when that ends a fade out from 1 to 0 is scheduled after delayTime, with the
 * caller's listener handed to that second step.
 */
fun View.animationAlphaInAndOut(fromAlpha: Float = 0f, toAlpha: Float = 1f, duration: Long = 300, delayTime: Long = 2000, animationListener: Animation.AnimationListener? = null){
    if (visibility == View.VISIBLE){
        animationAlphaOut(toAlpha, fromAlpha, duration, delayTime, animationListener)
    }else {
        animationAlphaIn(fromAlpha, toAlpha, duration, object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
                visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                Logger.d("AnimationUtil:", "animationAlphaIn")
                // The alpha values and the 300 ms duration are fixed here, so the duration and
                // alpha arguments apply only to the fade in.
                animationAlphaOut(1f, 0f, 300, delayTime, animationListener)
            }
        })
    }
}

fun View.animationAlphaIn(fromAlpha: Float, toAlpha: Float, duration: Long, listener: Animation.AnimationListener?) {
    // Any running legacy Animation is stopped first. When the view is already VISIBLE nothing
    // starts, so the passed listener never fires.
    clearAnimation()
    if (visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
        // Re-enables the view, which animationAlphaOut disables for the length of a fade out.
        this.isEnabled = true
        val animation = AlphaAnimation(fromAlpha, toAlpha).apply {
            this.duration = duration
        }
        listener?.let { animation.setAnimationListener(listener) }
        startAnimation(animation)
    }
}

/**
 * With a customListener the default end handling is replaced, so the caller must restore
 * isEnabled and visibility.
 */
fun View.animationAlphaOut(fromAlpha: Float = 1f, toAlpha: Float = 0f, duration: Long = 300,
                           startOffset: Long = 0, customListener: Animation.AnimationListener? = null) {
    // Only a VISIBLE view is faded; a GONE or INVISIBLE view returns at once without calling
    // customListener.
    if (visibility != View.VISIBLE){
        return
    }

    // Disabling the view makes groupAnimateIn and groupAnimateOut skip it while it fades, since
    // both return on a disabled view. The default listener re-enables it at the end.
    this.isEnabled = false

    val listener = customListener ?: object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {}
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            Logger.d("Animation:", "animationAlphaOut")
            this@animationAlphaOut.isEnabled = true
            this@animationAlphaOut.visibility = View.GONE
            animation?.setAnimationListener(null)
        }
    }

    val animation = AlphaAnimation(fromAlpha, toAlpha)
    animation.duration = duration
    // The view is already disabled during the startOffset wait, not only while the alpha changes.
    animation.startOffset = startOffset
    animation.setAnimationListener(listener)
    startAnimation(animation)
}


/**
 * 底部组件呈现动画
 */
fun View.groupAnimateIn(translationYBy: Float = -185.5f, duration: Long = 350, alpha: Float = 1f, startDelay: Long = 0,
                        translationY: Float = 371f,
                        interpolator: TimeInterpolator = DecelerateInterpolator(),
                        adapter: AnimatorListenerAdapter? = null) {

    // Returns on a disabled view, for example one in the middle of animationAlphaOut.
    if (!this.isEnabled) {
        return
    }

    // The default adapter only shows the view at start; a caller's adapter replaces it and must
    // then make the view VISIBLE itself. With the defaults the view starts at translationY 371 and
    // moves by -185.5, ending at 185.5.
    val adapterInput = adapter ?: object : AnimatorListenerAdapter() {

        override fun onAnimationStart(animation: Animator) {
            this@groupAnimateIn.visibility = View.VISIBLE
        }
    }

    // 先将view设到布局底部
    this.translationY = translationY

    // 初始化动画
    this.animate()
            .translationYBy(translationYBy)     //在当前Y轴位置基础上位移
            .setStartDelay(startDelay)//延迟开始
            .setDuration(duration) //动画时长
            .alpha(alpha)//透明度动画效果
            .setInterpolator(interpolator)//插值器
            .setListener(adapterInput)//添加监听
            .start()//启动动画
}



fun View.groupAnimateOut(translationYBy: Float = 0f, duration: Long = 350, alpha: Float = 0f, startDelay: Long = 0,
                         interpolator: TimeInterpolator = DecelerateInterpolator(), adapter: AnimatorListenerAdapter?  = null) {
    // Skips disabled or non-VISIBLE views. With translationYBy 0 only alpha falls to 0 over 350
    // ms. The default adapter then sets GONE and removes itself, so it does not fire for later
    // animate() calls on this view.
    if (!this.isEnabled || this.visibility != View.VISIBLE) {
        return
    }

    val adapterInput = adapter ?: object : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            this@groupAnimateOut.visibility = View.GONE
            animate().setListener(null)
        }
    }

    this.animate()
            .translationYBy(translationYBy)     //在当前Y轴位置基础上位移
            .setStartDelay(startDelay)
            .setDuration(duration) //动画时长
            .alpha(alpha)//透明度动画效果
            .setInterpolator(interpolator)//插值器
            .setListener(adapterInput)//添加监听
            .start()//启动动画
}

fun View.animateScaleChange(translationY: Float = 206.2f, scaleX: Float = 0.72f, scaleY: Float = 0.72f, duration: Long = 350,
                            adapter: AnimatorListenerAdapter? = null, interpolator: TimeInterpolator = DecelerateInterpolator()) {
    if (this.visibility != View.VISIBLE){
        return
    }

    // Clears any earlier listener, such as a GONE handler, before attaching adapter. The targets
    // are absolute, so the defaults move the view to translationY 206.2 px and 72% scale.
    if (adapter == null){
        this.animate().setListener(null)
    }else {
        this.animate().setListener(null)
        this.animate().setListener(adapter)
    }

    this.animate()
            .translationY(translationY)
            .scaleX(scaleX)
            .scaleY(scaleY)
            .setDuration(duration) //动画时长
            .setInterpolator(interpolator)
            .start()
}


/**
 * Returns the view to translationY 0 and scale 1 through animateScaleChange, undoing its offsets.
 */
fun View.animateRecover(duration: Long = 350, adapter: AnimatorListenerAdapter? = null, interpolator: TimeInterpolator = DecelerateInterpolator()) {
    if (this.visibility != View.VISIBLE){
        return
    }

    animateScaleChange(0f, 1f, 1f, duration, adapter, interpolator)
}

/**
 * Immediate counterpart of animateRecover, with no animation and no visibility check; alpha and
 * translationX are left as they are.
 */
fun View.recover() {
    translationY = 0.0f
    scaleX = 1f
    scaleY = 1f
}

/**
 * Traced with the defaults, a visible view fades from alpha 1 to 0 after delayTime. Otherwise the
 * view jumps to 0, rises to 1 over duration, then fades from 1 to 0 over 300 ms after delayTime
 * and ends GONE.
 */
fun View.animateInAndOut(fromAlpha: Float = 0f, toAlpha: Float = 1f, duration: Long = 300, delayTime: Long = 2000, animatorListenerAdapter: AnimatorListenerAdapter? = null){
    if (visibility == View.VISIBLE){
        animateAlphaOut(fromAlpha, toAlpha, duration, delayTime, interpolator = DecelerateInterpolator())
    }else {
        animateAlphaIn(toAlpha, fromAlpha, duration, object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator?) {
                // animatorListenerAdapter receives only the onAnimationEnd of this second fade,
                // forwarded by animateAlphaOut.
                animateAlphaOut(0f, 1f, 300, delayTime, DecelerateInterpolator(), animatorListenerAdapter)
            }
        }, DecelerateInterpolator())
    }
}

fun View.animateAlphaIn(fromAlpha: Float = 1f, toAlpha: Float = 0f, duration: Long = 300, adapter: AnimatorListenerAdapter? = null,
                        interpolator: TimeInterpolator = DecelerateInterpolator(), startDelay: Long = 0){
    // The listener is cleared before cancel, so an earlier end handler, such as animateAlphaOut
    // setting GONE, does not run when the animation is cancelled.
    animate().setListener(null).cancel()
    // A visible, fully opaque view is left as it is. Otherwise alpha is set to toAlpha and then
    // increased by fromAlpha, so it ends at toAlpha + fromAlpha; the arguments (1, 0) from
    // animateInAndOut run it from 0 to 1.
    if ((visibility == View.VISIBLE) && alpha == 1f) {
        return
    }
    alpha = toAlpha
    visibility = View.VISIBLE
    animate()
            .alphaBy(fromAlpha)
            .setStartDelay(startDelay)
            .setDuration(duration)
            .setListener(adapter)
            .setInterpolator(interpolator)
            .start()
}

fun View.animateAlphaOut(fromAlpha: Float = 0f, toAlpha: Float = 1f, duration: Long = 300, startDelay: Long = 0,
                         interpolator: TimeInterpolator = DecelerateInterpolator(), animatorListenerAdapter: AnimatorListenerAdapter? = null, endVisibility: Int = View.GONE){
    animate().setListener(null).cancel()
    // A hidden, fully transparent view is left alone. Otherwise alpha jumps to toAlpha and
    // animates to fromAlpha, so the defaults 0 and 1 give a fade from 1 to 0. At the end the view
    // takes endVisibility, the caller's adapter gets onAnimationEnd and the listener is removed.
    if (visibility != View.VISIBLE && alpha == 0f) {
        return
    }
    alpha = toAlpha
    animate()
            .alpha(fromAlpha)
            .setDuration(duration)
            .setStartDelay(startDelay)
            .setInterpolator(interpolator)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    visibility = endVisibility
                    animatorListenerAdapter?.onAnimationEnd(animation)
                    animate().setListener(null)
                }
            })
}

fun View.animateTranslationIn(translationX: Float = 0f, translationY: Float = 0f, duration: Long = 300,
                              adapter: AnimatorListenerAdapter? = null, interpolator: TimeInterpolator = DecelerateInterpolator()){
    // The targets are absolute, so the defaults 0, 0 slide the view back to its untranslated
    // position.
    animate().setListener(null)
    animate()
            .translationX(translationX).translationY(translationY)
            .setDuration(duration)
            .setListener(adapter)
            .setInterpolator(interpolator)
            .start()
}


/**
 * The view jumps to alpha fromAlpha and 20% scale, then grows to full size while alpha rises by
 * alphaBy (0 to 1 with defaults). No listener is set here, so one left on this view's animator by
 * an earlier call still fires.
 */
fun View.animateScaleIn(fromAlpha: Float = 0f, alphaBy: Float = 1f, scaleX: Float = 0.2f, scaleY: Float = 0.2f, duration: Long = 300){
    alpha = fromAlpha
    this.scaleX = scaleX
    this.scaleY = scaleY
    visibility = View.VISIBLE
    animate()
            .alphaBy(alphaBy)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(duration)
            .start()
}

/**
 * Scales down to 20% while alpha changes by alphaBy (none with the defaults). At the end the view
 * is GONE and its scale is reset to 1, so a later show starts at full size.
 */
fun View.animateScaleOut(fromAlpha: Float = 1f, alphaBy: Float = 0f, scaleX: Float = 0.2f, scaleY: Float = 0.2f, duration: Long = 300){
    alpha = fromAlpha
    visibility = View.VISIBLE
    animate()
            .alphaBy(alphaBy)
            .scaleX(scaleX)
            .scaleY(scaleY)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    visibility = View.GONE
                    this@animateScaleOut.scaleX = 1f
                    this@animateScaleOut.scaleY = 1f
                }
            })
            .start()
}




/**
 * Animates a float linearly from from to to and passes each frame's value to block. The animator
 * starts at once and is returned so the caller can cancel it. listenerAdapter gets only
 * onAnimationEnd, which ValueAnimator also delivers after a cancel.
 */
fun doValueAnimator(from: Float, to: Float, duration: Long, listenerAdapter: AnimatorListenerAdapter?, block: (Float) -> Unit): ValueAnimator {
    return ValueAnimator.ofFloat(from, to).apply {
        this.duration = duration
        interpolator = LinearInterpolator()
        addUpdateListener { animation ->
            val value = animatedValue as Float
            block(value)
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                listenerAdapter?.onAnimationEnd(animation)
            }
        })
    }.apply {
        start()
    }
}
