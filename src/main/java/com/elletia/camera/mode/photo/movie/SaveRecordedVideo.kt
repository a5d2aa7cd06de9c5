/*
 * Registers a finished recording in the media store and refreshes the mode's thumbnail, but only
 * when the recorded file still exists; otherwise it only logs.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.CameraApplication
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.createThumbnailFromVideo
import com.elletia.feature.media.VideoRecorder
import com.elletia.library.util.Logger
import java.io.File

internal class SaveRecordedVideo(private val listener: MovieMode.OnRecordListener, private val videoInfo: VideoRecorder.VideoInfo, private val autoStopType: Int) : () -> Unit {
    override fun invoke() {
        // autoStopType is only logged and does not change how the file is saved.
        Logger.d("MovieMode", "onRecordFinish = " + videoInfo + ", autoStopType = " + autoStopType)
        // A null data path throws here rather than being treated as a missing file.
        if (File(videoInfo.data ?: throw kotlin.NullPointerException()).exists()) {
            //插入数据库
            val videoUri = MediaManager.insertVideo(CameraApplication.context,
                    videoInfo.title ?: throw kotlin.NullPointerException(), videoInfo.dateTaken, videoInfo.size, videoInfo.data ?: throw kotlin.NullPointerException(), videoInfo.width, videoInfo.height, videoInfo.duration, videoInfo.location, 0)
            //创建缩略图
            if (videoUri != null) {
                // The URI and bitmap are applied only when the insert returned a URI; a null
                // bitmap skips the image update.
                val thumbnail = createThumbnailFromVideo(videoInfo.data
                        ?: throw kotlin.NullPointerException(), 200, videoUri)
                listener.movieMode.thumbnailManager.updateUri(videoUri)
                thumbnail?.bitmapThumb?.let {
                    listener.movieMode.thumbnailManager.updateThumbnail(it)
                }
            }

            // The analytics event fires whenever the file exists, even if the insert returned
            // null.
            AnalyticsHelper.onEventMovieVideo(AnalyticsUtils.getDecimalSecondTime(videoInfo.duration))
        } else {
            Logger.d("MovieMode", "file not exists")
        }
        return
    }

}
