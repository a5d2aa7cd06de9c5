/*
 * Shutter button that draws its own record indicator on top of the inherited shutter image,
 * according to an integer mode and a recording flag. setMode picks the image for modes 1 to 3.
 * start and stop set isRecording and request a redraw, and dispatchDraw reads the mode and the
 * flag to either paint a filled shape or swap the image. A tap passes the current flag to the
 * listener but never changes it; isRecording changes only through start and stop.
 */
package com.elletia.camera.widget.shutterButtom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent

import com.elletia.camera.analytics.Analytics

import com.ralvilia.cam.R

class ShutterButtonProfession @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsShutterButton(context, attrs, defStyleAttr) {

    /**
     * Read once at construction; the paint uses this colour for both the recording square and the
     * idle circle.
     */
    private val recordColor = resources.getColor(R.color.shutter_record, null)
    private val recordingRadius = resources.getDimensionPixelSize(R.dimen.common_shutter_record_radius)
    private val recordingCorner = resources.getDimensionPixelSize(R.dimen.common_shutter_record_corner)
    private val unRecordedRadius = resources.getDimensionPixelSize(R.dimen.common_shutter_unrecorded_radius)
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = recordColor
    }
    /**
     * Stays -1 until a positive setMode, and until then dispatchDraw adds nothing.
     */
    private var currentMode = -1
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

    fun setMode(mode: Int) {
        // Positive modes outside 1 to 3 are stored but leave the image as it is, and dispatchDraw
        // then adds nothing for them.
        if (currentMode != mode && mode > 0) {
            currentMode = mode
            when (mode) {
                1 -> {
                    imageShutterButton!!.setImageResource(R.drawable.ic_common_capture)
                }
                2 -> {
                    imageShutterButton!!.setImageResource(R.drawable.ic_profession_timelapse_capture_stop)
                }
                3 -> {
                    imageShutterButton!!.setImageResource(R.drawable.ic_photo_slowno_capture)
                }
            }
        }
    }

    /**
     * Does not call the base onTap. It passes the recording state as it was before the tap and
     * logs analytics only when that state is not recording.
     */
    override fun onTap(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        shutterButtonListener?.apply {
            onShutterButtonClick(isRecording)
        }
        setVideoWayAnalytics(isRecording)
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isRecording) {
            when (currentMode) {
                2, 3 -> {
                    // Drawn after the children, so the shape lies over the shutter image. For
                    // example, with width and height 200 and recordingRadius 30, this gives a
                    // rounded square from 70 to 130 on both axes.
                    canvas.drawRoundRect(
                        (width / 2 - recordingRadius).toFloat(),
                        (height / 2 - recordingRadius).toFloat(),
                        (width / 2 + recordingRadius).toFloat(),
                        (height / 2 + recordingRadius).toFloat(),
                        recordingCorner.toFloat(),
                        recordingCorner.toFloat(),
                        mPaint
                    )
                }
                // Mode 1 shows the recording state by swapping the image rather than painting a
                // shape.
                1 -> {
                    imageShutterButton!!.setImageResource(R.drawable.ic_video_capture_stop)
                }
            }
        } else {
            when (currentMode) {
                2, 3 -> {
                    canvas.drawCircle(
                        (width / 2).toFloat(),
                        (height / 2).toFloat(),
                        (unRecordedRadius).toFloat(),
                        mPaint
                    )
                }
                1 -> {
                    imageShutterButton!!.setImageResource(R.drawable.ic_common_capture)
                }
            }
        }
    }

    private fun setVideoWayAnalytics(
        isRecording: Boolean,
    ) {
        // Only a tap made while not recording sets both keys, each to the same fixed label.
        if (!isRecording) {
            Analytics.putString("video_way", "屏幕快门")
            Analytics.putString("pano_way", "屏幕快门")
        }
    }
}
