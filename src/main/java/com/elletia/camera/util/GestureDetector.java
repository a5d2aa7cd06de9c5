package com.elletia.camera.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Reads the touches of the camera screen and its controls and tells a {@link SimpleOnGestureListener}
 * what they are: the first (major) finger going down, moving and going up, other (minor) fingers
 * going down and up, show press, tap, long press and its release, scroll, fling, and the pinch of two
 * fingers with its span and scale factor. Taps, long presses, scrolls and flings are decided by the
 * platform's detector, the pinch by its scale detector.
 */
public class GestureDetector {

    /**
     * Does nothing. A boolean result tells whether the listener handled the event.
     */
    public static class SimpleOnGestureListener {

        public boolean onMajorFingerDown(MotionEvent downEvent) {
            return false;
        }

        public boolean onMajorFingerUp(MotionEvent upEvent) {
            return false;
        }

        public boolean onMinorFingerDown(MotionEvent downEvent) {
            return false;
        }

        public boolean onMinorFingerUp(MotionEvent upEvent) {
            return false;
        }

        /**
         * Every move of a single finger from its first pixel on; the distance is the last position
         * less the new one.
         */
        public boolean onMajorScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        /**
         * A drag once it has left the tap region.
         */
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            return false;
        }

        /**
         * The finger has rested a moment without moving: it may become a tap or a long press.
         */
        public void onShowPress(MotionEvent downEvent) {
        }

        public boolean onTap(MotionEvent downEvent, MotionEvent upEvent) {
            return false;
        }

        /**
         * A tap that onTap left unhandled.
         */
        public void onSingleTap(MotionEvent downEvent, MotionEvent upEvent) {
        }

        public boolean onLongPress(MotionEvent downEvent) {
            return false;
        }

        /**
         * The finger of a long press goes up, before onMajorFingerUp.
         */
        public boolean onLongPressUp(MotionEvent upEvent) {
            return false;
        }

        /**
         * Returning false keeps the pinch from starting; it is offered again as the fingers move.
         */
        public boolean onPinchBegin(GestureDetector detector, MotionEvent event) {
            return false;
        }

        /**
         * Returning true starts the next scale factor from the current span.
         */
        public boolean onPinch(GestureDetector detector) {
            return false;
        }

        public void onPinchEnd(GestureDetector detector) {
        }
    }

    private final SimpleOnGestureListener mListener;
    private final android.view.GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private MotionEvent mDownEvent;
    private MotionEvent mCurrentEvent;
    private boolean mInLongPress;
    private float mLastX;
    private float mLastY;

    public GestureDetector(Context context, SimpleOnGestureListener listener) {
        mListener = listener;
        mGestureDetector = new android.view.GestureDetector(context, new PlatformListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        // A pinch takes two fingers.
        mScaleGestureDetector.setQuickScaleEnabled(false);
    }

    public void setLongPressEnabled(boolean enabled) {
        mGestureDetector.setIsLongpressEnabled(enabled);
    }

    public float getCurrentSpan() {
        return mScaleGestureDetector.getCurrentSpan();
    }

    public float getPreviousSpan() {
        return mScaleGestureDetector.getPreviousSpan();
    }

    public float getScaleFactor() {
        return mScaleGestureDetector.getScaleFactor();
    }

    /**
     * The detector follows the whole gesture, so it takes every event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        mCurrentEvent = event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownEvent = MotionEvent.obtain(event);
                mInLongPress = false;
                mLastX = event.getX();
                mLastY = event.getY();
                mListener.onMajorFingerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mListener.onMinorFingerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && mDownEvent != null) {
                    mListener.onMajorScroll(mDownEvent, event, mLastX - event.getX(), mLastY - event.getY());
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mListener.onMinorFingerUp(event);
                // The finger that stays is where a single-finger drag goes on from.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            default:
                break;
        }
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mInLongPress) {
                mInLongPress = false;
                mListener.onLongPressUp(event);
            }
            mListener.onMajorFingerUp(event);
        }
        return true;
    }

    private class PlatformListener implements android.view.GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            mListener.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mListener.onTap(mDownEvent, e)) {
                mListener.onSingleTap(mDownEvent, e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return mListener.onScroll(mDownEvent, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mInLongPress = true;
            mListener.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mListener.onFling(mDownEvent, e2, velocityX, velocityY);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onPinchBegin(GestureDetector.this, mCurrentEvent);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mListener.onPinch(GestureDetector.this);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onPinchEnd(GestureDetector.this);
        }
    }
}
