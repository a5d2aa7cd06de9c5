package com.elletia.lib.exif

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.elletia.camera.media.createThumbnailFromBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone

/**
 * EXIF as the savers call it: the panorama and multi-shot savers' calls, made here in their order.
 */
@RunWith(RobolectricTestRunner::class)
class ExifInterfaceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun bitmap(width: Int, height: Int) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun jpeg(): ByteArray =
        ByteArrayOutputStream().also { bitmap(64, 48).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    private fun String.clean() = trim('\u0000').trim()

    @Test
    fun savedPictureReadsBackItsTags() {
        val path = File(folder.root, "PANO.jpg").path
        // PanoramaMode: read the stitched JPEG, add date, orientation, make, type and GPS, save.
        val exif = ExifInterface()
        val stitched = jpeg()
        exif.readExif(stitched)
        exif.addGpsDateTimeStampTag(1_700_000_000_000L)
        exif.addDateTime(1_700_000_000_000L, TimeZone.getTimeZone("UTC"))
        exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION, ExifInterface.getOrientationValueForRotation(90)))
        exif.setTag(exif.buildTag(ExifInterface.TAG_MAKE, "Brand"))
        exif.setTag(exif.buildTag(ExifInterface.TAG_MT_TYPE, 3.toShort()))
        exif.addGpsTags(48.5, -2.25)
        exif.setTag(exif.buildTag(ExifInterface.TAG_GPS_PROCESSING_METHOD, "gps"))
        exif.writeExif(stitched, path)

        // MultiShotImageSaver: read the saved picture, add a thumbnail, let the mode change the
        // type, save again; Thumbnail and the analytics read it back.
        val bytes = File(path).readBytes()
        val again = ExifInterface()
        again.readExif(bytes)
        again.setCompressedThumbnail(bitmap(16, 12))
        again.setTag(again.buildTag(ExifInterface.TAG_MT_TYPE, 9.toShort()))
        again.setTag(again.buildTag(ExifInterface.TAG_MT_GENDER, "0,1,0"))
        again.writeExif(bytes, path)

        val read = ExifInterface()
        read.readExif(path)
        assertEquals(9, read.getTagIntValue(ExifInterface.TAG_MT_TYPE))
        assertEquals("0,1,0", read.getTagStringValue(ExifInterface.TAG_MT_GENDER).clean())
        assertEquals("Brand", read.getTagStringValue(ExifInterface.TAG_MAKE).clean())
        assertEquals("2023:11:14 22:13:20", read.getTagStringValue(ExifInterface.TAG_DATE_TIME).clean())
        assertEquals("2023:11:14 22:13:20", read.getTagStringValue(ExifInterface.TAG_DATE_TIME_ORIGINAL).clean())
        assertEquals(90, ExifInterface.getRotationForOrientationValue(read.getTagIntValue(ExifInterface.TAG_ORIENTATION)!!.toShort()))
        assertEquals(48.5, read.latLongAsDoubles[0], 1e-4)
        assertEquals(-2.25, read.latLongAsDoubles[1], 1e-4)
        assertEquals(16, read.thumbnailBitmap.width)
        assertEquals(64, BitmapFactory.decodeFile(path).width)
    }

    @Test
    fun pictureWithAThumbnailAloneIsWritten() {
        // MultiShotImageSaver with no EXIF editor (movie mode): an untagged JPEG gets its thumbnail.
        val path = File(folder.root, "IMG.jpg").path
        val exif = ExifInterface()
        val premature = jpeg()
        exif.readExif(premature)
        exif.setCompressedThumbnail(bitmap(16, 12))
        exif.writeExif(premature, path)

        val read = ExifInterface()
        read.readExif(path)
        assertEquals(16, read.thumbnailBitmap.width)
        assertEquals(64, BitmapFactory.decodeFile(path).width)
    }

    @Test
    fun embeddedThumbnailIsTurnedAsThePicture() {
        // Thumbnail of a stitched panorama: a picture turned a quarter, with a 16x12 thumbnail.
        val path = File(folder.root, "PANO.jpg").path
        ExifInterface().apply {
            setTag(buildTag(ExifInterface.TAG_ORIENTATION, ExifInterface.getOrientationValueForRotation(90)))
            setCompressedThumbnail(bitmap(16, 12))
        }.writeExif(jpeg(), path)

        val thumbnail = createThumbnailFromBytes(File(path).readBytes(), 10, null).bitmapThumb!!
        assertEquals(12, thumbnail.width)
        assertEquals(16, thumbnail.height)
    }

    @Test
    fun pictureWithoutVendorTagsReadsThemAsAbsent() {
        // What the analytics thread reads from a picture that no vendor HAL tagged.
        val exif = ExifInterface()
        exif.readExif(jpeg())
        assertNull(exif.getTagIntValue(ExifInterface.TAG_MT_CAMERA_ID))
        assertNull(exif.getTagStringValue(ExifInterface.TAG_MT_HDR_STATUS))
        assertNull(exif.getTagRationalValue(ExifInterface.TAG_MT_AWB__COLOR_TEMP_VALUE))
    }

    @Test
    fun confirmedPhotoIsEncodedWithItsTags() {
        // ConfirmPhotoView hands the captured bitmap back to the calling app as a tagged JPEG.
        val exif = ExifInterface()
        exif.setTag(exif.buildTag(ExifInterface.TAG_MODEL, "Model"))
        exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME, 1_700_000_000_000L, TimeZone.getTimeZone("UTC"))
        val out = ByteArrayOutputStream()
        exif.writeExif(bitmap(32, 24), out)

        val read = ExifInterface()
        read.readExif(out.toByteArray())
        assertEquals("Model", read.getTagStringValue(ExifInterface.TAG_MODEL).clean())
        assertEquals("2023:11:14 22:13:20", read.getTagStringValue(ExifInterface.TAG_DATE_TIME).clean())
        assertNotNull(BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()))
    }
}
