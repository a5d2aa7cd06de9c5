/*
 * Callback contract reporting where a multi-shot image was saved; both values are nullable.
 */
package com.elletia.client

import android.net.Uri

interface IMultiRemoteInterface {
    interface OnMultiShotImageSaveListener {
        fun onMultiShotImageSaved(uri: Uri?, mediaDisplayPath: String?)
    }
}
