/*
 * Draws a horizontal strip of mode names with the selected one centred and bold, plus a fixed dot
 * below the centre, and switches modes by tap or horizontal fling. Two parallel lists hold the
 * items: mModeItems holds the rectangles that are drawn and hit-tested, and mTempItems holds
 * clones whose rectangles are the target layout computed by measureModeItems. A mode change
 * recomputes the targets, then a 400 ms animator drives translate to move each drawn rectangle
 * toward its clone, redrawing each frame. init must supply the items, the current mode and the
 * listener before the view is sized, drawn or touched.
 */
package com.elletia.camera.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elletia.camera.R;
import com.elletia.camera.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * 主模式选择器
 */
public class MainModeSelector extends View {

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The value runs linearly from 0 to 1 and is passed to translate as the share of the remaining
     * gap to close.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1.0f);
    private List<ModeItem> mModeItems;
    private List<ModeItem> mTempItems;
    private GestureDetector mGestureDetector;
    private ModeItem mCurrentMode;
    private float mTextSize;
    private float mPadding;
    private float mIndicatorRadius;
    private float mIndicatorPadding;
    private boolean mAutoChangeMode;
    private OnMainModeChangeListener mOnModeChangeListener;

    public MainModeSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainModeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainModeSelector);

        // Attributes are read by index into the styleable array; the defaults given to
        // getDimension are raw pixels.
        mTextSize = typedArray.getDimension(0, 15);
        mPadding = typedArray.getDimension(1, 10);
        mIndicatorRadius = typedArray.getDimension(5, 10);
        mIndicatorPadding = typedArray.getDimension(4, 10);
        mAutoChangeMode = typedArray.getBoolean(2, true);
        int indicatorColor = typedArray.getColor(3, Color.WHITE);

        typedArray.recycle();

        mIndicatorPaint.setStyle(Paint.Style.FILL);
        mIndicatorPaint.setColor(indicatorColor);

        mGestureDetector = new GestureDetector(context, new OnGestureListener());

        mAnimator.addUpdateListener(new AnimatorUpdateListener());
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(400);

        // In the layout editor no caller runs init, so sample items are supplied to give the
        // preview something to lay out and draw.
        if (isInEditMode()) {
            List<ModeItem> modeItems = new ArrayList<>();

            ModeItem professionPhotoModeItem = new ModeItem("专业", 0);
            ModeItem photoModeItem = new ModeItem("照片", 1);
            ModeItem videoModeItem = new ModeItem("视频", 2);

            modeItems.add(professionPhotoModeItem);
            modeItems.add(photoModeItem);
            modeItems.add(videoModeItem);

            init(modeItems, photoModeItem, new OnMainModeChangeListener() {
                @Override
                public boolean onTouchEvent() {
                    // 不拦截事件
                    return false;
                }

                @Override
                public void onMainModePressed(ModeItem modeItem) {

                }

                @Override
                public void onMainModeChanged(ModeItem modeItem) {

                }
            });
        }
    }

    public ModeItem getCurrentMode() {
        return mCurrentMode;
    }

    private void onModePressed(ModeItem modeItem) {
        mOnModeChangeListener.onMainModePressed(modeItem);
    }

    /**
     * Picking the current mode again does nothing, which also covers flings past either end, where
     * getNextMode or getPreviousMode return the current item. With auto change off, the new mode
     * is bold at once but the strip stays put until startModeChange runs the animation.
     */
    private void onModeChanged(ModeItem modeItem) {
        if (modeItem == mCurrentMode) {
            return;
        }

        mCurrentMode = modeItem;
        measureModeItems(mModeItems.indexOf(modeItem));
        mOnModeChangeListener.onMainModeChanged(modeItem);
        if (mAutoChangeMode) {
            startModeChange();
        }
    }

    public void startModeChange() {
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come straight from the specs whatever their mode, so wrap_content fills whatever
        // space the parent offers.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change recomputes the targets and snaps to them with fraction 1 instead of
        // animating.
        measureModeItems(mModeItems.indexOf(mCurrentMode));
        translate(1f);
    }

    /**
     * Lays out target rects in mTempItems only. The item at currentIndex is centred horizontally,
     * earlier items go edge to edge leftward and later ones rightward, each as wide as its text
     * plus padding on both sides and as tall as the view. A 1080 px view with 60 px text and 10 px
     * padding gives a current rect of 500 to 580, and a previous name 40 px wide then spans 440 to
     * 500.
     */
    private void measureModeItems(int currentIndex) {
        // 当前View的宽高都存在时，才进行测量
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // 模式项目信息为空时，不进行测量
        if (mTempItems == null || mTempItems.isEmpty()) {
            return;
        }

        mTextPaint.setTextSize(mTextSize);

        ModeItem modeItem = mTempItems.get(currentIndex);
        float left = getWidth() / 2.0f;
        float width = mTextPaint.measureText(modeItem.getName()) + mPadding * 2;
        left -= width / 2.0f;
        float right = left + width;
        float top = 0f;
        float bottom = top + getHeight();
        modeItem.setRectF(left, top, right, bottom);

        // 向前找
        if (currentIndex > 0) {
            for (int i = currentIndex - 1; i >= 0; i--) {
                ModeItem previousModeItem = mTempItems.get(i);
                width = mTextPaint.measureText(previousModeItem.getName()) + mPadding * 2;
                left -= width;
                previousModeItem.setRectF(left, top, left + width, bottom);
            }
        }

        // 向后找
        if (currentIndex < mTempItems.size() - 1) {
            for (int i = currentIndex + 1; i < mTempItems.size(); i++) {
                ModeItem nextModeItem = mTempItems.get(i);
                width = mTextPaint.measureText(nextModeItem.getName()) + mPadding * 2;
                left = right;
                right = left + width;
                nextModeItem.setRectF(left, top, right, bottom);
            }
        }
    }

    /**
     * Moves each drawn rect by the given fraction of its current distance to the matching clone,
     * so index i must be the same item in both lists. Because the gap is measured afresh each
     * frame, motion is front-loaded: with a 100 px gap, an update at 0.5 moves 50 px and leaves
     * 50, and the final update at 1 closes whatever remains exactly.
     */
    private void translate(float fraction) {
        for (int i = 0; i < mModeItems.size(); i++) {
            ModeItem currentItem = mModeItems.get(i);
            ModeItem tempItem = mTempItems.get(i);
            float left = (tempItem.getRectF().left - currentItem.getRectF().left) * fraction;
            float top = (tempItem.getRectF().top - currentItem.getRectF().top) * fraction;
            float right = (tempItem.getRectF().right - currentItem.getRectF().right) * fraction;
            float bottom = (tempItem.getRectF().bottom - currentItem.getRectF().bottom) * fraction;
            currentItem.getRectF().left += left;
            currentItem.getRectF().top += top;
            currentItem.getRectF().right += right;
            currentItem.getRectF().bottom += bottom;
        }
    }

    private ModeItem getNextMode() {
        // Clamped to the last index, so at the end of the list the current mode comes back;
        // getPreviousMode clamps to 0 the same way.
        int index = Math.min(mModeItems.indexOf(mCurrentMode) + 1, mModeItems.size() - 1);
        return mModeItems.get(index);
    }

    private ModeItem getPreviousMode() {
        int index = Math.max(mModeItems.indexOf(mCurrentMode) - 1, 0);
        return mModeItems.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int defaultColor = Color.WHITE;
        mTextPaint.setColor(defaultColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextSize(mTextSize);

        float textY = getTextY();
        for (int i = 0; i < mModeItems.size(); i++) {
            ModeItem modeItem = mModeItems.get(i);
            // The selected item is bold at full alpha; the others use alpha 153, which is 255
            // times 0.6.
            if (modeItem == mCurrentMode) {
                mTextPaint.setFakeBoldText(true);
                mTextPaint.setAlpha(255);
            } else {
                mTextPaint.setFakeBoldText(false);
                mTextPaint.setAlpha((int) (255 * 0.6f));
            }

            float textX = modeItem.getRectF().centerX();
            canvas.drawText(modeItem.getName(), textX, textY, mTextPaint);
        }

        // draw indicator
        float cx = getWidth() / 2;
        // The dot stays at the horizontal centre with its bottom on the view's bottom edge; the
        // names slide under it.
        float cy = getHeight() - mIndicatorRadius;
        canvas.drawCircle(cx, cy, mIndicatorRadius, mIndicatorPaint);
    }

    /**
     * -top/2 - bottom/2 is the distance from the middle of the font box to the baseline, so adding
     * it to the view centre centres the text, and mIndicatorPadding then lifts it to leave room
     * for the dot. With top -20, bottom 5, height 100 and padding 10, the result is 50 + 7.5 - 10
     * = 47.5.
     */
    private float getTextY() {
        mTextPaint.setTextSize(mTextSize);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float viewCenterY = getHeight() / 2f;
        float contentCenterY = -fontMetrics.top / 2 - fontMetrics.bottom / 2;
        float indicatorOffsetY = mIndicatorPadding;
        return viewCenterY + contentCenterY - indicatorOffsetY;
    }

    /**
     * The lists are kept by reference. Clones are taken in list order so that mTempItems lines up
     * with mModeItems, and measuring then translating with 1 puts the drawn rects straight onto
     * their targets without animation.
     */
    public void init(List<ModeItem> modeItems, ModeItem modeItem, OnMainModeChangeListener onModeChangeListener) {
        mModeItems = modeItems;
        mCurrentMode = modeItem;
        mOnModeChangeListener = onModeChangeListener;

        mTempItems = new ArrayList<>();
        for (ModeItem item : mModeItems) {
            try {
                // clone gives each copy its own RectF, so measuring targets never moves the drawn
                // rects directly.
                mTempItems.add((ModeItem) item.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        measureModeItems(mModeItems.indexOf(mCurrentMode));
        translate(1f);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The listener is asked first on every event; returning true consumes it and skips tap and
        // fling detection entirely.
        if (mOnModeChangeListener.onTouchEvent()) {
            return true;
        } else {
            return mGestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Selects the item whose tag equals the given one and animates to it whatever mAutoChangeMode
     * is, without calling the listener. An already current or unmatched tag changes nothing.
     */
    public void travelByTag(String tag) {
        for (int i = 0; i < mModeItems.size(); i++) {
            ModeItem modeItem = mModeItems.get(i);
            if (modeItem.mTag.equals(tag)) {
                if (modeItem == mCurrentMode) {
                    return;
                }

                mCurrentMode = modeItem;
                measureModeItems(mModeItems.indexOf(mCurrentMode));
                mAnimator.start();
                return;
            }
        }
    }

    public interface OnMainModeChangeListener {

        boolean onTouchEvent();

        void onMainModePressed(ModeItem modeItem);

        void onMainModeChanged(ModeItem modeItem);

    }

    public static class ModeItem implements Cloneable {

        private RectF mRectF = new RectF();
        private String mName;
        private String mTag;
        private int mId;

        public ModeItem(String name, int id) {
            // Names are upper-cased at construction using the default locale. This constructor
            // leaves the tag null; the tag constructor leaves the id 0.
            mName = name.toUpperCase();
            mId = id;
        }

        public ModeItem(String name, String tag) {
            mName = name.toUpperCase();
            mTag = tag;
        }

        private void setRectF(float left, float top, float right, float bottom) {
            mRectF.set(left, top, right, bottom);
        }

        public String getName() {
            return mName;
        }

        public String getTag() {
            return mTag;
        }

        private RectF getRectF() {
            return mRectF;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            ModeItem modeItem = (ModeItem) super.clone();
            modeItem.mName = mName;
            modeItem.mTag = mTag;
            modeItem.mId = mId;
            modeItem.mRectF = new RectF(mRectF);
            return modeItem;
        }
    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector keep tracking the gesture so that tap
            // and fling callbacks can follow.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are ignored while rects are mid-animation. The first rect containing the point
            // wins, and the switch type is recorded for analytics before the change.
            if (mAnimator.isRunning()) {
                return false;
            }

            float x = e.getX();
            float y = e.getY();
            for (int i = 0; i < mModeItems.size(); i++) {
                ModeItem modeItem = mModeItems.get(i);
                if (modeItem.getRectF().contains(x, y)) {
                    Analytics.INSTANCE.putString("switch_type", "点击按钮");
                    onModeChanged(modeItem);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Unlike the tap handler, this reports every rect that contains the point rather than
            // stopping at the first.
            if (mAnimator.isRunning()) {
                return;
            }

            float x = e.getX();
            float y = e.getY();
            for (int i = 0; i < mModeItems.size(); i++) {
                ModeItem modeItem = mModeItems.get(i);
                if (modeItem.getRectF().contains(x, y)) {
                    onModePressed(modeItem);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mAnimator.isRunning()) {
                return false;
            }

            // Only the horizontal distance between the two events counts, not velocity. A
            // rightward swipe of at least 150 px moves to the previous mode and a leftward one to
            // the next.
            float dx = e2.getX() - e1.getX();
            final float minSlide = 150f;// 有效滑动距离

            if (Math.abs(dx) >= minSlide) {
                Analytics.INSTANCE.putString("switch_type", "滑动");
                if (dx > 0) {// 向右滑
                    onModeChanged(getPreviousMode());
                } else {// 向左滑
                    onModeChanged(getNextMode());
                }
                return true;
            }
            return false;
        }

    }

    private class AnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame moves the rects one step and requests a redraw.
            float fraction = (float) animation.getAnimatedValue();

            translate(fraction);
            invalidate();
        }
    }

}
