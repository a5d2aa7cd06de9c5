/*
 * A gallery-entry button that shows a thumbnail bitmap in a rounded image view and reports its
 * size and screen position to a ThumbnailManager. A click logs whether the manager reports a
 * secure state, then asks the manager to open the media.
 */
package com.elletia.camera.widget

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.util.AttributeSet
import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.util.ThumbnailManager
import com.elletia.library.util.Logger
import com.elletia.library.widget.RoundCornerImageView

/**
 * 缩略图按钮
 */
class ThumbnailView(context: Context, attrs: AttributeSet?)
    : RoundCornerImageView(context, attrs), ThumbnailManager.ThumbnailView {

    private var thumbnailManager: ThumbnailManager? = null

    init {
        imageRadius = resources.getDimension(R.dimen.common_preview_thumbnail_radius)
    }

    fun setThumbnailManager(thumbnailManager: ThumbnailManager) {
        this.thumbnailManager = thumbnailManager
        // This registers the view back with the manager as its ThumbnailManager.ThumbnailView, so
        // the manager can reach the getters below.
        thumbnailManager?.setThumbnailView(this)
    }

    fun refreshThumbnail(bitmap: Bitmap?) {
        val padding = paddingLeft + paddingRight
        // The crop size comes from the layout params' declared width and height minus padding, not
        // from the measured size.
        val availableWidth = layoutParams.width - padding
        val availableHeight = layoutParams.height - paddingTop - paddingBottom
        // A null or recycled bitmap falls back to the no-thumbnail drawable instead of being
        // cropped.
        if (bitmap == null || bitmap.isRecycled) {
            this.setImageResource(R.drawable.ic_common_no_thumb)
        } else {
            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, availableWidth, availableHeight)
            this.setImageBitmap(thumbnail)
        }
        Logger.d("ThumbnailView", "Refresh thumbnail.")
    }

    override fun getThumbnailViewWidth() = width

    override fun getThumbnailViewHeight() = height

    override fun getThumbnailViewLocation(): IntArray {
        val location = IntArray(2)
        getLocationOnScreen(location)
        // 根据旋转角度对位置进行补正
        val degree = targetDegree
        if (degree == 90) {
            location[1] = location[1] - getThumbnailViewHeight()
        } else if (degree == 180) {
            location[0] = location[0] - getThumbnailViewWidth()
            location[1] = location[1] - getThumbnailViewHeight()
        } else if (degree == 270) {
            location[0] = location[0] - getThumbnailViewWidth()
        }
        return location
    }

    override fun performClick(): Boolean {
        if (thumbnailManager?.isSecure() == true) {
            // The two labels separate lock-screen entry from normal entry into the gallery.
            Analytics.putString("enter_gallery", "锁屏")
        } else {
            Analytics.putString("enter_gallery", "正常")
        }
        // The manager opens the media before super.performClick runs the click listeners.
        thumbnailManager?.viewUri(context)
        return super.performClick()
    }
}
