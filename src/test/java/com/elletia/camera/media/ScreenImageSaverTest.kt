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
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = CameraApplication::class)
class ScreenImageSaverTest {

    companion object {
        // Robolectric's own media store refuses the file path (_data) that the camera writes with
        // every picture, as the device's camera may; the inserts are then kept by the resolver.
        @BeforeClass
        @JvmStatic
        fun keepInsertsInTheResolver() {
            System.setProperty("robolectric.installFakeMediaProvider", "false")
        }

        @AfterClass
        @JvmStatic
        fun restoreMediaStore() {
            System.clearProperty("robolectric.installFakeMediaProvider")
        }
    }

    @Test
    fun screenPictureLandsInTheMediaStoreWithItsExifThumbnailAndUpdatesTheThumbnail() {
        val app = CameraApplication.application
        val thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val thumbnails = LinkedBlockingDeque(listOf(thumbnail))
        val timeoutFrames = LinkedBlockingDeque(listOf(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        // Wired the way the movie camera joins the saver and the thumbnail.
        val thumbnailManager = MediaThumbnailManager(app).apply { setAutoUpdateThumbnailEnabled(false) }
        val shown = mutableListOf<Bitmap>()
        thumbnailManager.addThumbnailListener(object : ThumbnailManager.ThumbnailListener {
            override fun onThumbnailChanged(bitmap: Bitmap) {
                shown.add(bitmap)
            }
        })
        val saved = CountDownLatch(1)
        val saver = ScreenImageSaver(app, thumbnails, timeoutFrames, object : ScreenImageSaver.OnImageSaveListener {
            override fun convertBitmap(bitmap: Bitmap) = bitmap

            override fun onImageSaved(uri: Uri, thumbnailBitmap: Bitmap) {
                thumbnailManager.updateUri(uri)
                thumbnailManager.updateThumbnail(thumbnailBitmap)
                saved.countDown()
            }
        }, Provider.instanceOf(false), Provider.instanceOf(FlashMode.OFF))

        saver.receive(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        assertTrue(saved.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()

        val row = shadowOf(app.contentResolver).insertStatements.map { it.contentValues }
                .single { it.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE) == "image/jpeg" }
        val path = row.getAsString(MediaStore.Images.ImageColumns.DATA)
        assertTrue(path.startsWith(MediaManager.CAMERA_DIR + "/IMG_"))
        assertEquals(320, row.getAsInteger(MediaStore.Images.ImageColumns.WIDTH))
        assertEquals(240, row.getAsInteger(MediaStore.Images.ImageColumns.HEIGHT))
        val exif = ExifInterface().apply { readExif(path) }
        assertEquals(64, exif.thumbnailBitmap.width)
        // The capture's frames are taken from the shared queues, and its thumbnail is shown.
        assertTrue(thumbnails.isEmpty() && timeoutFrames.isEmpty())
        assertSame(thumbnail, shown.last())
    }
}
