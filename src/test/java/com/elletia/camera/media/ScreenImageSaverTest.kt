/*
 * Follows one screen bitmap through ScreenImageSaver into the media store and onto the shown
 * thumbnail. The saver draws its thumbnail and its timeout frame from two shared deques. It passes
 * the bitmap through the listener's convertBitmap and reports the saved uri and thumbnail through
 * onImageSaved, which here feeds a MediaThumbnailManager. The test waits on a latch for that
 * report and idles the main looper. It then checks the JPEG row, the file's EXIF thumbnail, the
 * emptied deques and the bitmap the thumbnail listener last received.
 */
package com.elletia.camera.media

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.elletia.camera.CameraApplication
import com.elletia.camera.util.MediaThumbnailManager
import com.elletia.camera.util.ThumbnailManager
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.flash.FlashMode
import com.elletia.library.mcamera.util.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenImageSaverTest {

    @Test
    fun screenPictureLandsInTheMediaStoreWithItsExifThumbnailAndUpdatesTheThumbnail() {
        val app = CameraApplication.application
        // The 64-pixel width of this bitmap is what the EXIF thumbnail check at the end looks for.
        val thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val thumbnails = LinkedBlockingDeque(listOf(thumbnail))
        // An 8x8 frame that is checked only for having been taken from its deque.
        val timeoutFrames = LinkedBlockingDeque(listOf(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        // Wired the way the movie camera joins the saver and the thumbnail.
        val thumbnailManager = MediaThumbnailManager(app).apply { setAutoUpdateThumbnailEnabled(false) }
        // Collects every bitmap the manager reports, so the last one can be compared by identity
        // with the queued thumbnail.
        val shown = mutableListOf<Bitmap>()
        thumbnailManager.addThumbnailListener(object : ThumbnailManager.ThumbnailListener {
            override fun onThumbnailChanged(bitmap: Bitmap) {
                shown.add(bitmap)
            }
        })
        val saved = CountDownLatch(1)
        val saver = ScreenImageSaver(app, thumbnails, timeoutFrames, object : ScreenImageSaver.OnImageSaveListener {
            // An identity conversion, so the saved picture keeps the 320x240 size that the row
            // checks expect.
            override fun convertBitmap(bitmap: Bitmap) = bitmap

            override fun onImageSaved(uri: Uri, thumbnailBitmap: Bitmap) {
                thumbnailManager.updateUri(uri)
                thumbnailManager.updateThumbnail(thumbnailBitmap)
                saved.countDown()
            }
        }, Provider.instanceOf(false), Provider.instanceOf(FlashMode.OFF))

        // The blue 320x240 bitmap is the picture whose width and height the media store row must
        // show.
        saver.receive(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // Gives the save up to ten seconds, and the assertion fails if the latch is still closed
        // by then.
        assertTrue(saved.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()

        val columns = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.SIZE)
        // Only rows with MIME type image/jpeg are counted, and exactly one is expected.
        val path = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Images.ImageColumns.MIME_TYPE + "=?", arrayOf("image/jpeg"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // The cursor indices follow the columns array: 0 is the file path, 1 the width, 2 the
            // height and 3 the size.
            assertEquals(320, it.getInt(1))
            assertEquals(240, it.getInt(2))
            // The row's size is the saved file's, EXIF thumbnail included.
            assertEquals(File(it.getString(0)).length(), it.getLong(3))
            // The use block returns the file path, so it becomes the value of path once the cursor
            // is closed.
            it.getString(0)
        }
        // The file must lie under MediaManager.CAMERA_DIR and start with IMG_.
        assertTrue(path.startsWith(MediaManager.CAMERA_DIR + "/IMG_"))
        val exif = ExifInterface().apply { readExif(path) }
        assertEquals(64, exif.thumbnailBitmap.width)
        // The capture's frames are taken from the shared queues, and its thumbnail is shown.
        assertTrue(thumbnails.isEmpty() && timeoutFrames.isEmpty())
        // The check is by identity: the thumbnail shown must be the very bitmap taken from the
        // deque.
        assertSame(thumbnail, shown.last())
    }
}
