/*
 * Inserts a pending-picture row through the CameraDBHelper singleton and reads it back by media
 * store id. It then checks that a row without a path is refused and deletes the first row.
 */
package com.elletia.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraDBHelperTest {

    @Test
    fun pendingPictureRowIsKeptUntilDeleted() {
        val helper = CameraDBHelper.getInstance(RuntimeEnvironment.getApplication())
        val rowId = helper.insert(CameraInfoEntity(id = 99, mediaStoreId = 42, mediaPath = "/DCIM/a.jpg", jpegRotation = 90).convert())
        assertTrue(rowId > 0)

        helper.query("media_store_id", "42", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("/DCIM/a.jpg", it.getString(it.getColumnIndexOrThrow("media_path")))
            assertEquals(90, it.getInt(it.getColumnIndexOrThrow("jpeg_rotation")))
            // The id column holds the row id that insert returned.
            assertEquals(rowId, it.getLong(it.getColumnIndexOrThrow("id")))
        }
        // A row without a path breaks the NOT NULL rule and is refused.
        assertEquals(-1L, helper.insert(CameraInfoEntity(mediaStoreId = 43).convert()))

        helper.delete("media_store_id", "42")
        // Querying with no column or value returns every row, and none are left.
        helper.query(null, null, null).use { assertEquals(0, it.count) }
    }
}
