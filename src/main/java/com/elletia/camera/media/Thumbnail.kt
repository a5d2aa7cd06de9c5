/*
 * Builds small preview bitmaps for photos and videos and finds the newest captured item in
 * MediaStore. Photos use the EXIF embedded thumbnail when it exists and otherwise a subsampled
 * decode of the file. Either way the result is rotated by the EXIF orientation. Videos use their
 * first frame, scaled to the target width. getLastThumbnailFromMediaStore walks the volume buckets
 * from newest to oldest, and getThumbnailFromMediaStore resolves one content uri through
 * getThumbnail. Both return a ThumbnailWithDetail that also carries the path, MIME type and
 * dimensions.
 */
package com.elletia.camera.media

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore

import com.elletia.lib.exif.ExifInterface
import com.elletia.library.util.Logger

import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Result of the create* functions; only bitmapThumb is readable from outside, and it is null
 * whenever decoding failed.
 */
data class Thumbnail(
    private val uri: Uri?,
    val bitmapThumb: Bitmap?,
    private val videoThumb: Boolean
) {
    override fun toString(): String =
        "Thumbnail(uri = $uri, bitmapThumb = $bitmapThumb, videoThumb = $videoThumb)"
}

/**
 * Rotates about the bitmap centre; a zero angle or a null bitmap is returned unchanged, and
 * otherwise the input is recycled, so callers must use only the returned bitmap.
 */
private fun rotateImage(bitmap: Bitmap?, angle: Int): Bitmap? {
    if (angle != 0 && bitmap != null) {
        val m = Matrix()
        m.setRotate(
            angle.toFloat(), bitmap.width * 0.5f,
            bitmap.height * 0.5f
        )

        val rotatedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap
                .height, m, true
        )

        // createBitmap may hand back the source itself, and recycling it then would invalidate the
        // result.
        if (rotatedBitmap != bitmap) {
            bitmap.recycle()
        }
        return rotatedBitmap

    }
    return bitmap
}

/**
 * A readExif IOException is only printed, which leaves no embedded thumbnail and so falls through
 * to the pixel decode. targetSize must be nonzero because the sample size divides by it.
 */
fun createThumbnailFromPath(`path`: String, targetSize: Int, uri: Uri?, onlyDecodePixel: Boolean = false): Thumbnail {
    val exif = ExifInterface()
    Logger.d("Thumbnail","createThumbnailFromPath:$path")
    var thumbData: ByteArray? = null
    try {
        exif.readExif(path)
        thumbData = exif.thumbnail
    } catch (e: IOException) {
        e.printStackTrace()
    }
    Logger.d("Thumbnail","createThumbnailFromPath() called with: thumbnailData = ${thumbData?.size}")
    if (thumbData == null || thumbData.isEmpty() || onlyDecodePixel == true) {  //读取不到缩略图，从源文件decode
        // First, query the dimensions.
        val options = BitmapFactory.Options()
        // Bounds-only pass that fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(`path`, options)

        // The shorter side sets the sample size. For example, 4000x3000 with targetSize 200 gives
        // 3000/200 = 15, doubled to 30, highestOneBit 16, so the decode is about 250x187. A
        // shorter side below targetSize gives 0, which the decoder treats as 1, a full-size
        // decode.
        var minimumSide: Int = options.outWidth

        if (options.outHeight < options.outWidth) {
            minimumSide = options.outHeight
        }

        // Power-of-two sample size based on how often targetSize fits into the shorter side
        options.inSampleSize = Integer.highestOneBit(Math.ceil((minimumSide / targetSize).toDouble()).toInt() * 2)
        // Without this reset the next decodeFile would again return only bounds and a null bitmap.
        options.inJustDecodeBounds = false


        // May be null for an unreadable file; rotateImage passes null through and the Thumbnail
        // then holds no bitmap.
        val bitmap = BitmapFactory.decodeFile(`path`, options)
        val orientation = exif.orientation()
        val rotatedBitmap=rotateImage(bitmap,orientation)
        return Thumbnail(uri,rotatedBitmap,false)

    } else {

        // Decodes the embedded EXIF thumbnail bytes, then applies the same orientation as the full
        // decode.
        val bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.size)
        val orientation = exif.orientation()
        val rotatedBitmap = rotateImage(bitmap,orientation)
        return Thumbnail(uri,rotatedBitmap,false)
    }

}

@Throws(IOException::class)
fun createThumbnailFromBytes(data: ByteArray?,inSampleSize:Int, uri: Uri?): Thumbnail {
    val exif = ExifInterface()
    exif.readExif(data)
    val orientation = exif.orientation()
    var bmp=exif.thumbnailBitmap
    if(bmp == null){
        val options= BitmapFactory.Options()
        options.inSampleSize=inSampleSize
        bmp= BitmapFactory.decodeByteArray(data,0,data?.size?:0,options)
    }
    bmp= rotateImage(bmp,orientation)
    return Thumbnail(uri,bmp,false)

}

fun createThumbnailFromVideo(videoPath: String, targetSize: Int, uri: Uri?): Thumbnail {
    var bitmap: Bitmap ?= null
    val retriever = MediaMetadataRetriever()
    try {
        // A failure here is only printed, and execution still goes on to fetch a frame.
        retriever.setDataSource(videoPath)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    // Frame at or near time 0 µs; the retriever is released right after, and the bitmap is used on
    // its own.
    bitmap = retriever.getFrameAtTime(0L)
    retriever.release()
    if (bitmap != null) {
        val w = bitmap.width
        val h = bitmap.height
        // Only frames wider than targetSize are shrunk, keeping the aspect ratio; for example,
        // 1000x750 with target 200 gives scale 0.2 and 200x150.
        if (w > targetSize) {
            val scale = targetSize.toFloat() / w
            val w2 = Math.round(scale * w).toFloat()
            val h2 = Math.round(scale * h).toFloat()
            bitmap = Bitmap.createScaledBitmap(bitmap, w2.toInt(), h2.toInt(), true)
        }
    }

    return Thumbnail(uri,bitmap,true)
}


/**
 * Returns the first row whose file exists and whose thumbnail decodes, in datetaken then _id
 * descending order, or null if none qualifies. The cursor is closed in finally even if a decode
 * throws.
 */
fun getLastThumbnailFromMediaStore(resolver: ContentResolver):ThumbnailWithDetail?{
    var cursor: Cursor? = null
    var result:ThumbnailWithDetail? = null
    val uri:Uri = MediaStore.Files.getContentUri("external").buildUpon().build()
    val projection:Array<String> = arrayOf("_id", "_data", "datetaken","media_type","orientation",MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT)
    // Bucket ids are spliced into the SQL text, while the two media types go in as bound
    // arguments.
    val selection ="bucket_id IN (" + getBucketIdSelectionArgs() + ") and (media_type =? or media_type =?)"

    val selectionArg =
        arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
    val orderBy = "datetaken DESC,_id DESC"
    try {
        cursor = resolver.query(
            uri,
            projection,
            selection,
            selectionArg, orderBy
        )

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 _id, 1 _data, 2 datetaken, 3
                // media_type, 4 orientation, 5 MIME type, 6 width, 7 height.
                val id = cursor.getLong(0)
                val isImage = cursor.getInt(3) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                val mimeType=cursor.getString(5)
                val picWidth=cursor.getInt(6)
                val picHeight=cursor.getInt(7)
                // Builds the item's uri on the image or video collection according to its media
                // type.
                val contentUri=ContentUris.withAppendedId(
                    if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id)
                val path = cursor.getString(1)
                // Rows whose file is gone from disk are skipped, and the loop moves to the next
                // older row.
                if(File(path).exists()){
                    val media= Media(id,cursor.getInt(4),cursor.getLong(2),isImage,contentUri,path)
                    val thumbnail =
                        if (media.image) createThumbnailFromPath(
                            media.path,
                            200,
                            contentUri
                        )
                        else createThumbnailFromVideo(
                            media.path,
                            200,
                            contentUri
                        )

                    if(thumbnail.bitmapThumb != null){
                        result= ThumbnailWithDetail(contentUri,thumbnail.bitmapThumb,path,mimeType,picWidth,picHeight)
                        Logger.d("Thumbnail","getLastThumbnailFormMediaStore $path success")
                        break//we use first file that even if it is first in db ,sometimes it is a dump file dont exit
                    }else{
                        Logger.d("Thumbnail","getLastThumbnailFormMediaStore decode path failed")
                    }

                }else{
                    Logger.d("Thumbnail","getLastThumbnailFormMediaStore $path don't exit")
                }

            }
        }
    } finally {
        cursor?.close()
    }
    return result
}

/**
 * The id comes from the uri's last path segment. A missing segment becomes -1, and a non-numeric
 * one makes toInt throw. Unlike the newest-item search, a failed decode still returns a detail
 * with a null bitmap.
 */
fun getThumbnailFromMediaStore(resolver: ContentResolver,uri: Uri?):ThumbnailWithDetail?{
    if (uri == null)
        return null
    val id = (uri.lastPathSegment ?: "-1").toInt().toLong()
    val media=getThumbnail(resolver,id)
    if(media != null){
        if(!File(media.path).exists())
            return null
        var bitmap : Bitmap ?=null
        if(media.image)
            // The thumbnail uri is left null because the returned detail takes media.uri instead.
            bitmap= createThumbnailFromPath(media.path, 200,null).bitmapThumb
        else
            bitmap= createThumbnailFromVideo(media.path, 200,null).bitmapThumb
        return ThumbnailWithDetail(media.uri,bitmap,media.path,media.mimeType,media.width,media.height)
    }else{
        return null
    }
}


/**
 * Reads the path column of the first row, sorted by datetaken descending, and reports whether that
 * file exists. It returns false when there is no cursor, no row or no such column.
 */
fun checkFileExit(resolver: ContentResolver, uri: Uri): Boolean {
    val projection = arrayOf<String>(MediaStore.Files.FileColumns.DATA, "datetaken")
    val orderBy = "datetaken DESC"
    var cursor: Cursor? = null
    try {
        cursor = resolver.query(uri, projection, null, null, orderBy)
        if (cursor != null && cursor.moveToFirst()) {
            // Despite its name, this index points at projection[0], the file path column.
            val dateTakenIndex =
                cursor.getColumnIndex(projection[0])
            if (dateTakenIndex > -1) {
                val path: String = cursor.getString(dateTakenIndex)
                return File(path).exists();
            }

        }
    } finally {
        cursor?.close()
    }
    return false
}
/**
 * Looks up one row by _id in the external Files collection. Indexes follow the projection: 0 path,
 * 1 datetaken, 2 media type, 3 orientation, 4 MIME type, 5 width, 6 height. Returns null when
 * there is no cursor or no matching row.
 */
private fun getThumbnail(resolver: ContentResolver, idOrCursorId: Long): Media? {
    var media: Media? = null


    val projection = arrayOf<String>(MediaStore.Files.FileColumns.DATA, "datetaken", MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.ORIENTATION, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT)
    val selection = "_id =?"
    val selectionArgs = arrayOf(idOrCursorId.toString())
    val sortOrder: String? = null
    val uri: Uri = MediaStore.Files.getContentUri("external")
    val cursor: Cursor? = resolver.query(uri, projection, selection, selectionArgs, sortOrder)

    if (cursor != null) {
        if (cursor.moveToFirst()) {
            val isImage = cursor.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            val contentUri = ContentUris.withAppendedId(
                if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                idOrCursorId)

            media = Media(idOrCursorId,cursor.getInt(3),cursor.getLong(1),isImage,contentUri,cursor.getString(0))
            media.mimeType=cursor.getString(4)
            media.width=cursor.getInt(5)
            media.height=cursor.getInt(6)

        }
    }
    cursor?.close()
    return media
}

/**
 * Joins the hashCode of each volume's lowercased fullPath as quoted, comma-separated values for
 * the bucket_id IN list. An empty volume list yields an empty string.
 */
private fun getBucketIdSelectionArgs():String{
    var result=""
    val iterator=MediaManager.volumeList.iterator()
    val folderSelectArgs=StringBuilder()
    while (iterator.hasNext()){
        folderSelectArgs.append("'").append(iterator.next().fullPath.lowercase(Locale.getDefault()).hashCode().toString()).append("'")
        if(iterator.hasNext()) {
            folderSelectArgs.append(",")
        }
    }
    result=folderSelectArgs.toString()
    return result
}
