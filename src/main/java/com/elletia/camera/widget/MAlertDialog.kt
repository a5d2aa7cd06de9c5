/*
 * Wraps a platform AlertDialog around an inflated custom layout: the constructor binds the
 * layout's views, the setters fill in text and attach click handlers, and create() builds the
 * dialog with a translucent background at the bottom of the screen. The button handlers read the
 * dialog that create() assigns, so create() must run before any button can be clicked, or the
 * lateinit access throws. Each button passes the dialog and its button constant to the supplied
 * listener, then dismisses the dialog.
 */
package com.elletia.camera.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.ralvilia.cam.R

class MAlertDialog {
    class Builder(context: Context) {
        private val dialogBuilder: AlertDialog.Builder
        private lateinit var title: TextView
        private lateinit var message: TextView
        private lateinit var positiveButton: TextView
        private lateinit var negativeButton: TextView
        private lateinit var dividingLine: View
        /**
         * These are nullable and reached only through safe calls, so the check-box setters do
         * nothing if the layout lacks these views.
         */
        private var checkBoxContainer: LinearLayout? = null
        private var checkBox: CheckBox? = null
        private var checkBoxMessage: TextView? = null
        /**
         * This is assigned only in create(), and both button click handlers depend on it.
         */
        private lateinit var dialog: AlertDialog
        init {
            dialogBuilder = AlertDialog.Builder(context)
            val layoutId = R.layout.layout_common_dialog
            val view = LayoutInflater.from(context).inflate(layoutId, null)
            title = view.findViewById(com.elletia.camera.R.id.title)
            message = view.findViewById(com.elletia.camera.R.id.message)
            positiveButton = view.findViewById(com.elletia.camera.R.id.positiveButton)
            negativeButton = view.findViewById(com.elletia.camera.R.id.negativeButton)
            dividingLine = view.findViewById(com.elletia.camera.R.id.dividingLine)
            checkBoxContainer = view.findViewById(com.elletia.camera.R.id.check_box_container)
            checkBox = view.findViewById(com.elletia.camera.R.id.check_box)
            checkBoxMessage = view.findViewById(com.elletia.camera.R.id.check_box_message)
            dialogBuilder.setView(view)
        }

        fun setTitle(resId: Int) {
            title.setText(resId)
        }

        fun setMessage(resId: Int) {
            message.setText(resId)
        }

        fun setMessage(message: String) {
            this.message.text = message
        }

        // Intentionally does nothing; the dialog always uses its own layout.
        fun setView(view: View) {
        }

        fun setCheckBox(resId: Int) {
            // The check-box row is shown only when its text is set; setCheckBoxListener on its own
            // does not reveal it.
            checkBoxContainer?.visibility = View.VISIBLE
            checkBoxMessage?.setText(resId)
        }

        fun setPositiveButton(resId: Int, onClickListener: DialogInterface.OnClickListener?) {
            positiveButton.setText(resId)
            // The dialog is dismissed after the listener even when the listener is null, so a
            // button with no listener just closes the dialog.
            positiveButton.setOnClickListener { v: View? ->
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE)
                }
                dialog.dismiss()
            }
        }

        fun setOnDismissListener(dismissListener: DialogInterface.OnDismissListener) {
            dialogBuilder.setOnDismissListener(dismissListener)
        }

        fun setNegativeButton(resId: Int, onClickListener: DialogInterface.OnClickListener?) {
            // The negative button and its dividing line are made visible together, and only when
            // this setter is called.
            negativeButton.visibility = View.VISIBLE
            dividingLine.visibility = View.VISIBLE
            negativeButton.setText(resId)
            negativeButton.setOnClickListener { v: View? ->
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE)
                }
                dialog.dismiss()
            }
        }

        fun setCancelable(cancelable: Boolean) {
            dialogBuilder.setCancelable(cancelable)
        }

        fun create(): AlertDialog {
            dialog = dialogBuilder.create()
            val window = dialog.window
            val attributes = window?.attributes
            dialog.window?.setBackgroundDrawableResource(R.drawable.bg_common_translate)
            // Gravity is set on the window's existing attributes object, which places the dialog
            // at the bottom of the screen.
            attributes?.gravity = Gravity.BOTTOM
            return dialog
        }

        fun setCheckBoxListener(listener: CompoundButton.OnCheckedChangeListener) {
            checkBox?.setOnCheckedChangeListener(listener)

        }

        /**
         * This returns null when the inflated layout has no view with the check-box ID.
         */
        fun getCheckBox(): CheckBox? {
            return checkBox
        }
    }
}
