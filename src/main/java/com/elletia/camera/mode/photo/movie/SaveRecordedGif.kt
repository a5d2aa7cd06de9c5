/*
 * Turns a finished recording into a GIF. Recordings shorter than 900 are discarded. Longer ones
 * are converted to a 400×400 GIF, inserted into the media store and shown as the latest thumbnail.
 * The intermediate video is deleted on each path that completes, and the GIF recording state is
 * stopped through a post to the main thread.
 */
package com.elletia.camera.mode.photo.movie

import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.analytics.AnalyticsUtils
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.createThumbnailFromVideo
import com.elletia.camera.util.ThreadManager
import com.elletia.feature.media.VideoRecorder
import com.elletia.library.util.Logger
import com.renvozo.core.mtgif.MTGif
import java.io.File

internal class SaveRecordedGif(private val listener: MovieMode.OnRecordListener, private val videoInfo: VideoRecorder.VideoInfo) : () -> Unit {
    override fun invoke() {
        Logger.d("MovieMode", "record finish duration:" + videoInfo.duration)
        // Duration gate: a recording of 850 is deleted and the view leaves GIF recording; a
        // recording of 900 or more goes on to conversion.
        if (videoInfo.duration < 900) {
            File(videoInfo.data).delete()
            ThreadManager.runOnMainThread {
                listener.movieMode.view.stopRecordGif()
            }
        } else {

            listener.movieMode.onShowHint(7)
            Logger.d("MovieMode", "record video path:" + videoInfo.data + " size:" + File(videoInfo.data).length())

            // The thumbnail is taken from the video before conversion because the video file is
            // deleted below, before the bitmap is applied on the main thread; a null data path
            // throws here.
            val thumbnail = createThumbnailFromVideo(videoInfo.data
                    ?: throw kotlin.NullPointerException(), 200, null)

            val gifName = MediaManager.generateGifPath(MediaManager.generateGifName(videoInfo.dateTaken))

            val startMillis = System.currentTimeMillis()
            val converted: Boolean
            converted = MTGif.convertVideo2Gif(videoInfo.data ?: throw kotlin.NullPointerException(), gifName, 400, 400, MTGif.GIFSpeed.Speed_Normal, 0.5f)
            // The elapsed time is used only in the log line below.
            val elapsedMillis = System.currentTimeMillis() - startMillis
            if (converted) {
                Logger.d("MovieMode", "covert video to gif is success.")
                Logger.d("MovieMode", "record gif path:" + gifName + " size:" + File(gifName).length() + " time:" + elapsedMillis)
                val gifUri = MediaManager.insertGif(listener.movieMode.context, videoInfo.title, videoInfo.dateTaken, File(gifName).length(), gifName, 400, 400, videoInfo.location)

                // A null URI leaves the thumbnail manager's URI unchanged, but the bitmap is still
                // applied below.
                if (gifUri != null) {
                    listener.movieMode.cameraActivity.thumbnailManager.updateUri(gifUri, true, 400, 400)
                }
                //删除中间文件
                File(videoInfo.data).delete()
                // gif动画更新缩略图
                ThreadManager.runOnMainThread {
                    // The thumbnail is updated only when a thumbnail bitmap was produced.
                    thumbnail?.bitmapThumb?.let {
                        listener.movieMode.cameraActivity.thumbnailManager.updateThumbnail(it)
                    }
                    listener.movieMode.view.stopRecordGif()
                }

            } else {
                // On failure the video file is deleted and no GIF entry is inserted.
                Logger.e("MovieMode", "covert video to gif is failed.")
                File(videoInfo.data).delete()
                ThreadManager.runOnMainThread {
                    listener.movieMode.view.stopRecordGif()
                }
            }

            // Runs on the calling thread for both converted and failed GIFs, after the main-thread
            // posts are queued.
            listener.movieMode.view.hideHint()

            //统计gif时长
            AnalyticsHelper.onEventMovieGif(AnalyticsUtils.getDecimalSecondTime(videoInfo.duration))
        }
        return
    }

}
