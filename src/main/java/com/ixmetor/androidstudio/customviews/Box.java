/*
 * Holds plain state: BlurMultiAreaSelector reads and writes the package-private fields directly,
 * and setColor keeps the colour field and the border paint in step. The border is a 4-pixel stroke
 * with a black shadow.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixmetor.androidstudio.R;

/**
 * One selection box of BlurMultiAreaSelector: its place on the view, its corners in source
 * pixels (as drawn and as rotated), its resize handle, colour and state while it is touched.
 */
public class Box {
    int index;
    int color;
    final Paint borderPaint = new Paint();
    final Point position = new Point();
    final Point startOriginal = new Point();
    final Point endOriginal = new Point();
    final Point startRotated = new Point();
    final Point endRotated = new Point();
    final DrawableBitmap handle;
    /**
     * Both touch flags start false, so a new box stays idle until a touch sets one.
     */
    boolean resizing = false;
    boolean moving = false;

    Box(Context context, int color, int index) {
        this.index = index;
        handle = new DrawableBitmap(context, R.drawable.ic_arrow_bottom_right_white_24dp);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK);
        // Goes through setColor rather than the field, so the paint gets the colour as well.
        setColor(color);
    }

    void setColor(int color) {
        this.color = color;
        borderPaint.setColor(color);
    }
}
