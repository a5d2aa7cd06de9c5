/*
 * Holds one task row's values and turns them into ContentValues keyed by the tasks table's column
 * names, ready for CameraDBHelper.insert.
 */
package com.elletia.database

import android.content.ContentValues

class CameraInfoEntity(
    private val id: Int = 0,
    private val startTime: Long = 0,
    private val mediaStoreId: Long = 0,
    private val mediaPath: String? = null,
    private val progressStatus: Int = 0,
    private val progressPercentage: Int = 0,
    private val jpegRotation: Int = 0
) {

    /**
     * Every key is put, id included. A null mediaPath goes in as null, which the NOT NULL
     * media_path column rejects on insert.
     */
    fun convert(): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        values.put("start_time", startTime)
        values.put("media_store_id", mediaStoreId)
        values.put("media_path", mediaPath)
        values.put("progress_status", progressStatus)
        values.put("progress_percentage", progressPercentage)
        values.put("jpeg_rotation", jpegRotation)
        return values
    }

    override fun toString(): String {
        return "id:" + id + ",start_time:" + startTime +
                ",jpeg_rotation:" + jpegRotation + ",media_store_id:" + mediaStoreId +
                ",media_path:" + mediaPath + ",progress_status:" + progressStatus +
                ",progress_percentage:" + progressPercentage

    }

}
