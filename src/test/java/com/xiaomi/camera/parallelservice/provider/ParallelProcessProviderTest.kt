package com.xiaomi.camera.parallelservice.provider

import android.content.ContentValues
import android.graphics.Bitmap
import android.hardware.camera2.CaptureResult
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.elletia.camera.media.MediaManager
import com.elletia.camera.media.MultiShotImageSaver
import com.elletia.camera.util.MultiShotHidlObserver
import com.elletia.camera.util.ThreadManager
import com.elletia.client.CameraRemoteManager
import com.elletia.client.IMultiRemoteInterface
import com.elletia.database.CameraDBHelper
import com.elletia.database.Constant
import com.elletia.hidl.HidlClientCallback
import com.elletia.lib.exif.ExifInterface
import com.elletia.library.mcamera.MCaptureRequest
import com.elletia.library.mcamera.MCaptureResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ParallelProcessProviderTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A multi-shot capture's result as the camera reports it: the picture's name and date. */
    private class MultiShotResult(private val name: String, private val date: Long) : MCaptureResult {
        override val request: MCaptureRequest get() = throw UnsupportedOperationException()
        override val frameNumber = 1L
        @Suppress("UNCHECKED_CAST")
        override fun <T> get(key: CaptureResult.Key<T>): T? = when (key) {
            MCaptureResult.MEITU_MULTI_SHOT_JPEG_NAME -> name as T
            MCaptureResult.MEITU_MULTI_SHOT_JPEG_DATE -> date as T
            else -> null
        }
        override fun setMultiShotJpegName(multiShotJpegName: String?) {}
        override fun setMultiShotJpegDate(multiShotJpegDate: Long?) {}
    }

    private fun servedRows() = app.contentResolver.query(Constant.CONTENT_URI, null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("media_path")) to it.getLong(it.getColumnIndexOrThrow("media_store_id")) else null }.toList()
    }

    /** The HAL's final JPEG: the camera's picture with the date the HAL writes. */
    private fun finalJpeg() = ByteArrayOutputStream().also {
        ExifInterface().apply { addDateTime(1_704_110_400_000, TimeZone.getDefault()) }
            .writeExif(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), it)
    }.toByteArray()

    /** The helper is one per process; a test's process starts with its own, on its own files. */
    @Before
    fun freshDatabase() = CameraDBHelper.setInstance(null)

    @Test
    fun pendingPicturesAreServedUntilTheirFinalPictureArrives() {
        // The phone already holds a picture, so the media store's ids are not the rows' own.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        val saved = LinkedBlockingQueue<Uri>()
        val saver = MultiShotImageSaver(app, emptyList(),
            LinkedBlockingQueue(listOf(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))),
            LinkedBlockingQueue(listOf(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))),
            object : MultiShotImageSaver.OnImageSaveListener {
                override fun onSaveImageSuccess(uri: Uri, isMature: Boolean, thumbnail: Bitmap) = saved.put(uri)
            },
            // As the classic camera marks a picture taken with AI beauty.
            exifEditor = object : MultiShotImageSaver.ExifEditor {
                override fun onEditExif(exif: ExifInterface) { exif.setTag(exif.buildTag(ExifInterface.TAG_MT_TYPE, 9.toShort())) }
            })
        saver.receive(MultiShotResult("IMG_20240101_120000_000.jpg", 1_704_110_400_000))
        val provisional = saved.poll(10, TimeUnit.SECONDS)!!
        val path = MediaManager.generateImagePath("IMG_20240101_120000_000")
        assertEquals(listOf(path to provisional.lastPathSegment!!.toLong()), servedRows())

        // The camera listens for final pictures while it shows; the vendor service hands the HAL's final JPEG
        // to the callback the observer registered with it (no camera took this one, so the test hands it over).
        val heard = LinkedBlockingQueue<Pair<Uri?, String?>>()
        CameraRemoteManager.setOnMultiShotSaveListener(object : IMultiRemoteInterface.OnMultiShotImageSaveListener {
            override fun onMultiShotImageSaved(uri: Uri?, mediaDisplayPath: String?) = heard.put(uri to mediaDisplayPath)
        })
        shadowOf(Looper.getMainLooper()).idle()
        val vendorCallback = MultiShotHidlObserver::class.java.getDeclaredField("hidlCallback")
            .apply { isAccessible = true }.get(MultiShotHidlObserver) as HidlClientCallback
        val final = finalJpeg()
        vendorCallback.onDataCallback(1, "IMG_20240101_120000_000.jpg", final)
        CountDownLatch(1).also { saving -> ThreadManager.runOnSaveImageThread { saving.countDown() } }.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()

        // The final picture replaces the provisional one, under the same gallery item, and its row goes.
        assertEquals(final.toList(), File(path).readBytes().toList())
        assertEquals(provisional to path, heard.poll())
        assertEquals(1, app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", arrayOf(path), null)!!.use { it.count })
        assertEquals(emptyList<Pair<String, Long>>(), servedRows())
        CameraRemoteManager.setOnMultiShotSaveListener(null)
    }
}
