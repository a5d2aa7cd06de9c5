/*
 * Holds makeup filter state in one process-wide object so several screens can share it. release
 * restores the declared starting values, so it must be kept in step with the field initializers.
 */
package com.elletia.camera.preference.photo

import com.elletia.camera.util.FilterDataUtil
import com.elletia.camera.widget.selector.CameraFilterSelector

object MakeupSharedDataCenter {

    var makeUpFilterDataUtil: FilterDataUtil? = null
    var makeupFilterPosition = -1
    var makeupType = 1
    var makeupFilterMode: CameraFilterSelector.FilterMode? = null

    fun release() {
        makeUpFilterDataUtil = null
        makeupFilterPosition = -1
        makeupType = 1
        makeupFilterMode = null
    }
}
