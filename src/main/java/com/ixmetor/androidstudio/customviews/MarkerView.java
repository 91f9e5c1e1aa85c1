/*
 * An image view that acts as a focusable, draggable marker and forwards its touch, key, focus and
 * draw events to one Listener. It keeps no position itself, leaving the listener to move the
 * marker. Touches report raw screen x values. D-pad left and right report a step size that grows
 * while a key is held.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MarkerView extends ImageView {
    /**
     * An interface for listening to changes to a {@link com.ixmetor.androidstudio.customviews.MarkerView}
     */
    public interface Listener {
        public void onPress(MarkerView marker, float xVal);

        public void onDrag(MarkerView marker, float xVal);

        public void onRelease(MarkerView marker);

        public void onCenterKey(MarkerView marker);

        public void onLeftKey(MarkerView marker, int offset);

        public void onRightKey(MarkerView marker, int offset);

        public void onKeyReleased();

        public void onFocused(MarkerView marker);

        public void onMarkerDrawn();
    }


    /**
     * Counts onKeyDown calls since the last key release, auto-repeats included, so held keys take
     * bigger steps.
     */
    private int keyRepeatCount;

    private Listener listener = null;


    //
    // Construction
    //

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that it receives D-pad key events.
        setFocusable(true);
        keyRepeatCount = 0;
    }

    //
    // Public methods
    //

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    //
    // Drawing
    //

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fires after the image itself has been drawn.
        if (listener != null) {
            listener.onMarkerDrawn();
        }
    }
    //
    // Focus
    //

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus is reported, and the listener hears of it before the superclass
        // handles the change.
        if (gainFocus && listener != null) {
            listener.onFocused(this);
        }

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    //
    // Key handling
    //

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyRepeatCount++;
        // The step grows with the square root of the count: count 1 gives sqrt(1) = 1, count 6
        // gives sqrt(1 + 3) = 2, count 16 gives sqrt(9) = 3.
        int keyRepeatOffset = (int) Math.sqrt(1 + (keyRepeatCount / 2));

        // Left, right and centre are consumed only when a listener is set; every other key, and
        // every key without a listener, goes to the superclass.
        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onLeftKey(this, keyRepeatOffset);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onRightKey(this, keyRepeatOffset);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.onCenterKey(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release resets the count, so the next press steps by 1 again.
        keyRepeatCount = 0;
        if (listener != null) {
            listener.onKeyReleased();
        }
        return super.onKeyUp(keyCode, event);
    }


    //
    // Handle movement
    //

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw x is in screen coordinates and does not depend on where the view sits. Returning
        // true keeps the whole gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) {
                    listener.onPress(this, event.getRawX());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onDrag(this, event.getRawX());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onRelease(this);
                }
                break;
        }
        return true;
    }
}
