/*
 * Handles the reset dialog's click. It hides grid lines, restores default settings and UI,
 * refreshes the delay and flash controls, restarts preview and logs the reset.
 */
package com.elletia.camera.mode.photo.party

import android.content.DialogInterface
import android.view.View

import com.elletia.camera.analytics.AnalyticsHelper

/**
 * Click listener to reset default party param and ui.
 *
 */
internal class ResetDefaultClickListener(private val listener: PartyChildView<*, *, *>.SettingLayoutContainerListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        val view = listener.view
        view.cameraGridLines?.visibility = View.GONE
        view.onRecoverDefaultSetting()
        view.initSettingUi()
        view.recoverDefaultUiState()
        // Delay and flash are read after the recover steps, so the UI shows the values those steps
        // left stored.
        view.onDelayCaptureUpdate(view.mode.delayCaptureTime.get())
        view.updateFlashUi(view.mode.flashModeProvider.get())

        view.mode.onStartPreview()
        AnalyticsHelper.onEventPartyReset()
    }

}
