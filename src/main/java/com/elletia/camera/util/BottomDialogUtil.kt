/*
 * Builds a bottom-anchored, full-width dialog that has a title and confirm and cancel buttons, and
 * shows it before returning it. Each button passes the dialog to its OnClickListener.
 */
package com.elletia.camera.util

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.ralvilia.cam.R

/**
 * 底部dialog
 */
object BottomDialogUtil {

    interface OnClickListener {
        fun onClick(dialog: Dialog)
    }

    fun showSystemAlertDialog(context: Context, alertText: String?, okText: CharSequence?, positive: OnClickListener,
                              cancelText: CharSequence?, negative: OnClickListener): Dialog {
        val bottomDialog = Dialog(context, R.style.DialogTheme)
        val contentView = View.inflate(context, R.layout.bottom_dialog_layout, null)
        bottomDialog.setContentView(contentView)
        // The window is force-unwrapped, so the dialog must have a window before gravity,
        // animation and layout are set on it.
        val bottomDialogWindow = bottomDialog.window!!
        bottomDialogWindow.setGravity(Gravity.BOTTOM)
        bottomDialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
        bottomDialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // A cancelable dialog can be dismissed with the back key, and then neither listener is
        // called.
        bottomDialog.setCancelable(true)
        bottomDialog.findViewById<TextView>(R.id.tv_bottomDialog_title).apply {
            text = alertText
        }
        bottomDialog.findViewById<TextView>(R.id.tv_bottomDialog_confirm).apply {
            text = okText
            // The button only calls the listener; closing the dialog is left to the listener that
            // receives it.
            setOnClickListener {
                positive.onClick(bottomDialog)
            }
        }
        bottomDialog.findViewById<TextView>(R.id.tv_bottomDialog_cancel).apply {
            text = cancelText
            setOnClickListener {
                negative.onClick(bottomDialog)
            }
        }
        bottomDialog.show()
        return bottomDialog
    }
}
