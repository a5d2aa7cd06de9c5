/*
 * Handles a click in the restore-defaults dialog. It resets the photo child view reached through
 * the settings listener and rebuilds its settings UI. It then syncs the delay-capture and flash
 * controls with the reset values, restarts the preview and reports the reset to analytics. The
 * reset runs whatever the value of which.
 */
package com.elletia.camera.mode.photo

import android.content.DialogInterface
import android.view.View
import com.elletia.camera.analytics.AnalyticsHelper
import com.elletia.camera.mode.photo.classic.ClassicMode
import com.elletia.camera.mode.photo.movie.MovieMode

/**
 * 恢复默认设置对话框点击事件监听器
 */
internal class ResetDefaultClickListener(private val listener: PhotoChildView<*, *, *>.SettingLayoutContainerListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener.photoChildView.cameraGridLines?.visibility = View.GONE
        listener.photoChildView.onRecoverDefaultSetting()
        listener.photoChildView.initSettingUi()
        listener.photoChildView.recoverDefaultUiState()
        // The delay and flash values are read after the reset, so these controls show the restored
        // defaults.
        listener.photoChildView.onDelayCaptureUpdate(listener.photoChildView.mode.delayCaptureTime.get())
        listener.photoChildView.updateFlashUi(listener.photoChildView.mode.flashModeProvider.get())
        listener.photoChildView.mode.onStartPreview()
        val mode = listener.photoChildView.mode
        // Only the classic and movie modes send a reset event; any other child mode is reset
        // without one.
        if (mode is ClassicMode) {
            AnalyticsHelper.onEventReset()
        } else if (mode is MovieMode) {
            AnalyticsHelper.onEventMovieReset()
        }
    }
}
