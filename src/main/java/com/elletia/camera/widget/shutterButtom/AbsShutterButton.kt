/*
 * A RelativeLayout that turns touch gestures, and calls from outside, into shutter callbacks on
 * one registered listener. onTouchEvent records where the finger went down and can end a running
 * long press when the finger drifts outside. Otherwise it passes the event to a GestureDetector,
 * whose inner listener maps finger down and up to press feedback, taps to onTap, and long presses
 * to start and stop callbacks. The longPressed and startDelayCounting flags gate most of these
 * paths. onFinishInflate must run before imageShutterButton is set.
 */
package com.elletia.camera.widget.shutterButtom

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.ralvilia.cam.R
import com.elletia.camera.analytics.Analytics
import com.elletia.camera.util.GestureDetector
import com.elletia.camera.util.animateRecover
import com.elletia.camera.util.animateScaleChange
import com.elletia.library.util.Logger
import com.elletia.library.widget.rotatable.Rotatable
import com.elletia.library.widget.rotatable.RotatableImageView
import kotlin.math.abs

open class AbsShutterButton @JvmOverloads constructor(context : Context,attrs: AttributeSet?=null,defStyle:Int=0) : RelativeLayout(context, attrs, defStyle),Rotatable {

    override var currentDeviceOrientation: Int=0
    protected var shutterButtonListener : OnShutterButtonListener? =null
        private set
    protected var imageShutterButton : RotatableImageView?=null

    /**
     * When true, long-press start and stop callbacks and their analytics are suppressed, though
     * setShutterLongPress and setShutterLongPressStop still change longPressed.
     */
    var startDelayCounting=false
    /**
     * While true, press and tap callbacks are skipped, and a disabled button still handles
     * touches.
     */
    var longPressed=false
    private var isScale=false

    /**
     * Raw screen position of the last ACTION_DOWN, the origin for the 50-pixel drift check below.
     */
    private var lastFocusX=0f
    private var lastFocusY=0f

    private val gestureDetector by lazy { GestureDetector ( context , GestureDetectorListener ())}

    override var enableOrientation: Boolean=true

    /**
     * Only direct RotatableImageView children are rotated; nested descendants are not reached.
     */
    override fun onDeviceOrientationChanged(orientation: Int, animated: Boolean) {
        val childCount=childCount
        for(i in 0 until childCount){
            val child=getChildAt(i)
            if(child is RotatableImageView){
                (child).onDeviceOrientationChanged(orientation,animated)
            }
        }
    }

    /**
     * Reused on every event so that no Rect is allocated per touch.
     */
    private val drawRect=Rect()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        Logger.d("AbsShutterButton","onTouchEvent event: $event isEnabled:$isEnabled longPressed:$longPressed")
        // A long press begun before the button was disabled can still be ended by touch; on up or
        // cancel, alpha is restored in case a press dimmed it.
        if(!isEnabled&&!longPressed){
            Logger.d("AbsShutterButton","onTouchEvent not isEnabled: $event")

            if (event?.action==MotionEvent.ACTION_UP||event?.action==MotionEvent.ACTION_CANCEL){
                alpha=1.0f
            }

            return super.onTouchEvent(event)
        }



        if(event?.action==MotionEvent.ACTION_DOWN){
            lastFocusX=event.rawX
            lastFocusY=event.rawY
        }

        // Stop a running long press once the finger has left the button and moved far enough
        if(longPressed&&event!=null){
            getDrawingRect(drawRect)
            if(!drawRect.contains(event.x.toInt(),event.y.toInt())){
                // Both conditions must hold: down at rawX 100 and a finger now outside the bounds
                // at rawX 160 gives 60 > 50, so the long press stops, while a 40-pixel drift keeps
                // it running.
                if(abs(lastFocusX-event.rawX)>50||abs(lastFocusY-event.rawY)>50){
                    setShutterLongPressStop()
                    Logger.d("AbsShutterButton","onTouchEvent not rect: $event")
                    return super.onTouchEvent(event)
                }
            }
        }



        Logger.d("AbsShutterButton","gestureDetector event: $event")
        // The detector's return value decides whether later events of this gesture reach the view.
        return gestureDetector.onTouchEvent(event)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        (0 until childCount).forEach{
            val child=getChildAt(it)
            if(child.id==R.id.image_shutter_button){
                // The cast throws if the child with this id is not a RotatableImageView.
                imageShutterButton=child as RotatableImageView
                imageShutterButton!!.visibility=View.VISIBLE
            }
        }
    }

    private inner class GestureDetectorListener : GestureDetector.SimpleOnGestureListener(){

        /**
         * Dims the button to half alpha and reports the press start, unless a long press owns the
         * gesture.
         */
        override fun onMajorFingerDown(e: MotionEvent?): Boolean {
            Logger.d("AbsShutterButton","onMajorFingerDown")
            if(longPressed){
                return super.onMajorFingerDown(e)
            }
            alpha=0.5f
            shutterButtonListener?.onShutterButtonPress(true)
            return true
        }

        override fun onMajorFingerUp(e: MotionEvent?): Boolean {
            Logger.d("AbsShutterButton","onMajorFingerUp")
            if(longPressed){
                return super.onMajorFingerUp(e)
            }
            alpha=1.0f
            shutterButtonListener?.onShutterButtonPress(false)
           return true
        }

        override fun onTap(e1: MotionEvent?, e2: MotionEvent?): Boolean {
            Logger.d("AbsShutterButton","onTap")
            if(longPressed){
                return super.onTap(e1, e2)
            }
            return this@AbsShutterButton.onTap(e1,e2)
        }

        override fun onLongPress(e: MotionEvent?): Boolean {
            Logger.d("AbsShutterButton","onLongPress")
            // During a countdown longPressed stays false, so later taps still reach onTap.
            if(!startDelayCounting) {
                Analytics.putString("shoot_way","屏幕快门")
                shutterButtonListener?.onShutterButtonLongPress(true)
                longPressed=true
            }
            return true
        }

        override fun onLongPressUp(event: MotionEvent?):Boolean {
            Logger.d("AbsShutterButton","onLongPressUp")
            if(!startDelayCounting) {
                shutterButtonListener?.onShutterButtonLongPress(false)
                longPressed = false
            }
            return true
        }

    }

    /**
     * Open so that subclasses can replace the tap action; by default it sends a click with
     * isShowPermissionTips false.
     */
    open fun onTap(e1: MotionEvent?, e2: MotionEvent?) : Boolean{
        shutterButtonListener?.onShutterButtonClick()
        return true
    }

    interface OnShutterButtonListener {
        fun onShutterButtonClick(isShowPermissionTips: Boolean=false) {}
        fun onShutterButtonLongPress(start: Boolean)
        fun onShutterButtonPress(start: Boolean)
    }

    open class SimpleOnShutterButtonListener: OnShutterButtonListener {

        override fun onShutterButtonLongPress(start: Boolean) {}
        override fun onShutterButtonPress(start: Boolean) {}
    }


    fun setShutterButtonListener (listener: OnShutterButtonListener) {
        this.shutterButtonListener=listener
    }

    /**
     * Repeated calls with the same state are ignored; restoring always takes 350 ms whatever
     * duration is passed.
     */
    fun shutterButtonScale(isScale : Boolean,duration : Long=350){
        if (this.isScale == isScale) {
            return
        }
        this.isScale = isScale
        if (isScale) {
            this@AbsShutterButton.animateScaleChange(duration = duration)
        } else {
            this@AbsShutterButton.animateRecover(350)
        }
    }

    /**
     * Entry point for long presses that do not come from touch. Unlike onLongPress, it sets
     * longPressed even during a countdown.
     */
    fun setShutterLongPress(){
        if(!longPressed) {
            Logger.d("AbsShutterButton","ShutterButtonPhoto onKeyLongPress")
            alpha=0.5f
            longPressed=true
            if(!startDelayCounting) {
                Analytics.putString("shoot_way","音量")
                shutterButtonListener?.onShutterButtonLongPress(true)
            }
        }
    }

    /**
     * longPressed and alpha are always reset, but the stop callback is sent only when no countdown
     * is running.
     */
    fun setShutterLongPressStop(){
        Logger.d("AbsShutterButton","ShutterButton setShutterLongPressStop")
        if(!startDelayCounting) {
            shutterButtonListener?.onShutterButtonLongPress(false)
        }
        alpha=1.0f
        longPressed=false
    }
}
