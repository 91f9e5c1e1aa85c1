/*
 * A SeekBar that paints its own track and highlights the span between the horizontal middle of the
 * view and the thumb, so progress reads as a distance from the centre in either direction. onDraw
 * lays down the full track in the disabled colour and the tinted span before the superclass draws
 * on top. onMeasure keeps at least 16 dp of padding on each side.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ixmetor.androidstudio.R;

public class RangeSeekBar extends SeekBar {
    private int disabledColor;
    private Paint paint;
    private Rect bounds;
    private int trackHeight;
    private int tintColor;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        bounds = new Rect();
        paint = new Paint();
        // From Android M the theme-aware getColor is called with no theme; older versions use the
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            disabledColor = getResources().getColor(R.color.seekbarProgressDisable, null);
            tintColor = getResources().getColor(R.color.imageDarkTintColor, null);
        } else {
            disabledColor = getResources().getColor(R.color.seekbarProgressDisable);
            tintColor = getResources().getColor(R.color.imageDarkTintColor);
        }
        trackHeight = (int) getResources().getDimension(R.dimen.seekbarProgressHeight);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The full track, trackHeight tall, is centred vertically between the left and right
        // padding.
        bounds.set(getPaddingLeft(), getMeasuredHeight() / 2 - trackHeight / 2, getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() / 2 + trackHeight / 2);
        paint.setColor(disabledColor);
        canvas.drawRect(bounds, paint);

        // Converts the thumb's bounds centre to view x by adding the left padding and taking off
        // the thumb offset.
        int progressX = getPaddingLeft() + getThumb().getBounds().centerX() - getThumbOffset();
        // The tint runs from the thumb to the middle when the thumb is left of it, and from the
        // middle to the thumb when it is right; with the thumb exactly in the middle, nothing is
        // tinted.
        if (getMeasuredWidth() / 2 > progressX) {
            bounds.set(progressX, getMeasuredHeight() / 2 - trackHeight / 2, getMeasuredWidth() / 2, getMeasuredHeight() / 2 + trackHeight / 2);
            paint.setColor(tintColor);
            canvas.drawRect(bounds, paint);
        }
        if (getMeasuredWidth() / 2 < progressX) {
            bounds.set(getMeasuredWidth() / 2, getMeasuredHeight() / 2 - trackHeight / 2, progressX, getMeasuredHeight() / 2 + trackHeight / 2);
            paint.setColor(tintColor);
            canvas.drawRect(bounds, paint);
        }
        // Drawn last, so the thumb sits above the custom track.
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int paddingLeft = getPaddingLeft(), paddingRight = getPaddingRight();

        float density = getResources().getDisplayMetrics().density;
        // The minimum is 16 dp on each side, for example 32 px at density 2; padding already above
        // that is kept.
        if (paddingLeft < 16 * density) paddingLeft = (int) (16 * density);
        if (paddingRight < 16 * density) paddingRight = (int) (16 * density);
        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
    }
}
