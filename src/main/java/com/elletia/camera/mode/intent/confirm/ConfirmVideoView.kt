/*
 * Shows the confirmation screen after a video is recorded for another app's capture request: a
 * thumbnail scaled to the preview width, a play button, and cancel and done buttons. The
 * constructor routes all three buttons to onClick, which picks an action by view id. Play passes
 * the recording at mode.path to an external viewer. Done copies it to the caller's EXTRA_OUTPUT
 * Uri when one is given and returns RESULT_OK. Cancel deletes the recording and goes back to the
 * previous mode. The thumbnail is read from activity.lastMode, so that mode must be an
 * IntentVideoMode holding a bitmap when this view is built.
 */
package com.elletia.camera.mode.intent.confirm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.ralvilia.cam.R
import com.elletia.camera.media.MediaManager
import com.elletia.camera.mode.intent.video.IntentVideoMode
import com.elletia.camera.preference.intent.VideoIntentPreferences
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.widget.RotateImageView
import com.elletia.library.widget.rotatable.RotatableImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ConfirmVideoView(private val view: View, private val mode: ConfirmMediaMode) :
    View.OnClickListener {
    private val activity = mode.cameraActivity
    private var image: RotateImageView? = view.findViewById(R.id.image)
    private var cancel: RotatableImageView? = view.findViewById(R.id.cancel_button)
    private var done: RotatableImageView? = view.findViewById(R.id.done_button)
    private var videoPlay: ImageView? = view.findViewById(R.id.video_player)
    private var bitmap: Bitmap? = null


    init {
        cancel!!.setOnClickListener(this)
        done!!.setOnClickListener(this)
        videoPlay!!.setOnClickListener(this)
        videoPlay!!.visibility = View.VISIBLE;
        // The cast throws unless lastMode is an IntentVideoMode, and the !! uses below throw if
        // its pictureBitmap is null.
        bitmap = (activity.lastMode as IntentVideoMode).pictureBitmap
        image?.layoutParams?.width = activity.previewArea.width()
        // Keeps the bitmap's aspect ratio at the preview width: with width 1080 and a 1920x1080
        // bitmap, 1080 * (1080 / 1920) = 607.5, truncated to 607.
        image?.layoutParams?.height =
            (activity.previewArea.width() * (bitmap!!.height.toFloat() / bitmap!!.width)).toInt()
        image?.setImageBitmap(bitmap, 0)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cancel_button -> {
                onCancel()
            }
            R.id.video_player -> {
                val intent = Intent(Intent.ACTION_VIEW)
                val apkFile = File(mode.path)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val contentUri = FileProvider.getUriForFile(
                        activity,
                        "com.elletia.camera.fileprovider",
                        apkFile
                    )
                    intent.setDataAndType(contentUri, "video/*")
                } else {
                    val contentUri = Uri.fromFile(apkFile)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setDataAndType(contentUri, "video/*")
                }
                activity.startActivity(intent)
            }
            R.id.done_button -> {
                val arg = activity.intent.extras
                // When the caller gives no EXTRA_OUTPUT, the recording is kept and mode.uri is
                // returned instead.
                var outUri: Uri? = arg?.getParcelable(MediaStore.EXTRA_OUTPUT)
                outUri?.let {
                    val descriptor = activity.contentResolver.openFileDescriptor(it, "rw")
                    // The temporary recording is deleted only after the copy finishes and the
                    // stream and descriptor are closed.
                    FileOutputStream(descriptor!!.fileDescriptor).use {
                        FileInputStream(File(mode.path)).use { videoStream ->
                            videoStream.copyTo(it)
                        }
                    }
                    descriptor.close()
                    val file = File(mode.path)
                    if (file.exists()) {
                        file.delete()
                    }
                }

                val resultIntent = Intent()
                resultIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                resultIntent.data = outUri ?: mode.uri
                activity.setResult(Activity.RESULT_OK, resultIntent)
                activity.finish()
            }
        }
    }

    fun onCancel() {
        val file = File(mode.path)
        // The media entry is removed only if the file still exists, and both mode.path and
        // mode.uri must be non-null here.
        if (file.exists()) {
            file.delete()
            MediaManager.deleteUri(activity, mode.path!!, mode.uri!!)
        }
        activity.setMainMode(activity.lastMode!!) // 返回进入模块
        // valueOf throws IllegalArgumentException unless mode.facing exactly names a CameraFacing
        // constant.
        VideoIntentPreferences.cameraFacing.set(CameraFacing.valueOf(mode.facing))
    }
}
