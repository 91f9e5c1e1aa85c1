package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.ixmetor.androidstudio.AttrIds;
import com.shapes.view.ShapeImageView;
import com.syvilor.SvgParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renders an SVG to fill an area
 */
public class SVGImageView extends ShapeImageView {

    private int svgResourceId;

    public SVGImageView(Context context) {
        this(context, null);
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SVGImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Renders the SVG raw resource, or a black rectangle when none is set, to a {@link Bitmap}.
     *
     * @param dstWidth Dimensions of the rendered drawable
     * @param dstHeight Dimensions of the rendered drawable
     *
     * @return The rendered {@link Bitmap} of the desired dimensions.
     */
    public static Bitmap renderBitmap(Context context, int dstWidth,
                                      int dstHeight, int svgResourceId) {
        // Bitmap.createBitmap throws on a zero width or height, so callers must pass positive
        // sizes; a view not yet laid out reports 0.
        Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 0, the attribute default, means no SVG. The picture is parsed from the raw resource at
        // the target size on every call.
        if (svgResourceId > 0) {
            try (InputStream svg = context.getResources().openRawResource(svgResourceId)) {
                canvas.drawPicture(SvgParser.parse(svg, dstWidth, dstHeight).getPicture());
            } catch (IOException e) {
                // Only closing the resource stream throws it, after the picture is drawn.
            }
        } else {
            canvas.drawRect(new RectF(0, 0, dstWidth, dstHeight), paint);
        }
        return bitmap;
    }

    private void init(Context context, AttributeSet attributeSet, int defaultStyleAttr,
                      int defaultStyleRes) {
        final TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, AttrIds.Styleables.CustomShapeImageView,
                                               defaultStyleAttr, defaultStyleRes);
        svgResourceId = typedArray.getResourceId(1, 0);
        typedArray.recycle();
    }

    @Override
    public Bitmap getBitmap() {
        // Renders fresh at the current size on each call; nothing is cached.
        return renderBitmap(context, getWidth(), getHeight(), svgResourceId);
    }

    public void setSvgRawResourceId(int rawResourceId) {
        this.svgResourceId = rawResourceId;
        // Only invalidates; the new id takes effect the next time getBitmap runs.
        invalidate();
    }
}
