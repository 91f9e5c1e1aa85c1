/*
 * Hosts a single child and, when the device configuration is landscape, shows it turned by 270
 * degrees. onMeasure gives the child the parent's specs swapped and reports the child's size
 * swapped back. onLayout then gives the child a box of the swapped size, centred on the parent,
 * before the rotation takes effect. In portrait it clears any rotation and lays out as a plain
 * FrameLayout. Every addView overload rejects a second child, so both passes can rely on
 * getChildAt(0) being the only content.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TransposedLayout extends FrameLayout {

    public TransposedLayout(Context context) {
        super(context);
    }

    public TransposedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransposedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the resource configuration rather than comparing this view's own width and height.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Each overload guards itself because callers and inflation may use any of them; adding a
     * second child throws IllegalStateException.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("TransposedLayout can host only one direct child");
        }

        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("TransposedLayout can host only one direct child");
        }

        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("TransposedLayout can host only one direct child");
        }

        super.addView(child, params);
    }

    @Override
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("TransposedLayout can host only one direct child");
        }

        super.addView(child);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The rotation is set on every landscape layout pass, so it is reapplied after a switch
        // back from portrait.
        if (this.getChildCount() > 0 && isLandscape()) {
            final View host = getChildAt(0);

            host.setRotation(270.0f);
            // Centers a box of the swapped size on the parent center. For a 1920x1080 parent,
            // halfWidth=960 and halfHeight=540, giving (420,-420,1500,1500): 1080 wide and 1920
            // tall, which turns to fill 1920x1080 when rotated about its center.
            int halfWidth = (right - left) / 2;
            int halfHeight = (bottom - top) / 2;
            host.layout(halfWidth - halfHeight, halfHeight - halfWidth, halfWidth + halfHeight, halfWidth + halfHeight);
        } else {
            //fix rotation
            if (this.getChildCount() == 1) {
                final View host = getChildAt(0);
                host.setRotation(0.0f);
            }

            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.getChildCount() > 0 && isLandscape()) {
            final View host = getChildAt(0);
            // On a 1920x1080 parent the child is asked for 1080 wide and 1920 tall, and this view
            // then reports 1920x1080 from the child's measured height and width.
            host.measure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(host.getMeasuredHeight(), host.getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
