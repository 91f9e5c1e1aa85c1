/*
 * Draws a ring with a draggable thumb and a number in the centre, and turns drags around the ring
 * into an integer value that can span several revolutions. onTouchEvent maps each touch to a
 * clockwise angle with angleAt and counts crossings of the seam in turns. It clamps the total
 * between minDegrees and maxDegrees and divides by six, so one full turn moves the value by 60.
 * updateAngle and updateThumb then place the thumb under the finger. onSizeChanged must run before
 * drawing, because it sets the centre and radius. Both the drawn number and the listener value are
 * value plus startOffset.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmetor.androidstudio.AttrIds;

public class CircularNumberPicker extends View {
    private Drawable thumb;

    /**
     * Net full revolutions past the seam at the left of the ring. A clockwise crossing raises it,
     * a counter-clockwise crossing lowers it, and it is pinned when a limit is passed.
     */
    private int turns;

    /**
     * Total rotation in degrees, turns * 360 plus the current angle, clamped to the range
     * minDegrees to maxDegrees.
     */
    private int rawDegrees;

    /**
     * The angleAt result of the previous touch sample, compared with the new one to detect seam
     * crossings and direction.
     */
    private int lastAngle;

    private boolean counterClockwise;

    /**
     * Limits are stored in degrees, six per value step: the default 720 allows values up to 120,
     * and -720 allows values down to -120.
     */
    private int maxDegrees;

    private int minDegrees;

    private int startOffset;

    /**
     * Step count relative to startOffset, equal to rawDegrees / 6 truncated toward zero, so -5
     * degrees gives 0.
     */
    private int value;

    private int strokeWidth;

    private Paint arcPaint;

    private int radius;

    private int centerY;

    private int centerX;

    /**
     * Thumb angle in radians, counter-clockwise from the positive x axis with y pointing up; 3.14
     * puts the thumb almost exactly at the left of the ring.
     */
    private double angle;

    private OnValueChangeListener listener;

    /**
     * Average of the six padding values, subtracted from the radius.
     */
    private int inset;

    private Paint textPaint;

    /**
     * Text appended after the number drawn in the centre.
     */
    private String displayChar;

    private Rect textBounds;

    public CircularNumberPicker(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircularNumberPicker(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    public CircularNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularNumberPicker(Context context) {
        this(context, null);
    }

    /**
     * Centres the thumb on the ring point at angle; sin is subtracted because screen y grows
     * downward, so angle 0 puts it at (centerX + radius, centerY). On Lollipop and later the
     * background hotspot bounds follow the thumb.
     */
    private void updateThumb() {
        int thumbWidth = thumb.getIntrinsicWidth();
        int thumbHeight = thumb.getIntrinsicHeight();
        int x = centerX + (int) (radius * Math.cos(angle))
                - thumbWidth / 2;
        int y = centerY - (int) (radius * Math.sin(angle))
                - thumbHeight / 2;
        thumb.setBounds(x, y, x + thumbWidth, y + thumbHeight);
        Drawable bg = getBackground();
        if (bg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bg.setHotspotBounds(x, y, x + thumbWidth, y + thumbHeight);
        }
    }

    private void notifyValueChanged(int value) {
        if (listener != null) {
            listener.onValueChanged(this, startOffset + value);
        }
    }

    /**
     * acos of x over the distance gives 0 to pi, and a point below the centre negates it, so the
     * result covers -pi to pi. The caller must keep the point off the exact centre, where the
     * distance is zero.
     */
    private void updateAngle(int xPos, int yPos) {
        int xc = xPos - centerX;
        int yc = centerY - yPos;
        angle = Math.acos(xc
                / Math.sqrt(Math.pow(xc, 2) + Math.pow(yc, 2)));
        if (yc < 0) {
            angle = -angle;
        }
        this.updateThumb();
    }

    /**
     * Whole degrees clockwise from the left: 0 at the left, 90 at the top, 180 at the right, 270
     * at the bottom, and rising toward 360 on the way back. Each branch takes atan of one
     * quadrant's offsets, so a point straight above the centre gives 90 + atan(0) = 90. Only the
     * centre point matches no branch and throws.
     */
    private int angleAt(int x, int y) {

        int progress;

        if (x >= centerX && y < centerY) {
            progress = 90 + (int) Math.toDegrees(Math
                    .atan((double) (x - centerX)
                            / (double) (centerY - y)));
        } else if (x > centerX && y >= centerY) {
            progress = 180 + (int) Math.toDegrees(Math
                    .atan((double) (y - centerY)
                            / (double) (x - centerX)));
        } else if (x <= centerX && y > centerY) {
            progress = 270 + (int) Math.toDegrees(Math
                    .atan((double) (centerX - x)
                            / (double) (y - centerY)));
        } else if (x < centerX && y <= centerY) {
            progress = (int) Math.toDegrees(Math
                    .atan((double) (centerY - y)
                            / (double) (centerX - x)));
        } else {
            throw new IllegalArgumentException();
        }
        return progress;
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Attributes are read by index: 0 text size, 1 thumb, 2 ring colour, 3 stroke width, 4
        // text colour, 5 shadow colour.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleables.CircularNumberPicker, defStyle, defStyleRes);
        thumb = array.getDrawable(1);
        // With this view as its callback, the thumb's invalidations redraw the view;
        // verifyDrawable accepts them.
        thumb.setCallback(this);
        thumb.setState(getDrawableState());

        strokeWidth = (int) array.getDimension(3, 10f);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(array.getColor(2, Color.GRAY));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(array.getColor(4, Color.WHITE));
        textPaint.setTextSize(array.getDimension(0, 48f));
        textPaint.setShadowLayer(5, 2, 2, array.getColor(5, Color.BLACK));
        textBounds = new Rect();

        // The starting state is value 0 with the thumb at the left, which angleAt also calls 0
        // degrees, so the first drag compares against a matching angle.
        lastAngle = 0;
        rawDegrees = 0;
        maxDegrees = 120 * 6;
        minDegrees = -120 * 6;
        turns = 0;
        value = 0;
        startOffset = 0;
        angle = 3.14;
        displayChar = "";
        counterClockwise = false;

        // With all six paddings at 12 px the inset is 72 / 6 = 12.
        inset = (getPaddingLeft() + getPaddingRight() + getPaddingBottom()
                + getPaddingTop() + getPaddingEnd() + getPaddingStart()) / 6;
        array.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        thumb.setState(getDrawableState());
        invalidateDrawable(thumb);
    }

    public int getProgress() {
        return value + startOffset;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        thumb.jumpToCurrentState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, arcPaint);
        textPaint.getTextBounds(value+startOffset+displayChar, 0, (value+startOffset+displayChar).length(), textBounds);
        // drawText takes a baseline, so adding half the text height puts the number roughly
        // centred vertically.
        canvas.drawText(value+startOffset+displayChar, centerX, centerY + (textBounds.height()/2), textPaint);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Spec modes are ignored, and 400 x 600 becomes 400 x 400.
        int size = (width > height) ? height : width;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int min = w > h ? h : w;
        int top = 0;
        int left = 0;
        int bottom = 0 + min;
        int right = 0 + min;

        top = top + (h - min) / 2;
        left = left + (w - min) / 2;
        bottom = bottom + (h - min) / 2;
        right = right + (w - min) / 2;

        // For 400 x 600: left 0, right 400, bottom 500, so centerX is 0 + 200 = 200 and centerY is
        // 250 + 50 = 300. The radius keeps half the stroke and the inset inside that square.
        centerX = (w - right) / 2 + right / 2;
        centerY = bottom / 2 + (h - bottom) / 2;
        radius = (right - left) / 2 - strokeWidth / 2 - inset;

        // The thumb bounds depend on the new centre and radius.
        updateThumb();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int xPos = (int) event.getX();
        int yPos = (int) event.getY();
        switch (event.getAction()) {
            // No break here: the down event falls through, so the first touch already moves the
            // value.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
            case MotionEvent.ACTION_MOVE:
                if (xPos == centerX && yPos == centerY) break; // no angle at the very centre
                int deg = angleAt(xPos, yPos);
                // A jump of more than 180 degrees means the seam was crossed. From 350 to 10, d is
                // -340, a clockwise crossing that raises turns; from 10 to 350, d is +340 and
                // turns drops.
                int d = deg - lastAngle;
                if (d < -180) {
                    turns++;
                } else if (d > 180) {
                    turns--;
                }
                // counterClockwise is true when the finger is moving counter-clockwise, including a
                // backwards crossing of the seam.
                if ((d > -180 && d < 0) || d > 180) {
                    counterClockwise = true;
                } else {
                    counterClockwise = false;
                }
                lastAngle = deg;
                rawDegrees = angleAt(xPos, yPos) + (turns * 360);

                // Past the upper limit while moving clockwise, turns is reset so that rawDegrees
                // lands at or above maxDegrees and is then clamped. With max 600 and deg 250,
                // turns becomes 1 and rawDegrees 610, clamped to 600.
                if (rawDegrees > maxDegrees && !counterClockwise) {
                    if (deg < maxDegrees % 360) {
                        turns = maxDegrees / 360 + 1;
                    } else {
                        turns = maxDegrees / 360;
                    }

                }
                // Java's % keeps the sign, so a min of -600 gives -240 + 360 = 120. A deg above
                // 120 sets turns to -1 - 2 = -3, otherwise -2, and either way rawDegrees ends at
                // or below minDegrees.
                if (rawDegrees < minDegrees && counterClockwise) {
                    if (deg > (minDegrees % 360) + 360) {
                        turns = minDegrees / 360 - 2;
                    } else {
                        turns = minDegrees / 360 - 1;
                    }
                }

                rawDegrees = (turns * 360) + deg;
                if (rawDegrees > maxDegrees) {
                    rawDegrees = maxDegrees;
                }
                if (rawDegrees < minDegrees) {
                    rawDegrees = minDegrees;
                }
                // Six degrees per step, so 600 degrees gives 100.
                value = (rawDegrees) / 6;
                notifyValueChanged(value);
                // The thumb follows the finger, not the clamped value, so it keeps moving past a
                // limit.
                updateAngle(xPos, yPos);
                break;
            // No break here: release performs a click, then falls through to clear the pressed
            // state.
            case MotionEvent.ACTION_UP:
                performClick();
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        Drawable bg = getBackground();
        if (bg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bg.setHotspot(xPos, yPos);
        }
        invalidate();
        return true;
    }

    public void setDisplayChar(String displayChar) {
        this.displayChar = displayChar;
    }

    /**
     * Stored in degrees; call before setStartProgress, because that call shifts the stored limits.
     */
    public void setMax(int maxValue) {
        this.maxDegrees = maxValue * 6;
    }

    public void setMin(int minValue) {
        this.minDegrees = minValue * 6;
    }

    public void setOnCircularNumberPickerValueChangeListener(
            OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows startProgress with the thumb at the left and lowers the degree limits by the same
     * amount. For example, min 0, max 100 and start 20 give an internal range of -20 to 80, shown
     * as 0 to 100. Each call subtracts again from the current limits.
     */
    public void setStartProgress(int startProgress) {
        this.startOffset = startProgress;
        this.minDegrees = minDegrees - (startOffset * 6);
        this.maxDegrees = maxDegrees - (startOffset * 6);
        angle = 3.14;
        lastAngle = 0;
        rawDegrees = 0;
        turns = 0;
        value = 0;
        updateThumb();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts the thumb, whose callback is this view, so its invalidations trigger redraws.
        return super.verifyDrawable(who) || who == thumb;
    }

    public interface OnValueChangeListener {
        void onValueChanged(CircularNumberPicker circularNumberPicker, int value);
    }
}
