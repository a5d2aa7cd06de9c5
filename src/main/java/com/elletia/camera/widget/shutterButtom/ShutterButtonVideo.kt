/*
 * Video shutter button whose image follows isRecording, which changes only through start and stop.
 * Each of those calls requests a redraw, and dispatchDraw then sets the stop or start image. A tap
 * runs the base tap handling and then logs analytics when not recording.
 */
package com.elletia.camera.widget.shutterButtom

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import com.elletia.camera.analytics.Analytics

import com.ralvilia.cam.R

class ShutterButtonVideo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsShutterButton(context, attrs, defStyleAttr) {

    var isRecording = false
        private set

    fun start() {
        isRecording = true
        invalidate()
    }

    fun stop() {
        isRecording = false
        invalidate()
    }

    override fun onTap(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        super.onTap(e1, e2)
        setVideoWayAnalytics(isRecording)
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isRecording) {
            // The image is set again on every draw, so after invalidate it matches the flag.
            imageShutterButton!!.setImageResource(R.drawable.ic_video_capture_stop)
        } else {
            imageShutterButton!!.setImageResource(R.drawable.ic_video_capture_start)
        }
    }

    private fun setVideoWayAnalytics(
        isRecording: Boolean,
    ) {
        // Runs only when not recording, and writes the same label to both keys.
        if (!isRecording) {
            Analytics.putString("video_way", "屏幕快门")
            Analytics.putString("pano_way", "屏幕快门")
        }
    }
}
