/*
 * Holds the parameters of the screen that confirms captured media, reading them once from its
 * arguments bundle in onCreate, and owns the single ConfirmMediaView that displays them.
 */
package com.elletia.camera.mode.intent.confirm

import android.net.Uri
import android.os.Bundle

import com.elletia.camera.mode.BaseMode
import com.elletia.library.mcamera.facing.CameraFacing

class ConfirmMediaMode : BaseMode<ConfirmMediaMode, ConfirmMediaView>() {

    private val modeView: ConfirmMediaView = ConfirmMediaView(this, lifecycle)

    override fun provideView() = modeView

    /**
     * The setters are private, so these values change only in onCreate; before that, or when the
     * arguments are null, they keep these defaults.
     */
    var type = 1
        private set

    var orientation = 0
        private set

    var facing: Int = CameraFacing.BACK.value
        private set
    var path: String? = null
        private set
    var uri: Uri? = null
        private set

    override fun tag(): String {
        return "ConfirmMediaMode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type =
            getArguments()?.getInt("key_bundle_type", 1) ?: 1
        orientation =
            getArguments()?.getInt("key_bundle_orientation") ?: 0
        path =
            getArguments()?.getString("key_bundle_path")
        uri = getArguments()?.getParcelable("key_bundle_uri")
        // Bundle.getInt returns 0 for a missing key, so the BACK fallback applies only when the
        // arguments bundle itself is null.
        facing =
            getArguments()?.getInt("key_bundle_facing") ?: CameraFacing.BACK.value
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
