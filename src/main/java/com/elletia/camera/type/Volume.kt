/*
 * Describes a storage volume by root path, optional child path, removability and mount state.
 */
package com.elletia.camera.type

import android.os.Environment

data class Volume(val rootPath: String, var childPath: String?, val isRemovable: Boolean, val state: String) {
    val fullPath: String
        get() = rootPath + childPath

    val isMounted: Boolean
        get() = state == Environment.MEDIA_MOUNTED


}
