/*
 * Shows the photo from the previous IntentPhotoMode and lets the user accept or discard it. On
 * done, the bitmap is rotated by the mode's orientation and tagged with EXIF model, make and time.
 * It is then written to the EXTRA_OUTPUT URI if that URI lies outside the app's own data, and the
 * activity finishes with a result. On cancel, the previous mode is restored.
 */
package com.elletia.camera.mode.intent.confirm

import android.app.Activity
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.RelativeLayout

import com.ralvilia.cam.R
import com.elletia.camera.CameraActivity
import com.elletia.camera.mode.BaseMode
import com.elletia.camera.mode.intent.photo.IntentPhotoMode
import com.elletia.camera.preference.intent.PhotoIntentPreferences
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.facing.CameraFacing
import com.elletia.library.widget.RotateImageView
import com.elletia.library.widget.rotatable.RotatableImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.TimeZone

class ConfirmPhotoView(private val view: View, private val mode: ConfirmMediaMode) :
    View.OnClickListener {

    private val activity: CameraActivity = mode.cameraActivity
    private var image: RotateImageView? = view.findViewById(R.id.image)
    private val cancel: RotatableImageView = view.findViewById(R.id.cancel_button)
    private val done: RotatableImageView = view.findViewById(R.id.done_button)
    /**
     * Construction requires activity.lastMode to be an IntentPhotoMode, because the cast throws
     * otherwise; the bitmap is read only here.
     */
    private var bitmap: Bitmap? = (activity.lastMode as IntentPhotoMode).pictureBitmap

    init {

        cancel.setOnClickListener(this)
        done.setOnClickListener(this)
        // For any orientation other than 0 or 180, the image fills the preview area. For 0 or 180
        // it gets a fixed top margin and a 4:3 height from the preview width; for example, width
        // 1080 gives 1080 / 4 * 3 = 810.
        if (mode.orientation != 0 && mode.orientation != 180) {
            val layoutParams = image?.layoutParams
            layoutParams?.width = activity.previewArea.width()
            layoutParams?.height = activity.previewArea.height()
        } else {
            val layoutParams =
                image?.layoutParams as RelativeLayout.LayoutParams
            layoutParams.topMargin = 450
            layoutParams.width = activity.previewArea.width()
            layoutParams.height =
                (activity.previewArea.width().toFloat() / 4 * 3).toInt()
        }
        image?.setImageBitmap(bitmap, mode.orientation)
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cancel_button -> onCancel()
            R.id.done_button -> {
                val jpegByteArrayOutputStream = ByteArrayOutputStream()
                val orientation = mode.orientation


                // The rotated copy replaces the field, because adjustPictureOrientation may
                // recycle the original bitmap.
                bitmap = adjustPictureOrientation(orientation, bitmap!!)

                val exif = ExifInterface()
                exif.setTag(exif.buildTag(ExifInterface.TAG_MODEL, Build.MODEL))
                exif.setTag(exif.buildTag(ExifInterface.TAG_MAKE, Build.BRAND))

                exif.addDateTimeStampTag(
                    ExifInterface.TAG_DATE_TIME,
                    System.currentTimeMillis(),
                    TimeZone.getDefault()
                )
                exif.writeExif(bitmap, jpegByteArrayOutputStream)
                val data = jpegByteArrayOutputStream.toByteArray()
                // The bytes go only to the caller's EXTRA_OUTPUT. The result is OK even when
                // no output location was given, and canceled when writing to it fails.
                try {
                    // setExtraOutput lets an IOException from opening, writing or closing the
                    // stream propagate to the catch below.
                    setExtraOutput(data)
                    activity.setResult(Activity.RESULT_OK)
                } catch (e: IOException) {
                    activity.setResult(Activity.RESULT_CANCELED)
                }
                activity.finish()
            }
        }
    }

    @Throws(IOException::class)
    private fun setExtraOutput(data: ByteArray?) {
        val intent = activity.intent
        val extras = intent.extras
        val output = extras?.getParcelable<Uri>(MediaStore.EXTRA_OUTPUT)
        // A URI inside the app's own data, or a null resolver, means nothing is written and no
        // exception is raised, so onClick still reports RESULT_OK.
        if (output != null && isExternalOutput(output)) {
            val resolver = activity.contentResolver
            var outputStream: OutputStream? = null
            if (resolver != null) {
                outputStream = resolver.openOutputStream(output)
            }
            try {
                outputStream?.write(data)
            } finally {
                outputStream?.close()
            }
        }
    }

    /**
     * A content URI counts as external when its provider cannot be resolved or belongs to another
     * package. A file URI counts when its canonical path is neither a data directory nor inside
     * one. Any other scheme is always external.
     */
    private fun isExternalOutput(uri: Uri): Boolean {
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> {
                val authority = uri.authority ?: return false
                val info = activity.packageManager.resolveContentProvider(authority, 0)
                info == null || info.packageName != activity.packageName
            }
            ContentResolver.SCHEME_FILE -> {
                val path = uri.path ?: return false
                val target = File(path).canonicalPath
                val dirs = mutableListOf(activity.applicationInfo.dataDir)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dirs.add(activity.applicationInfo.deviceProtectedDataDir)
                }
                dirs.filterNotNull().none { dir ->
                    val base = File(dir).canonicalPath
                    // Appending the separator stops prefix matches on sibling directories: base
                    // /data/user/0/app and target /data/user/0/app2/x do not match, so that file
                    // counts as external.
                    target == base || target.startsWith(base + File.separator)
                }
            }
            else -> true
        }
    }

    private fun adjustPictureOrientation(orientation: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        if (orientation != 0) {
            matrix.postRotate(
                orientation.toFloat(),
                bitmap.getWidth() / 2f,
                bitmap.getHeight() / 2f
            )
        }
        // With a rotation the result is a new bitmap, and a 90-degree turn swaps its sides, so
        // 4000x3000 becomes 3000x4000; filter=true smooths the resampling.
        val newBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.getWidth(),
            bitmap.getHeight(),
            matrix,
            true
        )
        // With an identity matrix, createBitmap can return the source itself, so recycling is
        // skipped in that case.
        if (bitmap != newBitmap) {
            bitmap.recycle()
        }
        return newBitmap
    }

    fun onCancel() {
        val retain: BaseMode<*, *>? = activity.lastMode
        // lastMode must be set here; the saved facing is the one read from the mode's arguments.
        activity.setMainMode(retain!!)
        PhotoIntentPreferences.cameraFacing.set(CameraFacing.valueOf(mode.facing))
    }
}
