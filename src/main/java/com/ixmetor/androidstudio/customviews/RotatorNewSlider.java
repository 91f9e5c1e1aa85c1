/*
 * Draws a horizontal slider whose thumb runs along two track segments on either side of a centred
 * value label. Thumb position becomes an integer progress from -45 at the left end to 45 at the
 * right end, and any position over the label area snaps to 0. onSizeChanged derives all geometry
 * and the pixel-per-unit scale from the view size, so it must run before layoutThumb or
 * updateProgress can place the thumb meaningfully. Touch events clamp the finger to the view,
 * convert it to the thumb's left edge and pass it to updateProgress, which sets progress,
 * repositions the thumb through layoutThumb and notifies the listener. onDraw then paints the
 * tracks, the label, a highlight from the label to the thumb, the thumb and the indicator.
 */
package com.ixmetor.androidstudio.customviews;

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

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.AttrIds;

/**
 * Rotator style slider
 */
public class RotatorNewSlider extends View {

    /**
     * Null means no callbacks; set through setOnRotatorSliderTouchListener.
     */
    private OnRotatorSliderTouchListener touchListener = null;
    private Drawable thumbDrawable, indicatorDrawable;
    /**
     * Bounds of the text "-45" plus the degree symbol, measured once in init. Its width sizes the
     * label gap between the two track segments, and its height places the thumb above and the
     * indicator below the centre line.
     */
    private Rect textBounds;
    private Paint strokePaint, highlightPaint, textPaint;
    private int progress;
    /**
     * Geometry cached by onSizeChanged: trackStartX is the label's left edge, and textBaseline is
     * the y at which the label is drawn.
     */
    private int viewWidth, centerX, centerY, trackStartX, textBaseline;
    /**
     * pixelsPerDegree is the length of one track segment divided by 45; thumbGap is the space
     * between the label and each segment.
     */
    private float pixelsPerDegree, thumbGap;
    private String degreeSymbol;

    public RotatorNewSlider(Context context) {
        this(context, null);
    }

    public RotatorNewSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatorNewSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RotatorNewSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Calculate the value of slider based on x-position
     *
     * @param xPosition position of slider
     */
    private void updateProgress(int xPosition) {
        // Worked case with width 1000, label width 100, thumbGap 10 and thumb width 40:
        // pixelsPerDegree is 420/45, about 9.33. A touch at 300 arrives here as 280, which is
        // below the 420 limit, so progress becomes (int)(30 - 45) = -15.
        final int drawableCenterX = thumbDrawable.getIntrinsicWidth() / 2, drawableWidth =
                thumbDrawable.getIntrinsicWidth();
        int lowerLimit = drawableWidth / 2, labelGapStart =
                (int) (trackStartX - thumbGap), labelGapEnd =
                (int) (trackStartX + textBounds.width() + thumbGap), upperLimit =
                viewWidth - drawableWidth / 2;

        // Lower degree area
        if (xPosition >= lowerLimit - drawableCenterX && xPosition
                < labelGapStart - drawableCenterX) {
            // A left edge of 0 maps to -45, and a left edge of 45 * pixelsPerDegree, where the
            // thumb centre reaches the end of the left segment, maps to 0. The int cast truncates
            // toward zero.
            progress = (int) (xPosition / pixelsPerDegree - 45.0F);
        }

        // Center position
        if (xPosition >= labelGapStart - drawableCenterX && xPosition
                <= labelGapEnd - drawableCenterX) {
            xPosition = centerX - drawableCenterX;
            // Every left edge whose thumb centre lies over the label or its gaps snaps to 0;
            // resetPosition relies on this by passing the centred left edge.
            progress = 0;
        }

        // Higher degree area
        if (xPosition > labelGapEnd - drawableCenterX && xPosition
                <= upperLimit - drawableCenterX) {
            // Measured from where the thumb centre leaves the right gap, so the right segment also
            // spans 0 to 45. With the numbers above, a touch at 730 gives (710 - 540) / 9.33,
            // truncated to 18. A left edge outside all three ranges leaves progress unchanged.
            progress =
                    (int) ((xPosition - (labelGapEnd - drawableCenterX)) / pixelsPerDegree);
        }

        // The thumb is placed from the new progress, not from xPosition, so it lands on the spot
        // of the truncated value.
        layoutThumb();

        if (null != touchListener) {
            // Called on every update, even when progress did not change.
            touchListener.onProgressChanged(progress);
        }
    }

    private void init(Context context, AttributeSet attributeSet, int defaultStyleAttr,
                      int defaultStyleRes) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, AttrIds.Styleables.RotatorNewSlider,
                                              defaultStyleAttr, defaultStyleRes);
        thumbDrawable = typedArray.getDrawable(1);
        // setCallback together with verifyDrawable lets the thumb's own invalidations redraw this
        // view; the indicator gets no callback.
        thumbDrawable.setCallback(this);
        thumbDrawable.setState(getDrawableState());

        indicatorDrawable = typedArray.getDrawable(2);

        thumbGap = typedArray
                .getDimension(6, 10.0F);

        strokePaint = new Paint();
        strokePaint.setColor(
                typedArray.getColor(3,
                                    Color.GRAY));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(
                typedArray.getDimension(4,
                                        48.0F));
        strokePaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setColor(
                typedArray.getColor(5,
                                    Color.WHITE));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(
                typedArray.getDimension(4,
                                        48.0F));
        highlightPaint.setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label text uses the same colour attribute as the highlight line.
        textPaint.setColor(
                typedArray.getColor(5,
                                    Color.WHITE));
        textPaint.setTextSize(
                typedArray.getDimension(0,
                                        48.0F));

        degreeSymbol = getResources().getString(R.string.degree_symbol);
        textBounds = new Rect();
        // Measured for "-45" plus the symbol rather than for the current value, so the gap stays
        // fixed while the drawn label changes.
        textPaint.getTextBounds("-45" + degreeSymbol, 0,
                                ("-45" + degreeSymbol).length(),
                                textBounds);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Zero until onSizeChanged supplies real geometry.
        centerX = 0;
        centerY = 0;
        progress = 0;

        typedArray.recycle();
    }

    private void layoutIndicator() {
        final int drawableWidth = indicatorDrawable.getIntrinsicWidth(),
                drawableHeight = indicatorDrawable.getIntrinsicHeight();
        final int left = (int) (centerX - drawableWidth / 2f);
        final int top = (int) (centerY + textBounds.height() / 2f);
        final int right = left + drawableWidth;
        final int bottom = top + drawableHeight;
        indicatorDrawable.setBounds(left, top, right, bottom);
    }

    /**
     * setup slider drawable dimension and position based on current progress value
     */
    private void layoutThumb() {
        int drawableWidth = thumbDrawable.getIntrinsicWidth(),
                drawableHeight = thumbDrawable.getIntrinsicHeight();

        int positionX = 0;
        // Inverse of updateProgress: progress 0 centres the thumb over the label, and any other
        // value is pushed outward by the gap plus half the label width. With the numbers above,
        // -15 gives -140 - 60 = -200, plus 480, a left edge of 280.
        float x = progress * pixelsPerDegree;

        if (x < 0) {
            x = x - (thumbGap + textBounds.width() / 2);
        } else if (x > 0) {
            x = x + (thumbGap + textBounds.width() / 2);
        }

        positionX = (int) (x + (centerX - drawableWidth / 2));

        final int left = positionX;
        // The thumb sits above the label, with its bottom edge half the label height over the
        // centre line.
        final int top = centerY - drawableHeight - textBounds.height() / 2;
        final int right = left + drawableWidth;
        final int bottom = top + drawableHeight;
        thumbDrawable.setBounds(left, top, right, bottom);

        // move the background's hotspot bounds to the thumb
        Drawable background = getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background != null) {
            background.setHotspotBounds(left, top, right, bottom);
        }
    }

    public void resetPosition() {
        // The centred left edge falls inside the label range, so this sets progress to 0 and
        // notifies the listener.
        updateProgress(centerX - thumbDrawable.getIntrinsicWidth() / 2);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // drawable state changed
        final Drawable thumb = this.thumbDrawable;
        // Pushes the view's pressed state, set in onTouchEvent, into the thumb so a state-list
        // thumb can show it.
        thumb.setState(getDrawableState());
        invalidateDrawable(thumb);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        this.thumbDrawable.jumpToCurrentState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The left segment runs from half a thumb width in from the left edge to the gap before
        // the label; the right segment mirrors it.
        canvas.drawLine(thumbDrawable.getIntrinsicWidth() / 2, centerY, trackStartX - thumbGap,
                        centerY, strokePaint);
        canvas.drawText(progress + degreeSymbol, centerX, textBaseline, textPaint);
        final float rightCenterX = trackStartX + textBounds.width();
        canvas.drawLine(rightCenterX + thumbGap, centerY,
                        viewWidth - thumbDrawable.getIntrinsicWidth() / 2, centerY, strokePaint);

        // The highlight runs from the label-side end of the active segment to the thumb's
        // horizontal centre.
        if (progress != 0) {
            Rect rect = thumbDrawable.getBounds();
            if (progress > 0) {
                canvas.drawLine(trackStartX + textBounds.width() + thumbGap, centerY,
                                rect.left + thumbDrawable.getIntrinsicWidth() / 2, centerY,
                                highlightPaint);
            } else {
                canvas.drawLine(trackStartX - thumbGap, centerY,
                                rect.left + thumbDrawable.getIntrinsicWidth() / 2, centerY,
                                highlightPaint);
            }
        }

        thumbDrawable.draw(canvas);
        indicatorDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height fits the label plus twice the thumb height; width takes the spec size whatever
        // its mode.
        int desiredHeight = textBounds.height() + thumbDrawable.getIntrinsicHeight() * 2;
        setMeasuredDimension(desiredWidth, resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        viewWidth = newWidth;
        centerX = newWidth / 2;
        centerY = newHeight / 2;
        trackStartX = centerX - textBounds.width() / 2;
        textBaseline = centerY + textBounds.height() / 2;
        // Example: width 1000, label width 100, gap 10 and thumb width 40 give centerX 500,
        // trackStartX 450 and (450 - 10 - 20) / 45, about 9.33 pixels per unit.
        pixelsPerDegree = (trackStartX - thumbGap - thumbDrawable.getIntrinsicWidth() / 2) /
                                  45.0F;
        // Must follow the assignments above, since both layouts read them.
        layoutThumb();
        layoutIndicator();
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();

        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Setting pressed triggers drawableStateChanged, which updates the thumb's state.
                setPressed(true);
                if (null != touchListener) {
                    touchListener.onPressed();
                }
                // fall through

            case MotionEvent.ACTION_MOVE:

                // Clamps the finger so the whole thumb stays inside the view, then converts the
                // centre to the left edge that updateProgress expects.
                if (x < thumbDrawable.getIntrinsicWidth() / 2) {
                    x = thumbDrawable.getIntrinsicWidth() / 2;
                }
                if (x + thumbDrawable.getIntrinsicWidth() / 2 > viewWidth) {
                    x = viewWidth - thumbDrawable.getIntrinsicWidth() / 2;
                }

                x = x - thumbDrawable.getIntrinsicWidth() / 2;
                updateProgress(x);
                break;

            case MotionEvent.ACTION_UP:
                if (null != touchListener) {
                    // onReleased is sent only for ACTION_UP, not for a cancelled gesture; both
                    // clear the pressed state.
                    touchListener.onReleased();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;

            default:
                break;

        }

        Drawable background = getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background != null) {
            // For DOWN and MOVE the hotspot uses the clamped left edge; for other actions it uses
            // the raw touch x.
            background.setHotspot(x, y);
        }

        invalidate();
        // Consumes every event, so the slider keeps receiving the whole gesture.
        return true;
    }

    public void setOnRotatorSliderTouchListener(OnRotatorSliderTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == thumbDrawable;
    }

    /**
     * onPressed fires on ACTION_DOWN, onProgressChanged on each DOWN, MOVE and resetPosition, and
     * onReleased on ACTION_UP.
     */
    public interface OnRotatorSliderTouchListener {
        void onPressed();

        void onProgressChanged(int progress);

        void onReleased();
    }
}
