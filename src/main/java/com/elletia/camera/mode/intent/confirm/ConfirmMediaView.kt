/*
 * Inflates the confirmation layout and hands it to a photo or video sub-view, chosen by the mode's
 * type. The same type also decides which sub-view handles a back press.
 */
package com.elletia.camera.mode.intent.confirm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle

import com.ralvilia.cam.R
import com.elletia.camera.mode.BaseView

class ConfirmMediaView(showMediaMode: ConfirmMediaMode, lifecycle: Lifecycle) :
    BaseView<ConfirmMediaMode, ConfirmMediaView>(showMediaMode, lifecycle) {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?): View? {
        return inflater.inflate(R.layout.confirm_media_view, parent, false)
    }

    private lateinit var photoView: ConfirmPhotoView
    private lateinit var videoView: ConfirmVideoView

    override fun onViewCreated(root: View) {
        cameraActivity.mainModeSelector.visibility = View.GONE

        // Type 1 builds ConfirmPhotoView and type 2 builds ConfirmVideoView; only that one
        // lateinit field is assigned, and onBackPressed uses the same test to pick it.
        if (mode.type == 1) {
            photoView = ConfirmPhotoView(root, mode)
        } else if (mode.type == 2) {
            videoView = ConfirmVideoView(root, mode)
        }
    }

    override fun onResume() {
        super.onResume()
        val previewRenderer = cameraActivity.previewRenderer
        // Setting the first-frame flag means CameraView.onTouchAFScanCancel's preview check will
        // pass while this screen is shown.
        previewRenderer?.isFirstFrameAvailable = true
    }

    override fun onBackPressed(): Boolean {
        if (mode.type == 1) {
            photoView.onCancel()
        } else if (mode.type == 2) {
            videoView.onCancel()
        }
        // This returns true for every type, so the back press is always treated as handled here.
        return true
    }
}
