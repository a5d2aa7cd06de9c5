/*
 * Exposes a camera database table through a content provider with two URI shapes: the whole
 * processing table, or one row chosen by a trailing numeric id. Inserts and queries pass through
 * to the shared CameraDBHelper instance. Inserts and deletes then notify observers of the affected
 * item URI.
 */
package com.xiaomi.camera.parallelservice.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import com.elletia.database.CameraDBHelper
import com.elletia.database.Constant
import com.elletia.library.util.Logger

class ParallelProcessProvider : ContentProvider() {
    private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    companion object {
        private const val TAG = "ParallelProcessProvider"
        private const val PROVIDER_AUTHORITY = "com.xiaomi.camera.parallelservice.provider.SpecialTypesProvider"
        private const val CODE_PROCESSING = 1
        private const val CODE_PROCESSING_WITH_ID = 2
    }

    init {
        // "#" matches only a numeric segment, so /processing/42 yields CODE_PROCESSING_WITH_ID and
        // lastPathSegment "42".
        uriMatcher.addURI(PROVIDER_AUTHORITY, "/processing", CODE_PROCESSING)
        uriMatcher.addURI(PROVIDER_AUTHORITY, "/processing/#", CODE_PROCESSING_WITH_ID)
    }

    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        Logger.d(TAG, "insert")
        when (uriMatcher.match(uri)) {
            CODE_PROCESSING -> {
                val database = CameraDBHelper.getInstance(context!!)
                val mediaStoreId = database.insert(values!!)
                // The returned URI is built on Constant.CONTENT_URI with the id the helper
                // returns, not on this provider's authority.
                val itemUri = ContentUris.withAppendedId(Constant.CONTENT_URI, mediaStoreId)
                context?.contentResolver?.notifyChange(itemUri, null)
                return itemUri
            }
        }
        return null
    }

    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        Logger.d(TAG, "query")
        when (uriMatcher.match(uri)) {
            CODE_PROCESSING -> {
                val database = CameraDBHelper.getInstance(context!!)
                // Projection, selection and selectionArgs are not passed on; only sortOrder
                // reaches the helper.
                return database.query(null, null, sortOrder)
            }
            CODE_PROCESSING_WITH_ID -> {
                val database = CameraDBHelper.getInstance(context!!)
                // Filters the media_store_id column by the trailing id taken from the URI.
                return database.query("media_store_id", uri?.lastPathSegment, sortOrder)
            }
        }
        return null
    }

    override fun onCreate(): Boolean {
        Logger.d(TAG, "onCreate")
        // No setup happens here; each operation fetches the helper from the context when called.
        return true
    }

    override fun update(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {
        Logger.d(TAG, "delete——uri:" + uri)
        when (uriMatcher.match(uri)) {
            // Only single-row URIs delete anything; the table URI falls through without touching
            // the database.
            CODE_PROCESSING_WITH_ID -> {
                val database = CameraDBHelper.getInstance(context!!)
                database.delete("media_store_id", uri?.lastPathSegment!!)
                context!!.contentResolver.notifyChange(uri, null)
            }
        }
        return 0
    }

    override fun getType(uri: Uri?): String? {
        return null
    }
}
