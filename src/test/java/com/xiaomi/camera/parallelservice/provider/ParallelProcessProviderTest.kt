package com.xiaomi.camera.parallelservice.provider

import android.content.ContentUris
import android.database.Cursor
import com.elletia.database.CameraDBHelper
import com.elletia.database.CameraInfoEntity
import com.elletia.database.Constant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParallelProcessProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun Cursor.paths() = use { generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("media_path")) else null }.toList() }

    /** The helper is one per process; a test's process starts with its own, on its own files. */
    @Before
    fun freshDatabase() = CameraDBHelper.setInstance(null)

    @Test
    fun pendingPicturesAreServedUntilTheirFinalPictureArrives() {
        // As the multi-shot saver records each provisional picture with its MediaStore id.
        resolver.insert(Constant.CONTENT_URI, CameraInfoEntity(startTime = 1, mediaStoreId = 41, mediaPath = "/DCIM/Camera/IMG_1.jpg").convert())
        resolver.insert(Constant.CONTENT_URI, CameraInfoEntity(startTime = 2, mediaStoreId = 42, mediaPath = "/DCIM/Camera/IMG_2.jpg").convert())
        assertEquals(listOf("/DCIM/Camera/IMG_2.jpg", "/DCIM/Camera/IMG_1.jpg"),
            resolver.query(Constant.CONTENT_URI, null, null, null, "start_time DESC")!!.paths())
        assertEquals(listOf("/DCIM/Camera/IMG_1.jpg"),
            resolver.query(ContentUris.withAppendedId(Constant.CONTENT_URI, 41), null, null, null, null)!!.paths())

        // As the observer drops a row, addressed by its MediaStore id, once the final picture is written.
        resolver.delete(ContentUris.withAppendedId(Constant.CONTENT_URI, 41), null, null)
        assertEquals(listOf("/DCIM/Camera/IMG_2.jpg"), resolver.query(Constant.CONTENT_URI, null, null, null, null)!!.paths())
        resolver.delete(ContentUris.withAppendedId(Constant.CONTENT_URI, 42), null, null)
        assertEquals(emptyList<String>(), resolver.query(Constant.CONTENT_URI, null, null, null, null)!!.paths())
    }
}
