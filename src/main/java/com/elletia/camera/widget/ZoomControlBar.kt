/*
 * A vertical zoom slider: a bar between a zoom-in icon at the top and a zoom-out icon at the
 * bottom, with a draggable point and a label showing the ratio. Dragging maps the point's height
 * linearly to a ratio from 1 at the bottom end to maxZoom at the top end; the ratio is clamped and
 * reported to the OnZoomChangedListener. setRatio, upZoomIndex, downZoomIndex and clear go the
 * other way, moving the point and label from a ratio. onSizeChanged computes the geometry that
 * onLayout and the touch code read, so touches are ignored until a size is known. Once a drag ends
 * or onZoomEnd runs, the bar fades out after 5 seconds unless show is called first.
 */
package com.elletia.camera.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.util.animateAlphaIn
import com.elletia.camera.util.animateAlphaOut
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.Rotatable
import com.elletia.library.widget.rotatable.RotatableImageView
import com.elletia.library.widget.rotatable.RotatableTextView

// ZoomControlBar（缩放工具栏）.
class ZoomControlBar(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs),
    Rotatable {
    private val barView: View
    private lateinit var zoomIn: ImageView
    private lateinit var zoomOut: ImageView
    private lateinit var zoomNumber: TextView
    private lateinit var zoomSlider: ImageView
    // 监听
    private var onZoomChangedListener: OnZoomChangedListener? = null
    /**
     * Distance in pixels the touch must be from the point's current position before a touch starts
     * changing the zoom.
     */
    private val threshold: Int
    private val barPadding: Int
    private val barWidth: Int
    /**
     * Height of the area used by the icons and slider; the strip below it holds the ratio label.
     */
    private var viewHeight = 0
    // 图标
    private var iconWidth = 0
    private var iconHeight = 0
    // barLength.
    private var sliderBarLength = 0
    // 图标高度
    private var zoomSliderHeight = 0
    // 图标宽度
    private var zoomSliderWidth = 0
    // 图标头部
    private var zoomSliderTop = 0
    // 图标脚部
    private var zoomSliderBottom = 0
    // 对准线
    private var sliderPosition = 0
    /**
     * Set once the threshold has been crossed during the current touch, and reset on each
     * ACTION_DOWN.
     */
    private var startChanging = false
    // 方向
    private var orientation = 0
    override var enableOrientation = true // 默认开启
    // 缩放下标
    private var zoomIndex = 0f
    // 最大缩放值
    private var maxZoom = 8f
    // 每步缩放度
    private var zoomScale = (maxZoom - 1f) / 100
    /**
     * Posts to the thread that created the view and runs the delayed fade-out.
     */
    private val zoomHandler = Handler()
    private val disZoomRunnable = Runnable { animateAlphaOut() }

    /**
     * Last ratio applied, read by upZoomIndex and downZoomIndex as the base for their step.
     */
    var currentRatio: Float = 1f

    /**
     * Children are added in drawing order: the bar first, so the icons and the point are drawn
     * over it, and the label last.
     */
    init {
        val drawable =
            resources.getDrawable(R.drawable.bg_common_zoom_slider_bar, null)
        threshold = resources.getDimensionPixelSize(R.dimen.common_zoom_bar_threshold)
        barPadding = resources.getDimensionPixelSize(R.dimen.common_zoom_bar_padding)
        barWidth = drawable.intrinsicWidth
        //添加中间区域长条
        barView = View(context)
        barView.background = drawable
        addView(barView)
        //添加zoomIn、zoomOut、slider
        addImageView(context)
        //添加zoomnumber
        addZoomNumber(context, R.drawable.bg_photo_zoom_number, true)
    }

    private fun addImageView(context: Context) {
        //添加图标
        zoomIn = addImageView(context, R.drawable.ic_common_zoom_in, true)
        //中间可滑动
        zoomSlider = addImageView(context, R.drawable.ic_common_zoom_point, false)
        //添加图标
        zoomOut = addImageView(context, R.drawable.ic_common_zoom_out, true)
    }

    /**
     * Rotatable icons turn with the device; the slider point is a plain ImageView and does not
     * rotate.
     */
    private fun addImageView(
        context: Context,
        resId: Int,
        rotatable: Boolean
    ): ImageView {
        val image: ImageView = if (rotatable) {
            RotatableImageView(context)
        } else {
            ImageView(context)
        }
        image.setImageResource(resId)
        //event 无障碍标签
        if (resId == R.drawable.ic_common_zoom_point) {
            // Only the point gets a spoken label; the icons get a blank one.
            image.contentDescription = "zoom control"
        } else {
            image.contentDescription = " "
        }
        addView(image)
        return image
    }

    private fun addZoomNumber(context: Context, resId: Int, rotatable: Boolean) {
        zoomNumber = if (rotatable) {
            RotatableTextView(context)
        } else {
            TextView(context)
        }
        zoomNumber.setBackgroundResource(resId)
        zoomNumber.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            context.resources.getDimension(R.dimen.camera_zoom_number_size)
        )
        zoomNumber.setTextColor(resources.getColor(R.color.white, null))
        // onLayout places the label itself, so these fixed sizes do not set its final bounds.
        val layoutParams = LinearLayout.LayoutParams(80, 80)
        zoomNumber.gravity = Gravity.CENTER
        // Label text depends on maxZoom, so before update runs it uses the default of 8.
        setZoomNumber(currentRatio)
        addView(zoomNumber, layoutParams)
    }

    fun setOnZoomChangeListener(listener: OnZoomChangedListener) {
        onZoomChangedListener = listener
    }

    private fun onSliderDown() {
        if (onZoomChangedListener != null) {
            onZoomChangedListener!!.onSliderDown()
        }
    }

    /**
     * Analytics are recorded before the listener hears that the touch ended.
     */
    private fun onSliderUp() {
        Analytics.putString(
            "zoom_focus",
            "\u6ed1\u52a8\u53d8\u7126"
        )
        AnalyticsHelper.onEventZoom()
        if (onZoomChangedListener != null) {
            onZoomChangedListener!!.onSliderUp()
        }
    }

    /**
     * fraction 0 gives ratio 1 and fraction 1 gives maxZoom; with maxZoom 8, fraction 0.5 gives 1
     * + 0.5 * 7 = 4.5. A repeat of the current ratio is skipped.
     */
    private fun performZoom(fraction: Float) {
        val index = 1 + fraction * (maxZoom - 1)
        if (zoomIndex == index) {
            return
        }
        changeZoomIndex(index)
        setZoomNumber(index)
    }

    /**
     * With no listener set, the value is neither clamped, stored nor reported, so currentRatio
     * stays as it was.
     */
    private fun changeZoomIndex(newZoomIndex: Float) {
        if (onZoomChangedListener != null) {
            var zoomIndex = newZoomIndex
            if (zoomIndex > maxZoom) {
                zoomIndex = maxZoom
            }
            if (zoomIndex < 1) {
                zoomIndex = 1f
            }
            // The listener gets the clamped ratio before zoomIndex and currentRatio are updated.
            onZoomChangedListener!!.onZoomValueChanged(zoomIndex)
            this.zoomIndex = zoomIndex
            currentRatio = zoomIndex
        }
    }

    override var currentDeviceOrientation = 0
    /**
     * A repeated orientation is ignored; only rotatable children are turned, always with
     * animation, whatever animated is.
     */
    override fun onDeviceOrientationChanged(orientation: Int, animated: Boolean) {
        if (this.orientation == orientation) {
            return
        }
        this.orientation = orientation
        val count = childCount
        for (i in 0 until count) {
            val v = getChildAt(i)
            if (v is RotatableImageView) {
                v.onDeviceOrientationChanged(orientation, true)
            } else if (v is RotatableTextView) {
                v.onDeviceOrientationChanged(orientation, true)
            }
        }
    }

    /**
     * Clamps to 0..viewHeight first, then to zoomSliderTop..zoomSliderBottom, which limits the
     * point's centre to the space between the icons.
     */
    private fun getSliderPosition(y: Int): Int {
        var sliderPosition = y
        if (sliderPosition < 0) {
            sliderPosition = 0
        }
        if (sliderPosition > viewHeight) {
            sliderPosition = viewHeight
        }
        if (sliderPosition < zoomSliderTop) {
            sliderPosition = zoomSliderTop
        }
        if (sliderPosition > zoomSliderBottom) {
            sliderPosition = zoomSliderBottom
        }
        return sliderPosition
    }

    /**
     * Because sliderPosition only moves once changing has started, a touch near the point needs a
     * drag past threshold, while a touch far from it jumps there at once.
     */
    private fun onSliderMoved(y: Int) {
        val newSliderPosition = getSliderPosition(y)
        if (!startChanging) {
            val delta = sliderPosition - newSliderPosition
            if (delta > threshold || delta < -threshold) {
                startChanging = true
            }
        }
        if (startChanging) {
            // top = 100, bottom = 500, position 300 gives 1 - (-200) / (-400) = 0.5; position top
            // gives 1 and position bottom gives 0.
            performZoom(
                1f - 1.0f * (zoomSliderTop - newSliderPosition) /
                    (zoomSliderTop - zoomSliderBottom)
            )
            sliderPosition = newSliderPosition
        }
        requestLayout()
    }

    /**
     * Reads the children's measured sizes, which the measure pass sets before this is called, and
     * resets the point to the bottom end, which is ratio 1.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        //控制缩放控制条长度
        viewHeight = h - 130
        iconWidth = zoomIn.measuredWidth
        iconHeight = zoomIn.measuredHeight
        zoomSliderWidth = zoomSlider.measuredWidth
        zoomSliderHeight = zoomSlider.measuredHeight
        sliderBarLength = viewHeight - iconHeight * 2
        // Centre positions for the point: half a point below the zoom-in icon and half a point
        // above the zoom-out icon.
        zoomSliderTop = iconHeight + zoomSliderHeight / 2
        zoomSliderBottom = viewHeight - iconHeight - zoomSliderHeight / 2
        sliderPosition = zoomSliderBottom
    }

    /**
     * Handles every touch itself without passing it to the children.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Before onSizeChanged has run, viewHeight is 0 and the geometry is unset, so the touch is
        // refused.
        if (!isEnabled || viewHeight == 0) {
            return false
        }
        val action = event.actionMasked
        val y = event.y.toInt()
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // Cancels any pending fade and tells the listener only when the bar is on screen;
                // the move step still runs either way.
                if (isShown) {
                    zoomHandler.removeCallbacks(disZoomRunnable)
                    onSliderDown()
                }
                startChanging = false
                onSliderMoved(y)
            }

            MotionEvent.ACTION_MOVE -> onSliderMoved(y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dismiss()
                onSliderUp()
                invalidate()
            }

            else -> {}
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    /**
     * Places every child by hand from the stored geometry, each centred on the view's width,
     * instead of using RelativeLayout rules.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val newWidth: Int = r - l
        barView.layout(
            (newWidth - barWidth) / 2,
            iconHeight + barPadding,
            (newWidth + barWidth) / 2,
            viewHeight - iconHeight - barPadding
        )
        zoomIn.layout(
            (newWidth - iconWidth) / 2,
            0,
            (newWidth + iconWidth) / 2,
            iconHeight
        )
        zoomOut.layout(
            (newWidth - iconWidth) / 2,
            viewHeight - iconHeight,
            (newWidth + iconWidth) / 2,
            viewHeight
        )
        // The point is centred on sliderPosition, which setZoomIndex and onSliderMoved update
        // before asking for layout.
        zoomSlider.layout(
            (newWidth - zoomSliderWidth) / 2,
            sliderPosition - zoomSliderHeight / 2,
            (newWidth + zoomSliderWidth) / 2,
            sliderPosition + zoomSliderHeight / 2
        )
        //放大比例 显示
        zoomNumber.layout(
            (newWidth - iconWidth) / 2 - 25,
            viewHeight - iconHeight + 40,
            (newWidth + iconWidth) / 2 + 25,
            viewHeight + 90
        )
    }

    /**
     * Inverse of the drag mapping: ratio 1 gives y1 = maxZoom and the bottom end, while maxZoom
     * gives y1 = 0 and the top end. With maxZoom 8, ratio 4.5 gives y1 = 8 - 3.5 * 8 / 7 = 4,
     * halfway between the ends.
     */
    private fun setZoomIndex(zoomIndex: Float) {
        this.zoomIndex = zoomIndex

        val y1 = maxZoom - (zoomIndex - 1) *
            maxZoom / (maxZoom - 1)
        sliderPosition = ((1.0f * y1) / maxZoom *
            (sliderBarLength - zoomSliderHeight) + zoomSliderHeight / 2 +
            iconHeight).toInt()
        requestLayout()
    }

    /**
     * Fades in and cancels a pending fade-out, so the bar stays visible until dismiss is called
     * again.
     */
    fun show() {
        animateAlphaIn()
        zoomHandler.removeCallbacks(disZoomRunnable)
    }

    /**
     * Each call adds another delayed fade; only show and a touch-down remove pending ones.
     */
    private fun dismiss() {
        zoomHandler.postDelayed(disZoomRunnable, 5000)
    }

    /**
     * Steps up by zoomScale from currentRatio; changeZoomIndex clamps at maxZoom, then setRatio
     * moves the point and label.
     */
    fun upZoomIndex() {
        Logger.d(
            TAG, "upZoomIndex:" + currentRatio
        )
        if (!isShown) {
            show()
        }
        changeZoomIndex(currentRatio + zoomScale)
        setRatio(currentRatio)
    }

    fun downZoomIndex() {
        Logger.d(
            TAG, "downZoomIndex:" + currentRatio
        )
        if (!isShown) {
            show()
        }
        changeZoomIndex(currentRatio - zoomScale)
        setRatio(currentRatio)
    }

    fun onZoomStart() {
        Logger.d(TAG, "onZoomStart")
        show()
    }

    fun onZoomEnd() {
        Logger.d(TAG, "onZoomEnd")
        dismiss()
    }

    /**
     * 设置最大缩放值
     * @param max
     */
    fun update(max: Float?) {
        // A null max leaves both values unchanged. The step is 1% of the range, so maxZoom 8 gives
        // 0.07. The point is not moved here.
        if (max != null) {
            maxZoom = max
            zoomScale = (maxZoom - 1f) / 100
        }
    }

    /**
     * 设置缩放率
     * @param ratio
     */
    fun setRatio(ratio: Float) {
        // Sets the display only and does not notify the listener.
        currentRatio = ratio
        setZoomIndex(currentRatio)
        setZoomNumber(currentRatio)
    }

    /**
     * 设置缩放显示
     * @param ratio
     */
    private fun setZoomNumber(ratio: Float) {
        // Truncates to tenths: 2.37 gives 23 and shows 2.3. Values up to 10 show 1, and values at
        // or above maxZoom times 10 show maxZoom as a whole number.
        val value = (ratio * 10).toInt()
        //最小缩放倍数
        val minNumber: Int = (1f * 10).toInt()
        //最大缩放倍数
        val maxNumber: Int = (maxZoom * 10).toInt()
        if (value <= minNumber) {
            val numformat = resources.getString(R.string.camera_zoom_number_hint1)
            val numStr = String.format(numformat, 1)
            zoomNumber.text = numStr
        } else if (value >= maxNumber) {
            val numformat = resources.getString(R.string.camera_zoom_number_hint1)
            val numStr = String.format(numformat, maxZoom.toInt())
            zoomNumber.text = numStr
        } else {
            val numformat = resources.getString(R.string.camera_zoom_number_hint2)
            val numStr = String.format(numformat, (value * 1.0f) / 10)
            zoomNumber.text = numStr
        }
    }

    /**
     * Hides the bar at once and resets the point and label to ratio 1 without notifying the
     * listener.
     */
    fun clear() {
        visibility = View.GONE
        currentRatio = 1f
        setZoomIndex(currentRatio)
        setZoomNumber(currentRatio)
    }

    /**
     * onSliderDown and onSliderUp bracket a touch, and onZoomValueChanged gets each clamped ratio
     * in between, as well as each step from upZoomIndex and downZoomIndex.
     */
    interface OnZoomChangedListener {
        // 监听zoom is changing.
        fun onZoomValueChanged(index: Float)

        // 监听slider接触刚开始.
        fun onSliderDown()

        //  监听slider接触后release.
        fun onSliderUp()
    }

    companion object {
        private const val TAG: String = "ZoomControlBar"
    }
}
