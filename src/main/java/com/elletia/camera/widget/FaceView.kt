/*
 * Draws a frame around each detected face over the camera preview and sends
 * masterFaceExistCallback the face count and the largest framed area as a share of the preview.
 * setFaces filters incoming detections into lastFaces and invalidates the view. onDraw then scales
 * each face's bounds into previewArea, enlarges them with correctRect, and draws either the
 * main-face drawable or the ordinary one. The caller must set previewArea before drawing, because
 * every coordinate is scaled from it. Each setFaces call also records the focus mode for
 * analytics.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.feature.util.DebugInfo
import com.elletia.library.mcamera.preview.FaceData
import com.elletia.library.widget.rotatable.Rotatable

class FaceView(context: Context, attrs: AttributeSet?) : View(context, attrs), Rotatable {

    //人脸框面积与预览区域面积之比
    var realFaceRatio: Float = 0f

    var masterFaceExistCallback: MasterFaceExistCallback? = null
    private val faceNormal: Drawable = resources.getDrawable(R.drawable.ic_common_facing, null)//普通人脸识别框
    private val faceOwner: Drawable = resources.getDrawable(R.drawable.ic_photo_beauty_facing_success, null)//主体人脸识别框
    private var lastFaces: List<FaceData>? = null
    /**
     * Flipped on every setFaces call, empty ones included, so a non-empty list is taken only on
     * alternate calls.
     */
    private var update = true //非空人脸数据隔次更新
    private val rect = Rect()
    private var faceArea = 0f

    //屏幕展示区域
    val previewArea = RectF()

    //画笔
    val paint = Paint()
    val rectPaint = Paint()

    //方向信息，角度
    override var currentDeviceOrientation = 0
    //是否允许方向改变
    override var enableOrientation = true

    fun setFaces(detectedFaces: List<FaceData>?) {
        Analytics.putInt("face", detectedFaces?.size ?: 0)
        // A null list or a disabled face view reports zero faces but leaves lastFaces unchanged,
        // so the frames already drawn stay until a list is accepted or clear is called.
        if (!DebugInfo.IS_FACE_VIEW_ENABLED || detectedFaces == null) {
            masterFaceExistCallback?.onFaceAreaChange(0, 0.0f)
            return
        }
        if (detectedFaces.isNotEmpty() && update) {
            lastFaces = detectedFaces
            this.invalidate()
        } else if ((lastFaces == null || lastFaces!!.size != 0) && detectedFaces.isEmpty()) {
            lastFaces = detectedFaces
            this.invalidate()
        }
        update = !update
        setFocusAnalytics(detectedFaces.isNotEmpty())
    }

    fun clear() {
        lastFaces = null
        this.invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        // Reports zero whenever there is nothing to draw, and this is how an accepted empty list
        // reaches the callback.
        if (lastFaces == null || lastFaces!!.isEmpty()) {
            masterFaceExistCallback?.onFaceAreaChange(0, 0f)
            return
        }
        if (canvas == null) return

        testDrawDistortionScope(canvas)

        faceArea = 0f
        lastFaces!!.forEach {
            var left = it.viewBounds.left
            var top = it.viewBounds.top
            var right = it.viewBounds.right
            var bottom = it.viewBounds.bottom
            // viewBounds are fractions of the preview; for example, left 0.25 in a previewArea
            // 1080 wide that starts at 0 gives x 270.
            left = previewArea.left + (left) * previewArea.width()
            right = previewArea.left + right * previewArea.width()
            top = previewArea.top + top * previewArea.height()
            bottom = previewArea.top + bottom * previewArea.height()
            rect.set(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

            testDrawFacePoint(canvas, left, right, top, bottom)

            canvas.save()

            realFaceRatio = (rect.width() * rect.height()).toFloat() / (previewArea.width() * previewArea.height())
            correctRect(rect)

            if (isEnough(rect)) {
                // The main face is the one whose id equals mainFaceid, and it gets the faceOwner
                // drawable.
                val face = if (it.id == it.mainFaceid.toInt()) {
                    faceOwner
                } else {
                    faceNormal
                }
                // 人脸框大于图标尺寸时直接绘制图标，否则绘制位图
                if (rect.width() > face.intrinsicWidth && rect.height() > face.intrinsicHeight) {
                    face.setBounds(rect.left, rect.top, rect.right, rect.bottom)
                    face.draw(canvas)
                } else {
                    canvas.drawBitmap(face.toBitmap(), null, rect, null)
                }
            }
            canvas.restore()

            // The area is measured after correctRect, so the reported ratio uses the enlarged
            // frame, unlike realFaceRatio.
            faceArea = maxOf(faceArea, (rect.width() * rect.height()).toFloat())
        }
        val areaRatio = faceArea / (previewArea.width() * previewArea.height())
        masterFaceExistCallback?.onFaceAreaChange(lastFaces!!.size, areaRatio)
    }

    /**
     * 矫正rect的四条边
     */
    private fun correctRect(rect: Rect) {
        val width = rect.width()
        val height = rect.height()

        // A rect under 300 pixels on either side grows by 35% of that side on each edge, and a
        // larger one by 20%; the top edge moves 1.5 times as far. For example, a 200 by 200 rect
        // moves out 70 on the left, right and bottom and 105 at the top, ending 340 by 375.
        val biggerFace = if (width < 300 || height < 300) {
            false
        } else {
            true
        }

        val scaleWidthRate = if (biggerFace) {
            0.2f
        } else {
            0.35f
        }
        val scaleHeightRate = if (biggerFace) {
            0.2f
        } else {
            0.35f
        }
        // 缩放差值
        val scaledWidth = width * scaleWidthRate
        val scaledHeight = height * scaleHeightRate

        // 矫正四条边
        rect.left = (rect.left - scaledWidth).toInt()
        rect.top = (rect.top - 1.5f * scaledHeight).toInt()
        rect.right = (rect.right + scaledWidth).toInt()
        rect.bottom = (rect.bottom + scaledHeight).toInt()
    }

    private fun isEnough(rect: Rect): Boolean {
        // One side above 60 pixels is enough, so a long, thin rect is still drawn.
        return rect.width() > 60 || rect.height() > 60
    }

    /**
     * @param faceFocus 是否面部对焦
     */
    private fun setFocusAnalytics(faceFocus: Boolean, frOn: Boolean = false) {
        // A non-empty face list records the focus way as FAF and an empty one as CAF; setFaces
        // passes no frOn, so that setting is recorded as off.
        if (faceFocus)
            AnalyticsHelper.setFocusWay("FAF")
        else
            AnalyticsHelper.setFocusWay("CAF")

        if (frOn)
            AnalyticsHelper.setFrOn("开")
        else
            AnalyticsHelper.setFrOn("关")
    }

    interface MasterFaceExistCallback {
        fun onFaceAreaChange(count: Int, ratio: Float)
    }

    override fun onDeviceOrientationChanged(orientation: Int, animation: Boolean) {
        // The angle is stored only while enableOrientation is true; the drawing code here does not
        // read it.
        if (enableOrientation) {
            currentDeviceOrientation = orientation
        }
    }

    // 调试代码，不用关注
    private fun testDrawDistortionScope(canvas: Canvas?) {
        if (!DebugInfo.IS_DISTORTION_SHOW_SCOPE) {
            return
        }

        rectPaint.let {
            it.style = Paint.Style.STROKE
            it.color = Color.RED
        }
        // Debug outlines in the four corners, sized by DISTORTION_SURROUND_RATIO against fixed
        // 1080 by 1440 coordinates rather than previewArea.
        canvas?.drawRect(0f, (450 * DebugInfo.DISTORTION_SURROUND_RATIO), (550 * DebugInfo.DISTORTION_SURROUND_RATIO), 0f, rectPaint)
        canvas?.drawRect(0f, (1440 - 450 * DebugInfo.DISTORTION_SURROUND_RATIO), (550 * DebugInfo.DISTORTION_SURROUND_RATIO), 1440f, rectPaint)

        canvas?.drawRect((1080 - 550 * DebugInfo.DISTORTION_SURROUND_RATIO), 0f, 1080f, (450 * DebugInfo.DISTORTION_SURROUND_RATIO), rectPaint)
        canvas?.drawRect((1080 - 550 * DebugInfo.DISTORTION_SURROUND_RATIO), (1440 - 450 * DebugInfo.DISTORTION_SURROUND_RATIO), 1080f, 1440f, rectPaint)
    }

    private fun testDrawFacePoint(canvas: Canvas?, left: Float, right: Float, top: Float, bottom: Float) {
        if (!DebugInfo.IS_DISTORTION_SHOW_SCOPE) {
            return
        }

        paint.color = Color.RED
        canvas?.drawCircle(left, top, 5f, paint)
        canvas?.drawCircle(left, bottom, 5f, paint)
        canvas?.drawCircle(right, top, 5f, paint)
        canvas?.drawCircle(right, bottom, 5f, paint)
    }
}
