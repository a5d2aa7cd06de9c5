/*
 * Presents a guide hint for one of two photo types, with a message, a rotatable circle image and a
 * confirm button. Show records the type the hint is for. A click on either control sets that
 * type's preference to false, then reports the click and the type to a listener. Touches go to the
 * children first, and this view consumes whatever they leave unhandled.
 */
package com.elletia.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralvilia.cam.R
import com.elletia.camera.preference.photo.ClassicPreferences
import com.elletia.library.widget.rotatable.RotatableImageView

class PhotoGuideHintView(context: Context, attrs: AttributeSet) : ConstraintLayout(
    context,
    attrs
), View.OnClickListener {

    var hintContainer: View? = null
    var message: TextView? = null
    private var circle: RotatableImageView? = null
    /**
     * Stays TYPE_AI until Show sets it, and decides which preference a click changes and which
     * type the listener receives.
     */
    var type: Type = Type.TYPE_AI


    init {
        init(context)
    }

    private var onCircleClickListener: OnCircleClickListener? = null

    enum class Type {
        TYPE_AI,
        TYPE_HD
    }

    interface OnCircleClickListener {
        fun onCircleClick(type: Type)
        fun onConfirmClick(type: Type)
    }

    fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_photo_guide_confirm, this).apply {
            hintContainer = findViewById(R.id.hint_container)
            val confirmButton = findViewById<Button>(R.id.button_confirm)
            message = findViewById(R.id.dialog_message)
            circle = findViewById(R.id.hint_circle)
            confirmButton.setOnClickListener(this@PhotoGuideHintView)
            circle?.setOnClickListener(this@PhotoGuideHintView)
        }
    }

    fun setHintContainerTranslationX(f: Float) {
        hintContainer?.translationX = f
    }

    /**
     * Both controls set the current type's preference to false and differ only in the listener
     * method called afterwards. With no listener set, only the preference changes.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.button_confirm) {
            when (type) {
                Type.TYPE_AI -> ClassicPreferences.isShowAiBeautyDialog().set(false)
                Type.TYPE_HD -> ClassicPreferences.isShowHdDialog().set(false)
            }
            onCircleClickListener?.onConfirmClick(type)
        }
        if (v.id == R.id.hint_circle) {
            when (type) {
                Type.TYPE_AI -> ClassicPreferences.isShowAiBeautyDialog().set(false)
                Type.TYPE_HD -> ClassicPreferences.isShowHdDialog().set(false)
            }
            onCircleClickListener?.onCircleClick(type)
        }
    }

    fun setOnCircleClickListener(onCircleClickListener: OnCircleClickListener) {
        this.onCircleClickListener = onCircleClickListener
    }

    /**
     * Never intercepting lets the button and circle get their own touches. onTouchEvent returning
     * true keeps touches they leave unhandled from reaching views beneath.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    fun setMessage(message: String) {
        this.message?.text = message
    }

    fun setCircle(drawable: Int) {
        circle?.setImageResource(drawable)
    }

    fun dismiss() {
        visibility = GONE
    }

    /**
     * Type is stored before the view becomes visible, so any click after this call acts on the new
     * type.
     */
    fun Show(type: Type) {
        this.type = type
        visibility = VISIBLE
    }

    fun onDeviceOrientationChanged(orientation: Int) {
        circle?.onDeviceOrientationChanged(orientation, true)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
