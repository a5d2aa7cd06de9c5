/*
 * Provides a shutter button that swaps its normal face for a video-record animation, a GIF-record
 * animation or a small spinner. Video and GIF states are tracked separately: isRecording and
 * isRecordingPend for video, and gifRecordStatus for GIF, with each state method doing nothing
 * when already in that state. The extra child views are created in onFinishInflate, so calls made
 * before inflation finishes are no-ops through the null-safe calls. Video stop is two-phase:
 * isRecordingPend clears at once, while isRecording and the original size return only when
 * RecordAnimation reports recordStop.
 */
package com.elletia.camera.widget.shutterButtom

import android.content.Context
import android.graphics.drawable.AnimatedRotateDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.ralvilia.cam.R
import com.elletia.camera.widget.RecordAnimation
import com.elletia.library.util.Logger

class ShutterButtonLoading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defAttr:Int = 0) : ShutterButtonPhoto(context, attrs, defAttr){
    //########## Public Field & Methods
    var isRecording = false
    /**
     * Set together with isRecording in start, but cleared as soon as stop is called, before the
     * animation callback runs.
     */
    var isRecordingPend = false
    // 1 = recording, 2 = stopped, 3 = awaiting
    var gifRecordStatus = 2

    /**
     * Does nothing until onFinishInflate has created the record animation.
     */
    fun setMaxRecordTime(time : Long) {
        recordAnimation?.setMaxRecordTime(time)
    }
    fun setMaxGifRecordTime(time : Long) {
        gifAnimation?.setMaxRecordTime(time)
    }
    fun start() {
        if (!isRecording) {
            Logger.d("ShutterButtonLoading", "Shutter Button Loading start")
            isRecording = true
            isRecordingPend = true
            //##Modify shutter size
            val params = layoutParams
            // Enlarges the view in place; only the top margin changes, and left, right and bottom
            // margins are kept. The cast requires the parent to give this view MarginLayoutParams.
            params.width = context.resources.getDimension(R.dimen.common_shutter_animation_size).toInt()
            params.height = context.resources.getDimension(R.dimen.common_shutter_animation_size).toInt()
            (params as ViewGroup.MarginLayoutParams).setMargins(
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?: 0,
                    context.resources.getDimension(R.dimen.common_shutter_animation_top).toInt(),
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin?: 0,
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?: 0)
            alpha = 1F

            //##Set view
            recordAnimation?.start()
            recordAnimation?.visibility = View.VISIBLE
            imageShutterButton?.visibility = View.GONE
            mNormalOuter?.visibility = View.GONE
            this.invalidate()
        }
    }

    /**
     * Ignored unless recording; save is passed to RecordAnimation, and the view keeps its enlarged
     * size until recordStop fires.
     */
    fun stop(save: Boolean) {
        if (isRecording) {
            Logger.d("ShutterButtonLoading", "Shutter Button Loading stop")
            isRecordingPend = false

            recordAnimation?.stop(save, object : RecordAnimation.RecordAnimationCallback {
                override fun recordStop() {
                    // Cleared only here, so a start call made while the stop animation is still
                    // running is ignored.
                    isRecording = false
                    //##Modify shutter size
                    val params = layoutParams
                    params.width = context.resources.getDimension(R.dimen.common_shutter_size).toInt()
                    params.height = context.resources.getDimension(R.dimen.common_shutter_size).toInt()
                    (params as ViewGroup.MarginLayoutParams).setMargins(
                            (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?: 0,
                            context.resources.getDimension(R.dimen.common_shutter_top).toInt(),
                            (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin?: 0,
                            (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin?: 0)
                    //##Set view
                    recordAnimation?.visibility = View.GONE
                    imageShutterButton?.visibility = View.VISIBLE
                    mNormalOuter?.visibility = View.VISIBLE
                    invalidate()
                }
            })
        }
    }

    fun startRecordGif() {
        // Status 1 is recording; re-entering it would restart the GIF animation.
        if (gifRecordStatus != 1) {
            Logger.d("ShutterButtonLoading", "Shutter Button start gif")
            gifRecordStatus = 1

            gifAnimation?.start()
            gifAnimation?.visibility = View.VISIBLE
            imageShutterButton?.visibility = View.GONE
            mNormalOuter?.visibility = View.GONE
            this.invalidate()
        }
    }

    /**
     * Moves to status 3: the GIF animation stops without saving, and the outer ring shows dimmed
     * to 60% alpha with the spinner on top.
     */
    fun awaitRecordGif() {
        if (gifRecordStatus != 3) {
            Logger.d("ShutterButtonLoading", "Shutter Button await gif")
            gifRecordStatus = 3

            gifAnimation?.stop(false, null)
            gifAnimation?.visibility = View.GONE
            mNormalOuter?.visibility = View.VISIBLE
            mNormalOuter?.alpha = 0.6F
            smallProgressBar?.visibility = View.VISIBLE
            this.invalidate()
        }
    }

    /**
     * Returns to status 2 and resets the outer ring's alpha so a later await starts from full
     * opacity.
     */
    fun stopRecordGif() {
        if (gifRecordStatus != 2) {
            Logger.d("ShutterButtonLoading", "Shutter Button stop gif")
            gifRecordStatus = 2

            imageShutterButton?.visibility = View.VISIBLE
            mNormalOuter?.alpha = 1F
            mNormalOuter?.visibility = View.GONE
            smallProgressBar?.visibility = View.GONE
            this.invalidate()
        }
    }

    //########## Private Field & Methods
    private var recordAnimation: RecordAnimation? = null
    private var gifAnimation: RecordAnimation? = null
    private var smallProgressBar: ProgressBar? = null

    private fun addRecordAnimation(context: Context): RecordAnimation? {
        // Inflating with a null root ignores the layout's own layout_ attributes, so addView gives
        // the child default layout params.
        val me = LayoutInflater.from(context).inflate(R.layout.stub_record_animation, null) as RecordAnimation
        addView(me)
        return me
    }

    private fun addGifAnimation(context: Context): RecordAnimation? {
        val me = LayoutInflater.from(context).inflate(R.layout.stub_shutter_gif, null) as RecordAnimation
        addView(me)
        return me
    }

    /**
     * Builds a square, indeterminate spinner centred in this view and hidden until awaitRecordGif
     * shows it.
     */
    private fun addSmallBar(context: Context): ProgressBar? {
        val progressBar = ProgressBar(context)
        //##Set Layout
        val lp = RelativeLayout.LayoutParams(
                context.resources.getDimension(R.dimen.common_shutter_progress_animate).toInt(),
                context.resources.getDimension(R.dimen.common_shutter_progress_animate).toInt())
        // The centring rule takes effect only when the parent lays out this child as a
        // RelativeLayout.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        progressBar.layoutParams = lp
        //##Set Animate Resource
        progressBar.isIndeterminate = true
        // The cast requires the drawable resource to be an animated-rotate drawable; any other
        // type throws ClassCastException.
        val progress = context.getDrawable(R.drawable.bg_night_shot_loading) as AnimatedRotateDrawable
        // A full turn is split into 34 steps of 41 ms, so one rotation takes about 34 × 41 = 1394
        // ms.
        progress.setFramesCount(34)
        progress.setFramesDuration(41);
        progressBar.indeterminateDrawable = progress
        progressBar.visibility = View.GONE
        addView(progressBar)
        return progressBar
    }
    //########## Extend method from view
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are added after the inflated XML children, so they draw above them; all three
        // start hidden.
        recordAnimation = addRecordAnimation(context)
        recordAnimation?.visibility = View.GONE
        gifAnimation = addGifAnimation(context)
        gifAnimation?.visibility = View.GONE
        smallProgressBar = addSmallBar(context)
        smallProgressBar?.visibility = View.GONE
    }
}
