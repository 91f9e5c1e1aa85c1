/*
 * Rounds an ImageView's image by converting each drawable it receives into a RoundedDrawable,
 * which paints the bitmap through a shader clipped to a rounded-rectangle or oval path. The
 * setImage methods route through RoundedDrawable.convertDrawable or fromBitmap, and
 * applyToDrawable then copies the view's scale type, corner radii and oval flag into the result.
 * init reads those values from attributes, along with a measure mode that onMeasure uses to force
 * a square or half-height shape. RoundedDrawable computes its drawing rectangle from the canvas
 * clip on its first draw and caches it until onConfigurationChanged clears boundsApplied. Layer
 * drawables are converted layer by layer in place.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixmetor.androidstudio.AttrIds;
import com.ixmetor.androidstudio.data.Logger;

/**
 * Selectively rounds the corners of an ImageView based on input parameters
 */
public class SelectableRoundedImageView extends ImageView {

    /**
     * The scale type attribute picks an entry by position; a negative value, the default, leaves
     * the scale type as it is.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    /**
     * The last id loaded through setImageResource. It is zeroed whenever an image arrives another
     * way, so the same id can be loaded again afterwards.
     */
    private int resourceId = 0;
    /**
     * 0 makes the view square from the width spec, 1 sets the height to half the width, and 2
     * makes it square from the height spec; other values leave measuring to ImageView.
     */
    private int measureMode = 0;

    private Drawable roundedDrawable;

    /**
     * Eight values in the order Path.addRoundRect expects: x and y radius for top-left, top-right,
     * bottom-right and bottom-left.
     */
    private float[] cornerRadii =
            new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    /**
     * Mirrors the value given to setScaleType; getScaleType returns this field rather than the
     * superclass value.
     */
    private ScaleType scaleType = ScaleType.CENTER;

    private boolean oval = false;

    public SelectableRoundedImageView(Context context) {
        this(context, null);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private Drawable loadDrawable() {
        Drawable drawable = null;
        if (getResources() != null) {
            if (0 != resourceId) {
                try {
                    drawable = ContextCompat.getDrawable(getContext(), resourceId);
                } catch (Resources.NotFoundException e) {
                    Logger.logWarning("SelectableRoundedImageView",
                                      "Unable to find resource: " + resourceId +
                                              e.toString());
                    // Don't try again.
                    resourceId = 0;
                }
            }
            // Runs even when no drawable was found; convertDrawable then returns null, which
            // clears the image.
            drawable = RoundedDrawable.convertDrawable(drawable, getResources());
        }
        return drawable;
    }

    private void init(Context context, AttributeSet attributeSet, int defaultStyleAttr,
                      int defaultStyleRes) {
        final TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, AttrIds.Styleables.SelectableRoundedImageView,
                                               defaultStyleAttr, defaultStyleRes);
        int index = typedArray.getInt(0, -1);

        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        float cornerRadiusTopLeft =
                (float) typedArray.getDimensionPixelSize(3, 0), cornerRadiusTopRight =
                (float) typedArray.getDimensionPixelSize(6, 0), cornerRadiusBottomLeft =
                (float) typedArray.getDimensionPixelSize(2, 0), cornerRadiusBottomRight =
                (float) typedArray.getDimensionPixelSize(5, 0);

        // A negative radius in the attributes aborts construction with IllegalArgumentException.
        if (cornerRadiusTopLeft < 0 || cornerRadiusTopRight < 0 || cornerRadiusBottomLeft < 0 ||
                cornerRadiusBottomRight < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        }

        // Each corner uses the same value as its x and y radius, giving circular corners.
        cornerRadii = new float[]{cornerRadiusTopLeft, cornerRadiusTopLeft, cornerRadiusTopRight, cornerRadiusTopRight, cornerRadiusBottomRight, cornerRadiusBottomRight, cornerRadiusBottomLeft, cornerRadiusBottomLeft};

        measureMode = typedArray.getInt(1, 0);

        oval = typedArray.getBoolean(4, false);

        typedArray.recycle();

        // Applies the values just read to a drawable that may already be installed; with none set
        // it does nothing.
        applyToDrawable();
    }

    private void applyToDrawable() {
        // Only a RoundedDrawable carries these settings; a LayerDrawable, or a drawable that
        // failed conversion, keeps none of them.
        if (roundedDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) roundedDrawable).setScaleType(scaleType);
            ((RoundedDrawable) roundedDrawable).setCornerRadii(cornerRadii);
            ((RoundedDrawable) roundedDrawable).setOval(oval);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Makes the drawable recompute its clip-based bounds, and for FIT_XY its shader matrix, on
        // the next draw.
        if (roundedDrawable != null && roundedDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) roundedDrawable).boundsApplied = false;
        }
        super.onConfigurationChanged(newConfig);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        switch (measureMode) {
            case 0:
                heightMeasureSpec = widthMeasureSpec;
                break;
            case 1:
                // Example: an exact width spec of 400 gives an exact height spec of 200. Mode 0
                // instead passes the width spec as both specs.
                int newHeight = (int) (desiredWidth / 2.0f);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                break;
            case 2:
                widthMeasureSpec = heightMeasureSpec;
                break;
            default:
                break;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        resourceId = 0;
        // A null bitmap yields a null drawable, which clears the image.
        roundedDrawable = RoundedDrawable.fromBitmap(bm, getResources());
        super.setImageDrawable(roundedDrawable);
        applyToDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        resourceId = 0;
        roundedDrawable = RoundedDrawable.convertDrawable(drawable, getResources());
        super.setImageDrawable(roundedDrawable);
        applyToDrawable();
    }

    @Override
    public void setImageResource(int resId) {
        // Setting the current id again is ignored, so nothing is reloaded.
        if (resourceId != resId) {
            resourceId = resId;
            roundedDrawable = loadDrawable();
            super.setImageDrawable(roundedDrawable);
            applyToDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The superclass decodes the URI; the result is then passed back through setImageDrawable
        // to be converted, which also zeroes resourceId.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
        applyToDrawable();
    }

    static class RoundedDrawable extends Drawable {
        /**
         * Rectangle of the bitmap's density-scaled size: the source for FIT_XY scaling and the
         * rectangle intersected with the clip for the other scale types.
         */
        private final RectF bounds = new RectF();
        private final int intrinsicWidth;
        private final int intrinsicHeight;
        private final Paint paint;
        /**
         * Rectangle the path is built on; set by updateClipBounds.
         */
        private RectF drawBounds = new RectF();
        private Bitmap bitmap;
        private float[] radii =
                new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        private boolean oval = false;
        private ScaleType scaleType = ScaleType.FIT_XY;
        private BitmapShader shader;
        private Path path = new Path();
        /**
         * False until the first draw computes drawBounds; the outer view clears it on a
         * configuration change.
         */
        private boolean boundsApplied = false;

        RoundedDrawable(Bitmap bitmap, Resources resources) {
            this.bitmap = bitmap;

            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            if (bitmap != null) {
                // Scaled to the display density, so the intrinsic size can differ from the
                // bitmap's pixel size.
                intrinsicWidth = bitmap.getScaledWidth(resources.getDisplayMetrics());
                intrinsicHeight = bitmap.getScaledHeight(resources.getDisplayMetrics());
            } else {
                intrinsicWidth = -1;
                intrinsicHeight = -1;
            }

            bounds.set(0, 0, intrinsicWidth, intrinsicHeight);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            // The CLAMP tile mode repeats the bitmap's edge pixels outside its area.
            paint.setShader(shader);
        }

        static Bitmap toBitmap(Drawable drawable) {
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    // Returns the drawable's existing bitmap without rendering anything.
                    return ((BitmapDrawable) drawable).getBitmap();
                }

                // Sizes below 2, including -1 from drawables without an intrinsic size, become 2,
                // so such a drawable is rendered at 2 by 2.
                int intrinsicWidth = Math.max(drawable.getIntrinsicWidth(), 2), intrinsicHeight =
                        Math.max(drawable.getIntrinsicHeight(), 2);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                                                        Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    // Also changes the source drawable's bounds.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    return bitmap;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // Null makes convertDrawable keep the original drawable.
                    return null;
                }
            } else {
                return null;
            }
        }

        static Drawable convertDrawable(Drawable drawable, Resources resources) {
            // Null input and an already converted drawable come back unchanged, so converting
            // twice has no further effect.
            if (drawable != null && !(drawable instanceof RoundedDrawable)) {
                if (drawable instanceof LayerDrawable) {
                    final LayerDrawable layerDrawable = (LayerDrawable) drawable;
                    int numberOfLayers = layerDrawable.getNumberOfLayers();
                    for (int i = 0; i < numberOfLayers; i++) {
                        final Drawable layersDrawable = layerDrawable.getDrawable(i);
                        // Layers without an id would all match the first of them.
                        if (layerDrawable.getId(i) == View.NO_ID) {
                            layerDrawable.setId(i, View.generateViewId());
                        }
                        // Each layer is replaced by its converted form, recursing into nested
                        // layer drawables; the same LayerDrawable instance is returned.
                        layerDrawable.setDrawableByLayerId(layerDrawable.getId(i),
                                                           convertDrawable(layersDrawable, resources));
                    }

                    return layerDrawable;
                } else {
                    Bitmap bitmap = toBitmap(drawable);
                    if (bitmap != null) {
                        return new RoundedDrawable(bitmap, resources);
                    } else {
                        Logger.logWarning("SelectableRoundedCornerDrawable",
                                          "Failed to create bitmap from drawable!");
                        // Falls back to the unrounded drawable.
                        return drawable;
                    }
                }
            }
            return drawable;
        }

        static RoundedDrawable fromBitmap(Bitmap bitmap, Resources resources) {
            return bitmap != null ? new RoundedDrawable(bitmap, resources) : null;
        }

        private void updateClipBounds(Canvas canvas) {
            Rect rect = canvas.getClipBounds();
            // CENTER leaves the shader unscaled, while FIT_XY stretches the intrinsic bounds onto
            // the clip rectangle. Both make the path fill the whole clip. The other types are
            // placed by ImageView's own matrix, so the path covers the image where it shows.
            if (ScaleType.CENTER == scaleType) {
                drawBounds.set(rect);
            } else if (ScaleType.FIT_XY == scaleType) {
                Matrix matrix = new Matrix();
                matrix.setRectToRect(bounds, new RectF(rect), Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(matrix);
                drawBounds.set(rect);
            } else {
                drawBounds.setIntersect(new RectF(rect), bounds);
            }
        }

        public void setScaleType(ScaleType scaleType) {
            if (scaleType != null) {
                this.scaleType = scaleType;
            }
        }

        void setOval(boolean oval) {
            this.oval = oval;
        }

        /**
         * Copies the values, so later changes to the caller's array have no effect; null leaves
         * the radii as they are.
         */
        void setCornerRadii(float[] radii) {
            if (radii != null) {
                if (radii.length != 8) {
                    throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");
                }
                System.arraycopy(radii, 0, this.radii, 0, radii.length);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();

            // Cached after the first draw, so later clip changes are not picked up until
            // boundsApplied is cleared.
            if (!boundsApplied) {
                updateClipBounds(canvas);
                boundsApplied = true;
            }

            // The path is rebuilt on every draw from drawBounds and either the radii or the oval
            // flag.
            path.reset();
            if (oval) {
                path.addOval(drawBounds, Path.Direction.CW);
                canvas.drawPath(path, paint);
            } else {
                path.addRoundRect(drawBounds, radii, Path.Direction.CW);
                canvas.drawPath(path, paint);
            }

            canvas.restore();
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getOpacity() {
            // Opaque only when a bitmap exists, has no alpha and the paint is fully opaque.
            return bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            this.paint.setAlpha(alpha);
            // Each paint setter invalidates the drawable so the change shows on the next draw.
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filterBitmap) {
            paint.setFilterBitmap(filterBitmap);
            invalidateSelf();
        }
    }
}
