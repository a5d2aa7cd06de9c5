/*
 * Shows a confirmation hint with a confirm button, and inflates a separate layout when the device
 * language is "bo". Pressing confirm notifies the registered listener and clears the
 * ClassicPreferences wide-dialog flag. hide() also clears that flag while making the view gone.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralvilia.cam.R
import com.elletia.camera.preference.photo.ClassicPreferences

class WideConfirmHintView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * This block runs before the listener property's initializer, so init must not assign the
     * listener or it would be reset to null.
     */
    init {
        init(context)
    }

    private var onConfirmButtonClickListener: OnWideConfirmButtonClickListener? = null

    fun setOnConfirmButtonClickListener(listener: OnWideConfirmButtonClickListener) {
        this.onConfirmButtonClickListener = listener
    }

    fun init(context: Context) {
        val inflater = LayoutInflater.from(context)
        val mView: View = when (context.resources.configuration.locale.language) {
            "bo" -> inflater.inflate(R.layout.wide_dialog_confirm_hint_bo, this)
            else -> inflater.inflate(R.layout.wide_dialog_confirm_hint, this)
        }

        val rootLayout: View = mView.findViewById(R.id.hint_container)
        val mButton: Button = mView.findViewById(R.id.button_confirm)

        // The container also gets this listener, which makes it clickable so taps on it are
        // consumed; onClick ignores them.
        rootLayout.setOnClickListener(this)
        mButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_confirm -> {
                onConfirmButtonClickListener?.onWideConfirmButtonClick()
                // The flag is cleared even when no listener has been set.
                ClassicPreferences.isShowWideDialog.set(false)
            }
        }
    }

    /**
     * 隐藏提示框
     */
    fun hide() {
        visibility = GONE
        ClassicPreferences.isShowWideDialog.set(false)
    }

    /**
     * 监听WideDialog确认按钮被点击事件
     */
    interface OnWideConfirmButtonClickListener {
        fun onWideConfirmButtonClick()
    }
}
