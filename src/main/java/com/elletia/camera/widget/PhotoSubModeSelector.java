/*
 * A horizontal row of mode labels (the child views) that can open into a half-oval dial, with the
 * labels riding an arc around a circle center placed below the view. When collapsed, every child
 * shares one horizontal translation that puts the selected child under the horizontal center. A
 * tap selects the child under the finger, and a fling picks the neighbouring index. When expanded,
 * a drag rotates the children around the circle, snaps to the next child past a threshold, and on
 * release collapses and reports the pick. Two indices are kept: mSelectedMenuIndex is what is
 * highlighted now, and mLastSelectedMenuIndex is what was last reported to the listener. Measure
 * computes the radii, onSizeChanged builds the oval and shaders, and onLayout then fixes the
 * collapsed hit rectangle and the translation.
 */
package com.elletia.camera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.annotation.Keep;

import com.elletia.camera.analytics.Analytics;
import com.elletia.camera.analytics.AnalyticsHelper;
import com.elletia.camera.util.VibrateHelper;

import java.util.List;

public class PhotoSubModeSelector extends ViewGroup {


    /**
     * Change-type codes passed to onAnalyticsEvent; while mModeChangeType is still 0,
     * setAnalyticsMode reports nothing.
     */
    private static final int MODE_CHECK_TYPE_BY_CLICK = 1;
    private static final int MODE_CHECK_TYPE_BY_FLING = 2;
    private static final int MODE_CHECK_TYPE_BY_MOVE = 3;
    /**
     * Set once a move goes beyond touch slop from the last accepted point; cleared in resetTouch.
     */
    private boolean mIsBeingDragged;
    /**
     * Cleared by collapse, at once or when the collapse animation ends uncancelled; switches hit
     * testing from the row rectangle to the circle.
     */
    private boolean mIsExpanded;
    /**
     * Set while rotate animators run; move events then only advance the last motion point and do
     * not rotate again.
     */
    private boolean mIsOnRotateAnimating;
    /**
     * Set while the children slide to a new collapsed translation; touch events and
     * setCurrentModeIndexInternal are ignored until it clears.
     */
    private boolean mIsOnTranslateAnimating;
    /**
     * Set by onSizeChanged so that the next onLayout reapplies the collapsed translation once
     * children have their new positions.
     */
    private boolean mSizeChanged;
    /**
     * While true, every incoming touch event is rewritten to ACTION_CANCEL.
     */
    private boolean mTransformTouchEvent;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * X of the down event, used on up to find the tapped child.
     */
    private float mLastMotionDownX;
    /**
     * Angle in degrees of the last accepted point around the circle center, in atan2 range;
     * compared with the current angle to get the drag direction.
     */
    private double mLastMotionDegree;
    /**
     * Dial offset angle last applied by rotate; each move adds its angle to this base.
     */
    private double mOffsetDegreeForMove;
    /**
     * Angle between neighbouring children on the arc: child i rests at i * span + offset.
     */
    private double mSpanDegree;
    /**
     * How far the dial offset may drift from the selected child's rest offset before the selection
     * snaps to a neighbour.
     */
    private double mMinAutoRotateDegree;
    /**
     * Shared horizontal translation of all children when collapsed; equals circle center x minus
     * the selected child's center x.
     */
    private int mCollapseMenuTranslationX;
    /**
     * Sum of visible children's widths plus horizontal margins, used to center the row.
     */
    private int mTotalChildWidth;
    /**
     * Half of the larger of the widest and tallest visible child, margins included.
     */
    private int mChildRadius;
    /**
     * Distance of the circle center below the bottom edge of the view.
     */
    private int mCircleCenterYOffset;
    /**
     * Radius of the circle that children move along when expanded.
     */
    private int mRadius;
    private int mOvalPadding;
    /**
     * Current vertical extent of the oval, animated between getMinOvalHeight and getMaxOvalHeight.
     */
    private int mOvalHeight;
    private int mOvalColor;
    private int mOvalStrokeWidth;
    private int mOvalStrokeColor;
    /**
     * Scales drag distance before it is turned into degrees.
     */
    private float mMoveDistanceFactor;
    /**
     * Index highlighted now; while a drag is under way it can differ from the reported index.
     */
    private int mSelectedMenuIndex;
    private long mHorizontalTranslationAnimationDuration;
    private long mRotateAnimationDuration;
    private long mExpandAnimationDuration;
    private long mCollapseAnimationDuration;
    private int mTouchHorizontalPadding;
    /**
     * Squared slop, so the check can compare against dx*dx + dy*dy without a square root.
     */
    private int mTouchSlopSquare;
    private Paint mOvalPaint;
    private RectF mOvalRectF;
    private RectF mCircleRectF;
    private LinearGradient mOvalFillShader;
    private LinearGradient mOvalStrokeShader;
    private ObjectAnimator mOvalHeightAnimator;
    private ObjectAnimator mOvalAlphaAnimator;
    private Interpolator mExpandInterpolator;
    private Interpolator mCollapseInterpolator;
    /**
     * Reused by getCircleCenter, so every caller gets the same instance, recomputed on each call.
     */
    private Point mCircleCenterPoint;
    private VelocityTracker mVelocityTracker;
    private int mMaximumFlingVelocity;
    private int mMinimumFlingVelocity;
    /**
     * Union of the laid-out child bounds in untranslated coordinates, widened by the touch
     * padding; the hit area while collapsed.
     */
    private Rect mCollapseNoTranslateRect;
    /**
     * Animators started by the latest animated rotate, cancelled together before any new rotation
     * or collapse.
     */
    private List<ObjectAnimator> mChildRotateAnimators;
    /**
     * Index last passed to notifyMenuSelect; getCurrentModeIndex returns this one.
     */
    private int mLastSelectedMenuIndex;
    private OnModeCheckedChangeListener mOnModeCheckedChangeListener;
    private Runnable mExpandRunnable;

    /**
     * One of the MODE_CHECK_TYPE codes, or 0 before any was set.
     */
    private int mModeChangeType;

    static {
        Color.parseColor("#80000000");
        Color.parseColor("#80888888");
    }

    protected PhotoSubModeSelector() {
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first because the loop below reads their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // get & measure child maximum size
        int minWidth = 0;
        int minHeight = 0;
        // Reset before summing, otherwise repeated measure passes would keep adding.
        mTotalChildWidth = 0;
        View child;
        LayoutParams lp;
        int childWidth, childHeight;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            // GONE children count neither toward the row width nor the child radius.
            if (child.getVisibility() == GONE)
                continue;
            lp = (LayoutParams) child.getLayoutParams();
            childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            minWidth = Math.max(minWidth, childWidth);
            minHeight = Math.max(minHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            mTotalChildWidth += childWidth;
        }
        mChildRadius = Math.max(minWidth, minHeight) / 2;
        // get self size
        int realWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int circleYOffset = mCircleCenterYOffset;
        int horizontalRadius = (realWidth - getPaddingLeft() - getPaddingRight()) / 2;
        // Hypotenuse from the circle center to a bottom corner of the content, minus padding and
        // child radius. Example: content width 600 gives 300, offset 400, hypotenuse 500; with
        // padding 20 and child radius 40, mRadius is 440.
        mRadius = (int) (Math.sqrt(Math.pow(horizontalRadius, 2) + Math.pow(circleYOffset, 2))
                - mOvalPadding - mChildRadius);
        // The arc top lies mRadius - offset above the bottom; add child radius and padding to fit
        // the top child. Example: 0 + 20 + 40 + 440 - 400 = 100.
        int realHeight = getPaddingTop() + mOvalPadding + mChildRadius
                + mRadius - mCircleCenterYOffset;
        realHeight = Math.max(realHeight, getSuggestedMinimumHeight());
        // resolveSize keeps the height within what the parent's spec allows.
        setMeasuredDimension(realWidth, resolveSize(realHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oval and shaders depend on the measured size, so they are rebuilt here; the flag
        // defers the child translation to onLayout.
        mSizeChanged = true;
        setOvalHeight(getMinOvalHeight());
        mOvalFillShader = createOvalShader(mOvalColor);
        mOvalStrokeShader = createOvalShader(mOvalStrokeColor);
    }

    private LinearGradient createOvalShader(int color) {
        Point circleCenter = getCircleCenter();
        // Both gradient stops use the same color, so the fill is uniform over the content height;
        // the setters rebuild shaders when the colors change.
        return new LinearGradient(circleCenter.x, getPaddingTop(),
                circleCenter.x, getMeasuredHeight() - getPaddingBottom(),
                color, color, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int childLeft, childRight, childBottom, childTop;
        View child;
        // Start x that centers the row in the content area. Example: width 720, no padding, total
        // 600 gives 60.
        childLeft = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mTotalChildWidth) / 2
                    + getPaddingLeft();
        int parentBottom = getMeasuredHeight() - getPaddingBottom();
        // Rebuilt on every layout, so the hit area follows size and child changes.
        mCollapseNoTranslateRect.setEmpty();
        if (childCount == 0)
            return;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            childLeft += lp.leftMargin;
            childRight = childLeft + child.getMeasuredWidth();
            // Children are bottom-aligned to the content bottom, each lifted by its own bottom
            // margin.
            childBottom = parentBottom - lp.bottomMargin;
            childTop = childBottom - child.getMeasuredHeight();
            child.layout(childLeft, childTop, childRight, childBottom);
            // The first laid-out child seeds the rectangle, and later ones widen it.
            if (mCollapseNoTranslateRect.isEmpty()) {
                mCollapseNoTranslateRect.left = childLeft;
                mCollapseNoTranslateRect.top = childTop;
                mCollapseNoTranslateRect.right = childRight;
                mCollapseNoTranslateRect.bottom = childBottom;
            } else {
                mCollapseNoTranslateRect.left = Math.min(mCollapseNoTranslateRect.left, childLeft);
                mCollapseNoTranslateRect.top = Math.min(mCollapseNoTranslateRect.top, childTop);
                mCollapseNoTranslateRect.right = Math.max(mCollapseNoTranslateRect.right, childRight);
                mCollapseNoTranslateRect.bottom = Math.max(mCollapseNoTranslateRect.bottom, childBottom);
            }
            childLeft = childRight + lp.rightMargin;
        }
        // Only the horizontal edges get touch padding, which matches the padding added to the
        // first and last child in the tap test.
        if (!mCollapseNoTranslateRect.isEmpty()) {
            mCollapseNoTranslateRect.left -= mTouchHorizontalPadding;
            mCollapseNoTranslateRect.right += mTouchHorizontalPadding;
        }
        // Done after children are laid out because the translation is computed from the selected
        // child's layout position.
        if (mSizeChanged) {
            initCollapseMenuTranslation(mSelectedMenuIndex, false);
            mSizeChanged = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // fill
        canvas.save();
        // Start 180 with sweep 180 draws the upper half as a pie wedge. The fill and stroke passes
        // share one paint, so style and shader are set before each pass, and the alpha set by
        // setOvalAlpha applies to both.
        mOvalPaint.setStyle(Paint.Style.FILL);
        mOvalPaint.setShader(mOvalFillShader);
        canvas.drawArc(mOvalRectF, 180, 180, true, mOvalPaint);
        canvas.restore();
        // stroke
        canvas.save();
        mOvalPaint.setStyle(Paint.Style.STROKE);
        mOvalPaint.setShader(mOvalStrokeShader);
        canvas.drawArc(mOvalRectF, 180, 180, true, mOvalPaint);
        canvas.restore();
    }

    public void setCurrentModeIndex(int index) {
        setCurrentModeIndex(index, false);
    }

    /**
     * Records a fixed switch_type analytics value, then selects and notifies the listener.
     */
    public void setCurrentModeIndex(final int index, final boolean animate) {
        Analytics.INSTANCE.putString("switch_type","画面中滑动");
        setCurrentModeIndexInternal(index, true, animate);
    }

    /**
     * Ignores an out-of-range index, the current index, or a call while a translation runs. With
     * notifyChange it stores and reports the index and slides the row. Without it, only the
     * highlight changes, with vibration.
     */
    protected synchronized void setCurrentModeIndexInternal(final int index, boolean notifyChange, final boolean animate) {
        if (index < 0 || index >= getChildCount())
            return;
        if (index == mSelectedMenuIndex)
            return;
        if (mIsOnTranslateAnimating)
            return;
        if (notifyChange) {
            mSelectedMenuIndex = index;
            notifyMenuSelect(index, animate);
            if (animate) {
                // Animated translation is posted with no delay, so it starts on a later pass of
                // the UI message queue, after onMenuSelect has returned.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initCollapseMenuTranslation(index, animate);
                    }
                }, 0);
            } else {
                initCollapseMenuTranslation(index, animate);
            }
        } else {
            updateSelectState(index, true);
        }
    }

    /**
     * Returns the reported index, not the one highlighted during a drag.
     */
    public int getCurrentModeIndex() {
        return mLastSelectedMenuIndex;
    }

    /**
     * Callers must pass a valid index, because getChildAt returns null outside the child range.
     */
    private void updateSelectState(int index, boolean needVibrate) {
        final int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            getChildAt(i).setSelected(false);
        }
        getChildAt(index).setSelected(true);

        if (needVibrate) {
            VibrateHelper vibrate = VibrateHelper.Companion.getInstance(getContext());
            if (vibrate != null) {
                vibrate.vibrate(3);
            }
        }

        // Also stores the index, so later same-index calls to setCurrentModeIndexInternal return
        // early.
        mSelectedMenuIndex = index;
    }

    /**
     * Computes the shared translation that centers the selected child. Example: circle center x
     * 360, child center x 480 gives -120. Every child gets it, so the row slides as one unit.
     */
    private void initCollapseMenuTranslation(final int index, final boolean animate) {
        final int cnt = getChildCount();
        if (index < 0 || index >= getChildCount())
            return;
        mCollapseMenuTranslationX = 0;
        Point circleCenter = getCircleCenter();
        View selectedChild = getChildAt(index);
        if (selectedChild != null) {
            Point childCenter = getChildCenter(selectedChild);
            mCollapseMenuTranslationX = circleCenter.x - childCenter.x;
        }
        if (animate) {
            mIsOnTranslateAnimating = true;
            for (int i = 0; i < cnt; i++) {
                final View child = getChildAt(i);
                // Only child 0 carries a listener, since all children share the duration and
                // interpolator; its end clears the animating flag and commits the highlight unless
                // cancelled.
                if (i == 0) {
                    child.animate().setListener(new Animator.AnimatorListener() {
                        boolean isCanceled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            isCanceled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mIsOnTranslateAnimating = false;
                            if (!isCanceled) {
                                updateSelectState(index, false);
                            }
                            // ViewPropertyAnimator keeps its listener for later animations, so it
                            // is removed here.
                            child.animate().setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            isCanceled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                // translationY 0 also brings children back down from the arc if they were on it.
                child.animate().translationX(mCollapseMenuTranslationX)
                        .translationY(0)
                        .setDuration(mHorizontalTranslationAnimationDuration)
                        .setInterpolator(mCollapseInterpolator)
                        .start();
            }
        } else {
            // make menu layout change follow the change of translation
            for (int i = 0; i < cnt; i++) {
                View child = getChildAt(i);
                child.setTranslationX(mCollapseMenuTranslationX);
                child.setTranslationY(0);
            }
            // Highlights without vibration, since this only positions the row.
            updateSelectState(index, false);
        }
    }

    public void setOnModeCheckedChangeListener(OnModeCheckedChangeListener onModeCheckedChangeListener) {
        mOnModeCheckedChangeListener = onModeCheckedChangeListener;
    }

    private void notifyCollapsed() {
        if (mOnModeCheckedChangeListener != null) {
            mOnModeCheckedChangeListener.onCollapsed();
        }
    }

    private void notifyPreExpand() {
        if (mOnModeCheckedChangeListener != null) {
            mOnModeCheckedChangeListener.onPreExpand();
        }
    }

    private void notifyMenuSelect(int index, boolean animate) {
        // Must run before mLastSelectedMenuIndex is overwritten, because setAnalyticsMode compares
        // against the previous reported index.
        setAnalyticsMode(index);
        mLastSelectedMenuIndex = index;
        if (mOnModeCheckedChangeListener != null) {
            mOnModeCheckedChangeListener.onMenuSelect(index, animate);

            AnalyticsHelper.INSTANCE.onEventSwitchShoot();
        }
    }

    /**
     * Cancels the current touch handling; while enabled, incoming touch events are treated as cancel events.
     */
    public void setTransformTouchEvent(boolean transform) {
        mTransformTouchEvent = transform;
        // If expanded, this restores the reported highlight and collapses without animation.
        onTouchCancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass result is ignored; this method decides consumption itself.
        super.onTouchEvent(event);
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // The event is rewritten in place, and the switch below uses the rewritten action.
        if (mTransformTouchEvent) {
            event.setAction(MotionEvent.ACTION_CANCEL);
            action = MotionEvent.ACTION_CANCEL;
        }
        // Created lazily and fed every event, down included, so the velocity on up covers the
        // whole gesture; resetTouch recycles it.
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        // While disabled, the view consumes the event only when the listener intercepts and the
        // point is in the hit area; otherwise it returns whether a drag was already under way.
        if (!isEnabled() && action != MotionEvent.ACTION_CANCEL) {
            // the listener may intercept touches inside the menu region
            if (mOnModeCheckedChangeListener != null
                    && mOnModeCheckedChangeListener.isTouchIntercept()
                    && isTouchPointInExpandRegion(x, y)) {
                return true;
            }
            return mIsBeingDragged;
        }
        // Declining during a translation; declining a down means the rest of that gesture is not
        // delivered here.
        if (mIsOnTranslateAnimating) {
            return false;
        }
        final int cnt = getChildCount();
        int i;
        View child;
        int left, right;
        int dx, dy, totalSquare;
        Point circleCenter = getCircleCenter();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mLastMotionDownX = x;
                // Angle of the down point around the circle center, the base for the first move's
                // direction.
                mLastMotionDegree = Math.toDegrees(Math.atan2(y - circleCenter.y, x - circleCenter.x));
                // A down outside the hit area collapses an open dial (a no-op when collapsed) and
                // declines the gesture.
                if (!isTouchPointInExpandRegion(x, y)) {
                    collapse(true);
                    return false;
                }
                mIsBeingDragged = false;
                if (!mIsExpanded)
                    notifyPreExpand();
                // Only one expand may be pending: it runs 300 ms after the latest down, unless
                // resetTouch, setEnabled(false) or detach removes it.
                removeCallbacks(mExpandRunnable);
                postDelayed(mExpandRunnable, 300);
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the last accepted point, which only advances when a
                // rotation is applied, so ignored moves keep adding to the distance.
                dx = (int) (x - mLastMotionX);
                dy = (int) (y - mLastMotionY);
                totalSquare = dx * dx + dy * dy;
                if (!mIsBeingDragged && totalSquare > mTouchSlopSquare) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    double touchDegree = Math.toDegrees(Math.atan2(y - circleCenter.y, x - circleCenter.x));
                    double moveDistance = Math.sqrt(totalSquare) * mMoveDistanceFactor;
                    // Converts arc length to degrees. Example: 50 px, factor 1, radius 440 gives
                    // 50 / (2π·440) · 360 ≈ 6.5°.
                    double degreeOfMoveDistance = moveDistance / (2 * Math.PI * mRadius) * 360;
                    // Sign comes from the angular direction of travel; wrapping the difference
                    // keeps it correct when crossing the ±180 seam of atan2.
                    degreeOfMoveDistance *= Math.signum(toCorrectedDegree(touchDegree - mLastMotionDegree));

                    double menuOffsetDegree = mOffsetDegreeForMove + degreeOfMoveDistance;

                    // only rotate when expanded and the oval is fully open
                    if (!mIsExpanded || !isClamped()) {
                        return true;
                    }

                    // can not change rotate animation
                    if (mIsOnRotateAnimating) {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mLastMotionDegree = touchDegree;
                        return true;
                    }

                    // auto fit edge
                    if (menuOffsetDegree > getOffsetDegree(0)
                            || menuOffsetDegree < getOffsetDegree(cnt - 1)) {
                        return true;
                    }
                    int selectIndex = mSelectedMenuIndex;
                    // Positive means the dial turned toward lower indices. Example: selected 1
                    // rests at -120; with threshold 10, offset -108 gives +12, so index 0 is
                    // chosen.
                    double leftMoveDegree = menuOffsetDegree - getOffsetDegree(selectIndex);
                    if (leftMoveDegree > mMinAutoRotateDegree) {
                        selectIndex--;
                    } else if (leftMoveDegree < -mMinAutoRotateDegree) {
                        selectIndex++;
                    }
                    if (selectIndex >= 0 && selectIndex < getChildCount()) {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mLastMotionDegree = touchDegree;
                        // Same index: children follow the finger without animation. New index:
                        // they animate to its rest offset, and the animator's end commits the
                        // highlight.
                        if (selectIndex == mSelectedMenuIndex) {
                            rotate(selectIndex, menuOffsetDegree, false);
                        } else {
                            rotate(selectIndex, getOffsetDegree(selectIndex), true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel();
                break;
            case MotionEvent.ACTION_UP:
                // Release while expanded collapses, and collapse reports any index changed during
                // the drag.
                if (mIsExpanded) { // menu open state
                    mModeChangeType = MODE_CHECK_TYPE_BY_MOVE;
                    collapse(true);
                } else {
                    if (!mIsBeingDragged) { // default state
                        // Tap hit test by down x only against translated child bounds, with the
                        // outer edges widened; -1 if none matched, which the range guard then
                        // ignores.
                        int selectedIndex = -1;
                        for (i = 0; i < cnt; i++) {
                            child = getChildAt(i);
                            left = child.getLeft() + mCollapseMenuTranslationX;
                            right = child.getRight() + mCollapseMenuTranslationX;
                            if (i == 0) {
                                left -= mTouchHorizontalPadding;
                            }
                            if (i == cnt - 1) {
                                right += mTouchHorizontalPadding;
                            }
                            if (mLastMotionDownX >= left && mLastMotionDownX <= right) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        // Set before the selection call so setAnalyticsMode sees this type.
                        mModeChangeType = MODE_CHECK_TYPE_BY_CLICK;//点击按钮
                        Analytics.INSTANCE.putString("switch_type","点击按钮");
                        setCurrentModeIndexInternal(selectedIndex, true, true);

                        notifyCollapsed();
                    } else { // drag end
                        // calculate the velocity and filter the fling select
                        VelocityTracker velocityTracker = mVelocityTracker;
                        // Units of 1000 give pixels per second, capped at the maximum fling
                        // velocity.
                        velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity); // 单位是像素/秒
                        float pixelXPerSecond = velocityTracker.getXVelocity();
                        float pixelYPerSecond = velocityTracker.getYVelocity();
                        if (Math.abs(pixelXPerSecond) > mMinimumFlingVelocity
                                || Math.abs(pixelYPerSecond) > mMinimumFlingVelocity) {
                            // Either axis may exceed the minimum, but direction is from x only:
                            // rightward selects the previous index. An index past either end is
                            // dropped by the range guard.
                            int selectedIndex = pixelXPerSecond > 0 ? mSelectedMenuIndex - 1 : mSelectedMenuIndex + 1;
                            mModeChangeType = MODE_CHECK_TYPE_BY_FLING;
                            Analytics.INSTANCE.putString("switch_type","滑动");
                            setCurrentModeIndexInternal(selectedIndex, true, true);
                        }
                        notifyCollapsed();
                    }
                }
                // Reached on every up; the cancel path calls onTouchCancel, which also resets.
                resetTouch();
                break;
        }
        return true;
    }

    /**
     * Restoring the highlight first to the reported index means collapse normally sees no pending
     * change and reports nothing.
     */
    private void onTouchCancel() {
        if (mIsExpanded) {
            setCurrentModeIndexInternal(mLastSelectedMenuIndex, false, false);
            collapse(false);
        }
        resetTouch();
    }

    /**
     * Recycling returns the tracker to its pool; nulling it makes the next event obtain a new one.
     */
    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        removeCallbacks(mExpandRunnable);
        mIsBeingDragged = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled)
            removeCallbacks(mExpandRunnable);
    }

    /**
     * Expanded: point inside a circle of radius half the max oval height around the circle center.
     * Collapsed: x is shifted back by the translation to test the untranslated rect; example
     * translation -120, touch 300 tests 420.
     */
    private boolean isTouchPointInExpandRegion(float x, float y) {
        Point circleCenter = getCircleCenter();
        if (mIsExpanded) {
            int maxY = getMaxOvalHeight() / 2;
            return Math.pow(x - circleCenter.x, 2)
                    + Math.pow(y - circleCenter.y, 2)
                    <= Math.pow(maxY, 2);
        } else {
            return mCollapseNoTranslateRect.contains((int) x - mCollapseMenuTranslationX, (int) y);
        }
    }

    /**
     * Drags rotate the dial only once the oval has reached full height.
     */
    public boolean isClamped() {
        return mOvalHeight == getMaxOvalHeight();
    }

    /**
     * Both animators are reused and find setOvalHeight and setOvalAlpha by property name. Alpha
     * maps height linearly from min (0) to max (255): min 200, max 1000, height 600 gives 127.
     * Alpha always uses the expand interpolator.
     */
    private void animateOval(int fromHeight, int toHeight, long duration, boolean isExpand, boolean animate) {
        ObjectAnimator animator = mOvalHeightAnimator;
        if (animator == null) {
            animator = new ObjectAnimator();
            animator.setTarget(this);
            animator.setPropertyName("ovalHeight");
            mOvalHeightAnimator = animator;
        } else {
            // clear before value
            animator.cancel();
        }
        ObjectAnimator alphaAnimator = mOvalAlphaAnimator;
        if (alphaAnimator == null) {
            alphaAnimator = new ObjectAnimator();
            alphaAnimator.setTarget(this);
            alphaAnimator.setPropertyName("ovalAlpha");
            mOvalAlphaAnimator = alphaAnimator;
        } else {
            // clear before value
            alphaAnimator.cancel();
        }
        int fromAlpha = (fromHeight - getMinOvalHeight()) * 255 / (getMaxOvalHeight() - getMinOvalHeight());
        int toAlpha = (toHeight - getMinOvalHeight()) * 255 / (getMaxOvalHeight() - getMinOvalHeight());
        if (animate) {
            animator.setIntValues(fromHeight, toHeight);
            animator.setDuration(duration);
            if (isExpand) {
                animator.setInterpolator(mExpandInterpolator);
            } else {
                animator.setInterpolator(mCollapseInterpolator);
            }
            animator.start();
            alphaAnimator.setIntValues(fromAlpha, toAlpha);
            alphaAnimator.setDuration(duration);
            alphaAnimator.setInterpolator(mExpandInterpolator);
            alphaAnimator.start();
        } else {
            // Without animation, jumps straight to the end values.
            setOvalHeight(toHeight);
            setOvalAlpha(toAlpha);
        }
    }

    private void cancelOvalAnimate() {
        if (mOvalHeightAnimator != null) {
            mOvalHeightAnimator.cancel();
        }
        if (mOvalAlphaAnimator != null) {
            mOvalAlphaAnimator.cancel();
        }
    }

    @Keep
    @SuppressWarnings("unused")
    protected void setOvalHeight(int ovalHeight) {
        mOvalHeight = ovalHeight;
        Point circleCenter = getCircleCenter();
        int diameter = 2 * (mRadius + mChildRadius + mOvalPadding);
        mOvalRectF.set(circleCenter.x - diameter / 2, circleCenter.y - mOvalHeight / 2,
                circleCenter.x + diameter / 2, circleCenter.y + mOvalHeight / 2);
        invalidate();
    }

    @Keep
    @SuppressWarnings("unused")
    protected void setOvalAlpha(int alpha) {
        // Paint alpha covers both fill and stroke passes.
        mOvalPaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mExpandRunnable);
        cancelOvalAnimate();
        cancelChildRotateAnimators();
    }

    /**
     * Child i moves to angle i * span + degree; with degree from getOffsetDegree(index), child
     * index lands at -90 (straight up). The start angle comes from the child's translated center.
     */
    private void rotate(final int index, double degree, boolean animate) {
        cancelChildRotateAnimators();
        final int cnt = getChildCount();
        Point circleCenter = getCircleCenter();
        for (int i = 0; i < cnt; i++) {
            final View child = getChildAt(i);
            Point childCenter = getChildCenter(child);
            double toDegree = i * mSpanDegree + degree;
            double fromDegree = Math.toDegrees(Math.atan2(childCenter.y + child.getTranslationY() - circleCenter.y,
                    childCenter.x + child.getTranslationX() - circleCenter.x));
            // Shortest signed sweep, so a child never goes the long way round the circle.
            double correctedDegree = toCorrectedDegree(toDegree - fromDegree);
            if (animate) {
                mIsOnRotateAnimating = true;
                Path childPath = new Path();
                childPath.arcTo(getCircleRectF(), (float) fromDegree, (float) correctedDegree, false);
                // The arc is in view coordinates; offsetting by the child's layout center turns
                // the points into translation values for TRANSLATION_X/Y.
                childPath.offset(-childCenter.x, -childCenter.y);
                ObjectAnimator rotateAnimator = ObjectAnimator
                        .ofFloat(child, View.TRANSLATION_X, View.TRANSLATION_Y, childPath);
                rotateAnimator.setDuration(mRotateAnimationDuration);
                // As in the collapse animation, only child 0's animator has a listener, which
                // commits the highlight unless cancelled.
                if (i == 0) {
                    rotateAnimator.addListener(new Animator.AnimatorListener() {

                        boolean isCanceled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            isCanceled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mIsOnRotateAnimating = false;
                            if (!isCanceled) {
                                setCurrentModeIndexInternal(index, false, false);
                            }
                            animator.removeListener(this);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            isCanceled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                mChildRotateAnimators.add(rotateAnimator);
                rotateAnimator.start();
            } else {
                // Direct polar placement. Example: radius 440, angle -90 puts the child center 440
                // above the circle center; the child center is subtracted to get the translation.
                float x = (float) (mRadius * Math.cos(Math.toRadians(toDegree))
                        + circleCenter.x - childCenter.x);
                float y = (float) (mRadius * Math.sin(Math.toRadians(toDegree))
                        + circleCenter.y - childCenter.y);
                // stop any running translation before placing the child
                child.animate().cancel();
                child.setTranslationX(x);
                child.setTranslationY(y);
                // Called once per child, but only the first call can change the selection; later
                // ones hit the same-index guard.
                setCurrentModeIndexInternal(index, false, false);
            }
        }
        // Becomes the base that the next move event adds to.
        mOffsetDegreeForMove = degree;
    }

    private void cancelChildRotateAnimators() {
        // Cancelling calls onAnimationCancel then onAnimationEnd, so child 0's listener clears the
        // rotate flag without committing.
        for (ObjectAnimator animator : mChildRotateAnimators) {
            animator.cancel();
        }
        mChildRotateAnimators.clear();
    }

    /**
     * A no-op when not expanded. Otherwise it recenters the row on the highlighted child, reports
     * a changed pick, and shrinks the oval from its current height.
     */
    public void collapse(final boolean animate) {
        if (!mIsExpanded) {
            return;
        }
        cancelChildRotateAnimators();
        final int cnt = getChildCount();
        mCollapseMenuTranslationX = 0;
        Point circleCenter = getCircleCenter();
        // getChildAt returns null for an invalid index, leaving the translation at 0.
        View selectedChild = getChildAt(mSelectedMenuIndex);
        if (selectedChild != null) {
            Point childCenter = getChildCenter(selectedChild);
            mCollapseMenuTranslationX = circleCenter.x - childCenter.x;
        }
        // report the selection made while expanded
        if (mLastSelectedMenuIndex != mSelectedMenuIndex) {
            Analytics.INSTANCE.putString("switch_type","按住滑动");
            notifyMenuSelect(mSelectedMenuIndex, false);
        }
        if (animate) {
            for (int i = 0; i < cnt; i++) {
                final View child = getChildAt(i);
                if (i == 0) {
                    // Ends any running animation on child 0 before the new listener is attached.
                    child.animate().cancel();
                    child.animate().setListener(new Animator.AnimatorListener() {
                        boolean isCanceled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            isCanceled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // mIsExpanded stays true until the uncancelled end, so hit tests keep
                            // using the circle during the collapse.
                            if (!isCanceled) {
                                mIsExpanded = false;
                                notifyCollapsed();
                            }
                            child.animate().setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            isCanceled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                child.animate().translationX(mCollapseMenuTranslationX)
                        .translationY(0)
                        .setDuration(mCollapseAnimationDuration)
                        .setInterpolator(mCollapseInterpolator)
                        .start();
            }
        } else {
            for (int i = 0; i < cnt; i++) {
                View child = getChildAt(i);
                child.animate().cancel();
                child.setTranslationX(mCollapseMenuTranslationX);
                child.setTranslationY(0);
            }
            mIsExpanded = false;
        }
        animateOval(mOvalHeight, getMinOvalHeight(), mCollapseAnimationDuration, false, animate);
    }

    private double getOffsetDegree(int menuIndex) {
        // Offset that puts the given child at the top. Example: span 30, index 2 gives -150.
        return -(90 + menuIndex * mSpanDegree);
    }

    /**
     * Recomputed on each call but returned as one shared instance, so values must be read before
     * another call replaces them.
     */
    private Point getCircleCenter() {
        if (mCircleCenterPoint == null) {
            mCircleCenterPoint = new Point();
        }
        mCircleCenterPoint.x = getPaddingLeft()
                + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        mCircleCenterPoint.y = getMeasuredHeight() + mCircleCenterYOffset;
        return mCircleCenterPoint;
    }

    /**
     * Bounding square of the circle, as Path.arcTo needs.
     */
    private RectF getCircleRectF() {
        Point circleCenter = getCircleCenter();
        if (mCircleRectF == null) {
            mCircleRectF = new RectF();
        }
        mCircleRectF.set(circleCenter.x - mRadius, circleCenter.y - mRadius,
                circleCenter.x + mRadius, circleCenter.y + mRadius);
        return mCircleRectF;
    }

    /**
     * Uses layout position only; callers add the translation themselves where needed.
     */
    private Point getChildCenter(View child) {
        Point point = new Point();
        point.x = child.getLeft() + child.getMeasuredWidth() / 2;
        point.y = child.getTop() + child.getMeasuredHeight() / 2;
        return point;
    }

    private int getMaxOvalHeight() {
        // The full circle's diameter, including child radius and padding.
        return 2 * (mRadius + mChildRadius + mOvalPadding);
    }

    private int getMinOvalHeight() {
        // Twice the height from the circle center to the top of the collapsed row plus padding,
        // clamped at 0. Example: no padding, offset 400, child radius 40, padding 20 gives 1000.
        return Math.max((getPaddingBottom() + mCircleCenterYOffset + 2 * mChildRadius + mOvalPadding) * 2, 0);
    }

    public float getCircleCenterYOffset() {
        return mCircleCenterYOffset;
    }

    /**
     * Measurement depends on the offset, so a new layout is requested.
     */
    public void setCircleCenterYOffset(int circleCenterYOffset) {
        if (mCircleCenterYOffset != circleCenterYOffset) {
            mCircleCenterYOffset = circleCenterYOffset;
            requestLayout();
            invalidate();
        }
    }

    public int getOvalPadding() {
        return mOvalPadding;
    }

    public void setOvalPaddig(int ovalPadding) {
        if (mOvalPadding != ovalPadding) {
            mOvalPadding = ovalPadding;
            requestLayout();
            invalidate();
        }
    }

    public int getOvalColor() {
        return mOvalColor;
    }

    /**
     * A shader is rebuilt only once it exists; before the first size change, onSizeChanged builds
     * it.
     */
    public void setOvalColor(int ovalColor) {
        if (mOvalColor != ovalColor) {
            mOvalColor = ovalColor;
            if (mOvalFillShader != null) {
                mOvalFillShader = createOvalShader(mOvalColor);
            }
            invalidate();
        }
    }

    public int getOvalStrokeColor() {
        return mOvalStrokeColor;
    }

    public void setOvalStrokeColor(int ovalStrokeColor) {
        if (mOvalStrokeColor != ovalStrokeColor) {
            mOvalStrokeColor = ovalStrokeColor;
            if (mOvalStrokeShader != null) {
                mOvalStrokeShader = createOvalShader(mOvalStrokeColor);
            }
            invalidate();
        }
    }

    public int getOvalStrokeWidth() {
        return mOvalStrokeWidth;
    }

    public void setOvalStrokeWidth(int ovalStrokeWidth) {
        if (mOvalStrokeWidth != ovalStrokeWidth) {
            mOvalStrokeWidth = ovalStrokeWidth;
            mOvalPaint.setStrokeWidth(mOvalStrokeWidth);
            invalidate();
        }
    }

    public float getMoveDistanceFactor() {
        return mMoveDistanceFactor;
    }

    public void setMoveDistanceFactor(float moveDistanceFactor) {
        if (mMoveDistanceFactor != moveDistanceFactor) {
            mMoveDistanceFactor = moveDistanceFactor;
            requestLayout();
            invalidate();
        }
    }

    public double getSpanDegree() {
        return mSpanDegree;
    }

    public void setSpanDegree(double spanDegree) {
        if (mSpanDegree != spanDegree) {
            mSpanDegree = spanDegree;
            requestLayout();
            invalidate();
        }
    }

    public double getMinAutoRotateDegree() {
        return mMinAutoRotateDegree;
    }

    public void setMinAutoRotateDegree(double minAutoRotateDegree) {
        if (mMinAutoRotateDegree != minAutoRotateDegree) {
            mMinAutoRotateDegree = minAutoRotateDegree;
            requestLayout();
            invalidate();
        }
    }

    public long getHorizontalTranslationAnimationDuration() {
        return mHorizontalTranslationAnimationDuration;
    }

    /**
     * Read when the next animation starts; running animations keep their duration.
     */
    public void setHorizontalTranslationAnimationDuration(long horizontalTranslationAnimationDuration) {
        mHorizontalTranslationAnimationDuration = horizontalTranslationAnimationDuration;
    }

    public long getExpandAnimationDuration() {
        return mExpandAnimationDuration;
    }

    public void setExpandAnimationDuration(long expandAnimationDuration) {
        mExpandAnimationDuration = expandAnimationDuration;
    }

    public long getRotateAnimationDuration() {
        return mRotateAnimationDuration;
    }

    public void setRotateAnimationDuration(long rotateAnimationDuration) {
        mRotateAnimationDuration = rotateAnimationDuration;
    }

    public long getCollapseAnimationDuration() {
        return mCollapseAnimationDuration;
    }

    public void setCollapseAnimationDuration(long collapseAnimationDuration) {
        mCollapseAnimationDuration = collapseAnimationDuration;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return super.generateLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // onMeasure and onLayout cast child params to this type, so XML children get it here.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default child params: wrap content with no margins.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState savedState = new SavedState(state);
        savedState.circleCenterYOffset = mCircleCenterYOffset;
        savedState.ovalPadding = mOvalPadding;
        savedState.ovalColor = mOvalColor;
        savedState.ovalStrokeColor = mOvalStrokeColor;
        savedState.ovalStrokeWidth = mOvalStrokeWidth;
        savedState.moveDistanceFactor = mMoveDistanceFactor;
        savedState.spanDegree = mSpanDegree;
        savedState.minAutoRotateDegree = mMinAutoRotateDegree;
        savedState.horizontalTranslationAnimationDuration = mHorizontalTranslationAnimationDuration;
        savedState.expandAnimationDuration = mExpandAnimationDuration;
        savedState.rotateAnimationDuration = mRotateAnimationDuration;
        savedState.collapseAnimationDuration = mCollapseAnimationDuration;
        savedState.selectedMenuIndex = mSelectedMenuIndex;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCircleCenterYOffset = savedState.circleCenterYOffset;
        mOvalPadding = savedState.ovalPadding;
        mOvalColor = savedState.ovalColor;
        mOvalStrokeColor = savedState.ovalStrokeColor;
        mOvalStrokeWidth = savedState.ovalStrokeWidth;
        mMoveDistanceFactor = savedState.moveDistanceFactor;
        mSpanDegree = savedState.spanDegree;
        mMinAutoRotateDegree = savedState.minAutoRotateDegree;
        mHorizontalTranslationAnimationDuration = savedState.horizontalTranslationAnimationDuration;
        mExpandAnimationDuration = savedState.expandAnimationDuration;
        mRotateAnimationDuration = savedState.rotateAnimationDuration;
        mCollapseAnimationDuration = savedState.collapseAnimationDuration;
        // Layout is requested because the restored offsets and padding feed into measurement.
        requestLayout();

        mLastSelectedMenuIndex = savedState.selectedMenuIndex;
        // Highlights the restored index without notifying the listener; updateSelectState also
        // vibrates.
        setCurrentModeIndexInternal(mLastSelectedMenuIndex, false, false);
    }

    static class SavedState extends BaseSavedState {
        int circleCenterYOffset;
        int ovalPadding;
        int ovalColor;
        int ovalStrokeColor;
        int ovalStrokeWidth;
        float moveDistanceFactor;
        double spanDegree;
        double minAutoRotateDegree;
        long horizontalTranslationAnimationDuration;
        long expandAnimationDuration;
        long rotateAnimationDuration;
        long collapseAnimationDuration;
        int selectedMenuIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads must follow the exact order and types of writeToParcel.
         */
        SavedState(Parcel in) {
            super(in);
            this.circleCenterYOffset = in.readInt();
            this.ovalPadding = in.readInt();
            this.ovalColor = in.readInt();
            this.ovalStrokeColor = in.readInt();
            this.ovalStrokeWidth = in.readInt();
            this.moveDistanceFactor = in.readFloat();
            this.spanDegree = in.readDouble();
            this.minAutoRotateDegree = in.readDouble();
            this.horizontalTranslationAnimationDuration = in.readLong();
            this.expandAnimationDuration = in.readLong();
            this.rotateAnimationDuration = in.readLong();
            this.collapseAnimationDuration = in.readLong();
            this.selectedMenuIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.circleCenterYOffset);
            out.writeInt(this.ovalPadding);
            out.writeInt(this.ovalColor);
            out.writeInt(this.ovalStrokeColor);
            out.writeInt(this.ovalStrokeWidth);
            out.writeFloat(this.moveDistanceFactor);
            out.writeDouble(this.spanDegree);
            out.writeDouble(this.minAutoRotateDegree);
            out.writeLong(this.horizontalTranslationAnimationDuration);
            out.writeLong(this.expandAnimationDuration);
            out.writeLong(this.rotateAnimationDuration);
            out.writeLong(this.collapseAnimationDuration);
            out.writeInt(this.selectedMenuIndex);
        }

        /**
         * Required by Parcelable so the framework can rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public String toString() {
            String str = "SavedState{";
            str += "circleCenterYOffset=" + circleCenterYOffset;
            str += ", ovalPadding=" + ovalPadding;
            str += ", ovalColor=" + ovalColor;
            str += ", ovalStrokeColor=" + ovalStrokeColor;
            str += ", ovalStrokeWidth=" + ovalStrokeWidth;
            str += ", moveDistanceFactor=" + moveDistanceFactor;
            str += ", spanDegree=" + spanDegree;
            str += ", minAutoRotateDegree=" + minAutoRotateDegree;
            str += ", horizontalTranslationAnimationDuration=" + horizontalTranslationAnimationDuration;
            str += ", expandAnimationDuration=" + expandAnimationDuration;
            str += ", rotateAnimationDuration=" + rotateAnimationDuration;
            str += ", collapseAnimationDuration=" + collapseAnimationDuration;
            str += ", selectedMenuIndex=" + selectedMenuIndex;
            str += "}";
            return str;
        }
    }

    /**
     * For inputs between -360 and 360, as differences of two atan2 angles are, the result is in
     * -180 to 180. Example: 350 gives -10, and -270 gives 90.
     */
    private double toCorrectedDegree(double degree) {
        double res = degree % 360;
        if (degree > 180) {
            res -= 360;
        } else if (degree < -180) {
            res += 360;
        }
        return res;
    }

    /**
     * isTouchIntercept is read only while disabled; onPreExpand fires on a down while collapsed;
     * onMenuSelect follows a reported change; onAnalyticsEvent receives a change-type code.
     */
    public interface OnModeCheckedChangeListener {

        boolean isTouchIntercept();

        void onPreExpand();

        void onCollapsed();

        void onMenuSelect(int index, boolean animate);

        void onAnalyticsEvent(int changeType);
    }


    /**
     * Reports only when a type has been set and the index differs from the last reported one.
     */
    private void setAnalyticsMode(int currentMode) {
        if (mModeChangeType == 0 || mLastSelectedMenuIndex == currentMode)
            return;
        if (mOnModeCheckedChangeListener != null) {
            mOnModeCheckedChangeListener.onAnalyticsEvent(mModeChangeType);
        }
    }
}
