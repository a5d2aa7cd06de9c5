/*
 * Base for the view object paired with each mode. It receives the mode's lifecycle events through
 * the annotated handlers, plus the input and status calls the mode passes on. Every handler here
 * does nothing and each boolean one returns false, so a subclass overrides only what it needs and
 * unhandled events fall through to the caller. Its state comes from the mode in onCreate and
 * cannot be read before ON_CREATE.
 */
package com.elletia.camera.mode

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.elletia.camera.CameraActivity
import com.elletia.camera.util.GestureDetector
import com.elletia.library.util.Logger

abstract class BaseView<Mode : BaseMode<Mode, View>, View : BaseView<Mode, View>>(
    val mode: Mode,
    lifecycle: Lifecycle
) : LifecycleObserver {

    /**
     * These are set only in onCreate. Reading cameraActivity or context earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var cameraActivity: CameraActivity
        private set
    protected lateinit var context: Context
        private set
    /**
     * This stays null when the mode has no parentMode at ON_CREATE.
     */
    protected var parentView: BaseView<*, *>? = null
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    open fun onCreate() {
        Logger.d("BaseView","life onCreate")
        // Both values come from the mode's lazily cast activity, so the first read of
        // mode.cameraActivity may happen here.
        cameraActivity = mode.cameraActivity
        context = mode.cameraActivity
        // parentMode must be set before ON_CREATE. BaseMode.setChildMode sets it before the
        // child's transaction runs.
        parentView = mode.parentMode?.provideView()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun onResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun onStart() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun onStop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun onPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
    }

    /**
     * Returning null gives the fragment no UI. A subclass that inflates a layout returns its root
     * here.
     */
    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): android.view.View? {
        return null
    }

    /**
     * This is reached only when onCreateView returned a non-null view.
     */
    open fun onViewCreated(view: android.view.View) {
    }

    /**
     * Returning true stops the chain at this view. Returning false lets BaseMode report the event
     * as unhandled to its own caller.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    open fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    open fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    open fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }
    open fun onKeyLongPressStop(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    open fun onDetach() {
    }

    open fun onDestroyView() {
    }

    open fun onBatteryChange() {
    }

    /**
     * flag defaults to false, though BaseMode always passes a negated value.
     */
    open fun onTemperatureChange(flag:Boolean=false) {
    }

    open fun onBleKeyDown() {
    }

    open fun onBleKeyUp() {
    }

    open fun onBleKeyLongPress() {
    }

    open fun onBleKeyLongPressUp() {
    }

    open fun onDown(downEvent: MotionEvent): Boolean {
        return false
    }

    open fun onMinorFingerUp(upEvent: MotionEvent): Boolean {
        return false
    }

    open fun onSingleTap(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        return false
    }

    open fun onMajorFingerUp(event: MotionEvent?): Boolean {
        return false
    }

    open fun onTap(downEvent: MotionEvent, upEvent: MotionEvent): Boolean {
        return false
    }

    open fun onFlingFromLeftToRight(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    open fun onFlingFromRightToLeft(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    open fun onFlingFromTopToBottom(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    open fun onFlingFromBottomToTop(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    open fun onPinchBegin(detector: GestureDetector, motionEvent: MotionEvent): Boolean {
        return false
    }

    open fun onPinch(detector: GestureDetector): Boolean {
        return false
    }

    /**
     * Unlike onPinch this has no result, because BaseMode calls it at every level.
     */
    open fun onPinchEnd(detector: GestureDetector) {
    }

    open fun onScroll(
        downEvent: MotionEvent,
        moveEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }
}
