/*
 * Fragment base class for camera modes that keeps its UI and input handling in a paired view
 * object from provideView(). Fragment callbacks are passed on to that view, which also receives
 * the annotated lifecycle events as an observer. Modes can nest: setChildMode installs a child
 * fragment and links parentMode and childMode both ways. Input goes down the chain, child first,
 * then this mode's view. Boolean handlers stop at the first true, while status notices reach every
 * level.
 */
package com.elletia.camera.mode

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup

import com.elletia.camera.BaseFragment
import com.elletia.camera.CameraActivity
import com.elletia.camera.util.GestureDetector

/**
 * The two type parameters are bound to each other, so a concrete mode and its view see each
 * other's exact types through mode.view and view.mode.
 */
abstract class BaseMode<Mode : BaseMode<Mode, View>, View : BaseView<Mode, View>>(
    protected val hasChildMode: Boolean = false
) : BaseFragment() {
    /**
     * The cast runs once, on first read, and the result is cached. It fails if read before attach,
     * when activity is null, or if the host is not a CameraActivity.
     */
    val cameraActivity by lazy { activity as CameraActivity }
    open var parentMode: BaseMode<*,*>? = null
    open var childMode: BaseMode<*, *>? = null
   open fun getType():String{
       return "1"
   }
    /**
     * The child replaces whatever sits in containerId. commitAllowingStateLoss does not throw
     * after state has been saved, but the change may then be lost on restore.
     */
    open fun setChildMode(containerId: Int, childMode: BaseMode<*, *>) {
        childFragmentManager.beginTransaction()
            .replace(containerId, childMode, childMode.tag())
            .commitAllowingStateLoss()
        // The links are set at once, while the transaction is only scheduled. So events reach the
        // child right away, and its parentMode is in place before the child's own ON_CREATE, where
        // BaseView reads it.
        this.childMode = childMode
        this.childMode!!.parentMode = this
    }

    // Named apart from Fragment.getView(), which returns the Android view.
    abstract fun provideView(): View

    /**
     * The mode's view object, as callers read it (mode.view). Final, and named apart from
     * Fragment.getView() on the JVM.
     */
    val view: View
        @JvmName("getModeView") get() = provideView()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        // A null result, the BaseView default, leaves the fragment without UI, and onViewCreated
        // is then not called.
        return provideView().onCreateView(inflater, container)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        provideView().onViewCreated(view)
    }

    /**
     * The Fragment dispatches ON_CREATE after this method returns, so the view's onCreate runs
     * once the fragment is attached and can read cameraActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // provideView() is called again in onDestroy and every callback below. It must return the
        // same instance each time, or removeObserver misses the registered one.
        lifecycle.addObserver(provideView())
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(provideView())
    }

    override fun onDetach() {
        super.onDetach()
        provideView().onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        provideView().onDestroyView()
    }

    /**
     * This reads from the activity on each call, so it needs the fragment attached.
     */
    fun getCurrentDeviceOrientation(): Int = cameraActivity.deviceOrientationObserver.deviceOrientation

    /**
     * The base version only passes the value down to the child. This mode's view is not told
     * unless a subclass does so.
     */
    open fun onDeviceOrientationChanged(deviceOrientation: Int) {
        childMode?.onDeviceOrientationChanged(deviceOrientation)
    }

    // Events go to the child mode first; the view only sees them if the child did not consume them.
    fun onBackPressed(): Boolean {
        // Elvis binds tighter than ||, so this reads as (child result or false) || view result.
        // With no child, or a child returning false, the view decides. A child returning true
        // skips the view call.
        return childMode?.onBackPressed() ?: false || provideView().onBackPressed()
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return childMode?.onKeyDown(keyCode, event) ?: false || provideView().onKeyDown(keyCode, event)
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return childMode?.onKeyUp(keyCode, event) ?: false || provideView().onKeyUp(keyCode, event)
    }

    fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return childMode?.onKeyLongPress(keyCode, event) ?: false ||
                provideView().onKeyLongPress(keyCode, event)
    }

    fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        return childMode?.onKeyLongPressStop(keyCode, event) ?: false ||
                provideView().onKeyLongPressStop(keyCode, event)
    }

    /**
     * Status notices are not consumed: the child, then this view, at every level. The view gets no
     * level value, only the call.
     */
    fun onBatteryChange(level:Int) {
        childMode?.onBatteryChange(level)
        provideView().onBatteryChange()
    }

    fun onTemperatureChange(temperature:Int,flag:Boolean) {
        childMode?.onTemperatureChange(temperature,flag)
        // The view receives the inverse of flag, so true arrives as false. The temperature is not
        // passed to the view.
        provideView().onTemperatureChange(!flag)
    }

    fun onBleKeyDown() {
        childMode?.onBleKeyDown()
        provideView().onBleKeyDown()
    }

    fun onBleKeyUp() {
        childMode?.onBleKeyUp()
        provideView().onBleKeyUp()
    }

    fun onBleKeyLongPress() {
        childMode?.onBleKeyLongPress()
        provideView().onBleKeyLongPress()
    }

    fun onBleKeyLongPressUp() {
        childMode?.onBleKeyLongPressUp()
        provideView().onBleKeyLongPressUp()
    }

    /**
     * Gestures follow the onBackPressed rule. With two nested modes, the grandchild's view is
     * tried first, then the child's view, then this view, stopping at the first true.
     */
    fun onDown(downEvent: MotionEvent): Boolean {
        return childMode?.onDown(downEvent) ?: false || provideView().onDown(downEvent)
    }

    fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        return childMode?.onMinorFingerUp(upEvent) ?: false || provideView().onMinorFingerUp(upEvent)
    }

    fun onSingleTap(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        return childMode?.onSingleTap(e1, e2) ?: false || provideView().onSingleTap(e1, e2)
    }

    fun onMajorFingerUp(event: MotionEvent?): Boolean {
        return childMode?.onMajorFingerUp(event) ?: false || provideView().onMajorFingerUp(event)
    }

    fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        return childMode?.onTap(downEvent, upEvent) ?: false || provideView().onTap(downEvent, upEvent)
    }

    fun onFlingFromLeftToRight(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return childMode?.onFlingFromLeftToRight(e1, e2, velocityX, velocityY) ?: false ||
                provideView().onFlingFromLeftToRight(e1, e2, velocityX, velocityY)
    }

    fun onFlingFromRightToLeft(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return childMode?.onFlingFromRightToLeft(e1, e2, velocityX, velocityY) ?: false ||
                provideView().onFlingFromRightToLeft(e1, e2, velocityX, velocityY)
    }

    fun onFlingFromTopToBottom(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return childMode?.onFlingFromTopToBottom(e1, e2, velocityX, velocityY) ?: false ||
                provideView().onFlingFromTopToBottom(e1, e2, velocityX, velocityY)
    }

    fun onFlingFromBottomToTop(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return childMode?.onFlingFromBottomToTop(e1, e2, velocityX, velocityY) ?: false ||
                provideView().onFlingFromBottomToTop(e1, e2, velocityX, velocityY)
    }

    fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        return childMode?.onPinchBegin(detector, motionEvent) ?: false ||
                provideView().onPinchBegin(detector, motionEvent)
    }

    fun onPinch(detector: GestureDetector): Boolean {
        return childMode?.onPinch(detector) ?: false || provideView().onPinch(detector)
    }

    /**
     * Unlike onPinchBegin and onPinch, the end goes to both child and view, so every level sees
     * the pinch finish.
     */
    fun onPinchEnd(detector: GestureDetector) {
        childMode?.onPinchEnd(detector)
        provideView().onPinchEnd(detector)
    }

    fun onScroll(
        downEvent: MotionEvent,
        moveEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return childMode?.onScroll(downEvent, moveEvent, distanceX, distanceY) ?: false
                || provideView().onScroll(downEvent, moveEvent, distanceX, distanceY)
    }
}
