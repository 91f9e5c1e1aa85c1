/*
 * Lets the user drag a start point across a view whose touch coordinates are scaled to a separate
 * content size, and reports the point to a TouchChangedListener. The first onDraw records the
 * view's measured size and zeroes the point, and touches are ignored until then. Each press or
 * move converts the touch position to content coordinates using the ratio of content size to view
 * size. A press inside the viewBounds rectangle anchored at the point starts a drag that keeps the
 * grab offset. Release or cancel ends the drag and notifies the listener.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TextPositionSelector extends View {
    /**
     * Distance in view pixels between the press and the rectangle's top-left corner; it is
     * subtracted during a drag so the point does not jump to the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    protected TouchChangedListener touchListener = null;

    private boolean active = false;
    private boolean dragging = false;
    private boolean initialized = false;
    /**
     * View size used as the divisor of the scale; set from the measured size on the first draw and
     * replaceable through setViewSize.
     */
    private double measuredHeight;
    private double measuredWidth;
    /**
     * Size of the draggable rectangle in content units; while it is null, presses never start a
     * drag and the point just follows the finger.
     */
    private Rect viewBounds = null;
    private Point startPoint;
    private float contentWidth;
    private float contentHeight;

    public TextPositionSelector(Context context) {
        super(context);
        setFocusable(true);
        startPoint = new Point();
        contentWidth = 0;
        contentHeight = 0;
    }

    public TextPositionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        startPoint = new Point();
        contentWidth = 0;
        contentHeight = 0;
    }

    public TextPositionSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        startPoint = new Point();
        contentWidth = 0;
        contentHeight = 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TextPositionSelector(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        setFocusable(true);
        startPoint = new Point();
        contentWidth = 0;
        contentHeight = 0;
    }

    private void notifyTouchStart() {
        if (touchListener != null) {
            touchListener.onTouchStart();
        }
    }

    private void notifyPositionChanged(Point start) {
        if (touchListener != null) {
            touchListener.onPositionChanged(start);
        }
    }

    private void notifyTouchEnd() {
        if (touchListener != null) {
            touchListener.onTouchEnd();
        }
    }

    /**
     * Content size in the same units as startPoint; while it stays zero both scales are zero and
     * every touch maps the point to (0,0).
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    /**
     * A call made before the first onDraw is overwritten there by the measured size.
     */
    public void setViewSize(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    /**
     * Returns the live point, which later touches update in place; the listener receives this same
     * instance.
     */
    public Point getStart() {
        return startPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            initialized = true;
            measuredWidth = this.getMeasuredWidth();
            measuredHeight = this.getMeasuredHeight();
            startPoint.x = 0;
            startPoint.y = 0;
        }
    }


    public boolean onTouchEvent(MotionEvent event) {
        // Events before the first draw are dropped, but true is still returned so the view keeps
        // receiving the gesture.
        if (initialized) {
            final int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Content units per view pixel, e.g. content 2000 wide on a 1000-pixel view gives
            // xScale 2.
            double xScale = contentWidth / measuredWidth;
            double yScale = contentHeight / measuredHeight;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Hit-tests the rectangle in view pixels: with xScale 2, startPoint.x 600 and
                    // a 400-wide rectangle, x must lie in (300, 500].
                    if (viewBounds != null &&
                            (x > (startPoint.x / xScale) && x <= ((startPoint.x + viewBounds.width()) / xScale)) &&
                            (y > (startPoint.y / yScale) && y <= ((startPoint.y + viewBounds.height()) / yScale))) {
                        dragging = true;
                        // Pressing at x 350 in that example stores 50, so the move step below uses
                        // x 300 and startPoint.x stays 600.
                        dragOffsetX = (int) (x - (startPoint.x / xScale));
                        dragOffsetY = (int) (y - (startPoint.y / yScale));
                    }
                    notifyTouchStart();
                    // a press moves the start point just like a move does

                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        x -= dragOffsetX;
                        y -= dragOffsetY;
                    }

                    // Truncates the scaled position to whole content units; without a drag this
                    // puts the point under the finger.
                    startPoint.x = (int) (x * xScale);
                    startPoint.y = (int) (y * yScale);
                    notifyPositionChanged(startPoint);
                    break;

                case MotionEvent.ACTION_UP:
                    notifyTouchEnd();
                    dragging = false;
                    // Only release reports a click; cancel ends the gesture without one.
                    performClick();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A parent took the gesture: it ends here, without a click.
                    notifyTouchEnd();
                    dragging = false;
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public void setOnTouchChangedListener(TouchChangedListener listener) {
        touchListener = listener;
    }

    public void setViewBounds(Rect bounds) {
        viewBounds = bounds;
    }

    public interface TouchChangedListener {
        void onTouchStart();

        void onPositionChanged(Point point);

        void onTouchEnd();
    }
}
