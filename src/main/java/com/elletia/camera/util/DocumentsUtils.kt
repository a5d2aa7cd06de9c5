/*
 * Stores a document tree Uri in the default shared preferences under rootPath, but only when that
 * tree can be resolved and written to; otherwise it just logs.
 */
package com.elletia.camera.util

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager

import androidx.documentfile.provider.DocumentFile

import com.elletia.library.util.Logger

fun saveTreeUri(context: Context, rootPath: String, uri: Uri, takeFlags: Int) {
    val documentFile = DocumentFile.fromTreeUri(context, uri)
    if (documentFile == null || !documentFile.canWrite()) {
        Logger.d("DocumentsUtils", "saveTreeUri fail")
    } else {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            putString(rootPath, uri.toString())
            apply()
        }
        Logger.d("DocumentsUtils", "saveTreeUri success:$uri")
    }
}
