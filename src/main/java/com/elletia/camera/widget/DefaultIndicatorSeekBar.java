/*
 * Draws up to two small markers over a seek bar track: one at a "default" progress value and one
 * at an "assist" value. Each marker is shown only when its drawable is set and its enabled flag is
 * on. Values, drawables, size and vertical alignment come from styled attributes in the
 * constructor and can be changed by setters. onDraw lets the seek bar draw first and then paints
 * both markers over it, placing each horizontally at its value's share of getMax() across the
 * padded content width.
 */
package com.elletia.camera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.elletia.camera.R;

public class DefaultIndicatorSeekBar extends AppCompatSeekBar {

    private int mDefaultValue;
    private Drawable mDefaultIndicator;
    private int mDefaultIndicatorWidth;
    private int mDefaultIndicatorHeight;
    private int mDefaultIndicatorAlign;
    private boolean mDefaultIndicatorEnabled;

    private int mAssistValue;
    private Drawable mAssistIndicator;
    private boolean mAssistIndicatorEnabled;

    public DefaultIndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultIndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by raw index into the styleable array, so these indices must match
        // the declared attribute order. The array is recycled only after every value has been
        // copied out.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultIndicatorSeekBar);
        mDefaultValue = a.getInt(10, 0);
        mDefaultIndicator = a.getDrawable(3);
        mDefaultIndicatorWidth = a.getDimensionPixelOffset(9, 0);
        mDefaultIndicatorHeight = a.getDimensionPixelOffset(8, 0);
        mDefaultIndicatorAlign = a.getInt(4, 1);
        mDefaultIndicatorEnabled = a.getBoolean(7, false);

        mAssistValue = a.getInt(2, 0);
        mAssistIndicator = a.getDrawable(0);
        mAssistIndicatorEnabled = a.getBoolean(1, false);
        a.recycle();
    }

    /**
     * Does not call invalidate, so a new value shows on the next redraw.
     */
    public void setDefaultValue(int defaultValue) {
        mDefaultValue = defaultValue;
    }

    public void setAssistValue(int assistValue) {
        mAssistValue = assistValue;
    }

    public void setDefaultIndicatorAlign(int defaultIndicatorAlign) {
        mDefaultIndicatorAlign = defaultIndicatorAlign;
        invalidate();
    }

    public void setDefaultIndicatorEnabled(boolean defaultIndicatorEnabled) {
        mDefaultIndicatorEnabled = defaultIndicatorEnabled;
        invalidate();
    }

    public void setAssistIndicatorEnabled(boolean assistIndicatorEnabled) {
        mAssistIndicatorEnabled = assistIndicatorEnabled;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The markers are painted after the base drawing so they sit above the track and thumb.
        super.onDraw(canvas);
        drawDefaultIndicator(canvas);
        drawAssistIndicator(canvas);
    }

    private void drawDefaultIndicator(Canvas canvas) {
        if (mDefaultIndicator != null && mDefaultIndicatorEnabled) {
            int width = getWidth() - getPaddingStart() - getPaddingEnd();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            // A configured size of 0 means the drawable's intrinsic size is used. Odd sizes lose a
            // pixel when halved: 21 gives a half of 10 and bounds 20 wide.
            int indicatorWidth = mDefaultIndicatorWidth == 0 ? mDefaultIndicator.getIntrinsicWidth() : mDefaultIndicatorWidth;
            int indicatorHalfWidth = indicatorWidth / 2;

            int indicatorHeight = mDefaultIndicatorHeight == 0 ? mDefaultIndicator.getIntrinsicHeight() : mDefaultIndicatorHeight;
            int indicatorHalfHeight = indicatorHeight / 2;

            // Float division keeps fractional progress. With max 100, value 50 and a 400 px
            // content width, x is 200, so a 20 px marker spans 190 to 210 before the padding
            // shift.
            int x = (int) ((float) mDefaultValue / getMax() * width);
            int y;
            // Align 0 puts the marker's top at the canvas top, 2 puts its bottom at the content
            // height, and any other value centres it on half the content height.
            if (mDefaultIndicatorAlign == 0) {
                y = indicatorHalfHeight;
            } else if (mDefaultIndicatorAlign == 2) {
                y = height - indicatorHalfHeight;
            } else {
                y = height / 2;
            }
            mDefaultIndicator.setBounds(x - indicatorHalfWidth, y - indicatorHalfHeight, x + indicatorHalfWidth, y + indicatorHalfHeight);

            // Only the start padding is applied, by translation, so x is relative to the content
            // start while y is not shifted. Save and restore keep the translation from affecting
            // later drawing.
            canvas.save();
            canvas.translate(getPaddingStart(), 0);
            mDefaultIndicator.draw(canvas);
            canvas.restore();
        }
    }

    private void drawAssistIndicator(Canvas canvas) {
        if (mAssistIndicator != null && mAssistIndicatorEnabled) {
            int width = getWidth() - getPaddingStart() - getPaddingEnd();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            // The assist marker takes its size and alignment from the default marker's settings,
            // using its own intrinsic size only when no default drawable is set.
            int indicatorWidth = mDefaultIndicatorWidth == 0 ? (mDefaultIndicator != null ? mDefaultIndicator : mAssistIndicator).getIntrinsicWidth() : mDefaultIndicatorWidth;
            int indicatorHalfWidth = indicatorWidth / 2;

            int indicatorHeight = mDefaultIndicatorHeight == 0 ? (mDefaultIndicator != null ? mDefaultIndicator : mAssistIndicator).getIntrinsicHeight() : mDefaultIndicatorHeight;
            int indicatorHalfHeight = indicatorHeight / 2;

            // Same mapping as the default marker but with the assist value: max 100, assist 25 and
            // width 400 give x = 100.
            int x = (int) ((float) mAssistValue / getMax() * width);
            int y;
            if (mDefaultIndicatorAlign == 0) {
                y = indicatorHalfHeight;
            } else if (mDefaultIndicatorAlign == 2) {
                y = height - indicatorHalfHeight;
            } else {
                y = height / 2;
            }
            mAssistIndicator.setBounds(x - indicatorHalfWidth, y - indicatorHalfHeight, x + indicatorHalfWidth, y + indicatorHalfHeight);

            canvas.save();
            canvas.translate(getPaddingStart(), 0);
            mAssistIndicator.draw(canvas);
            canvas.restore();
        }
    }
}
