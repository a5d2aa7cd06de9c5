/*
 * Holds the content URI of an external provider's processing path for other code to use.
 */
package com.elletia.database

import android.net.Uri

object Constant {
    val CONTENT_URI = Uri.parse("content://com.xiaomi.camera.parallelservice.provider.SpecialTypesProvider/processing")

    init {
        Uri.parse("content://com.xiaomi.camera.parallelservice.provider.SpecialTypesProvider/delete")
    }

}
