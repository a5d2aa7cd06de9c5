/*
 * Inflates a hint layout with a confirm image button, forwards clicks on that button to a
 * registered listener, and shows or hides itself on request.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralvilia.cam.R
import com.elletia.camera.util.animateInAndOut

class PartyConfirmHintView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), View.OnClickListener {

    private var onConfirmButtonClickListener: OnPartyConfirmButtonClickListener? = null

    fun setOnConfirmButtonClickListener(listener: OnPartyConfirmButtonClickListener) {
        onConfirmButtonClickListener = listener
    }

    init {
        init(context)
    }

    fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.party_dialog_confirm_hint, this).apply {
            findViewById<ImageView>(R.id.button_confirm).setOnClickListener(this@PartyConfirmHintView)
        }
    }

    interface OnPartyConfirmButtonClickListener {
        fun onPartyConfirmButtonClick()
    }

    /**
     * Only the confirm button registers this view as its click listener, and clicks from any other
     * id are ignored. With no listener set, a click does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_confirm -> {
                onConfirmButtonClickListener?.onPartyConfirmButtonClick()
            }
        }
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * Passes a delay of zero and l, 5000 by default, as the duration to animateInAndOut.
     */
    fun show(l: Long = 5000) {
        this.animateInAndOut(delayTime = 0L, duration = l)
    }

}
