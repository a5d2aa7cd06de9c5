/*
 * Holds a preview bitmap with its content uri, file path, MIME type and pixel dimensions.
 */
package com.elletia.camera.media

import android.graphics.Bitmap
import android.net.Uri

data class ThumbnailWithDetail(val uri:Uri?,
                               val bitmapThumb: Bitmap?,
                               private val path: String,val mimeType:String?,val picWidth:Int,val picHeight:Int)
