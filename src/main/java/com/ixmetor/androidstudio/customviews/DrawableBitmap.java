/*
 * Produces a Bitmap for a drawable resource: on Lollipop and later a BitmapDrawable yields its own
 * bitmap and a VectorDrawable is rendered into a new ARGB_8888 bitmap at its intrinsic size, while
 * older platforms decode the resource directly. Integer X and Y offsets are stored alongside for
 * callers and are not applied to the bitmap here.
 */
package com.ixmetor.androidstudio.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;

/**
 * DrawableBitmap
 *
 * Utility class to provide a bitmap from either a regular raster or vector drawable.
 *
 */
class DrawableBitmap {

    private Bitmap bitmap;
    private int offsetX = 0;
    private int offsetY = 0;

    DrawableBitmap(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable ico = context.getDrawable(resourceId);
            // Any other drawable type matches neither branch and leaves bitmap null, so getWidth
            // and getHeight must not be called in that case.
            if (ico instanceof BitmapDrawable) {
                this.bitmap = ((BitmapDrawable) ico).getBitmap();
            } else if (ico instanceof VectorDrawable) {
                this.bitmap = vectorToBitmap((VectorDrawable) ico);
            }
        } else {
            this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without these bounds the drawable keeps its default empty rectangle and draws nothing
        // onto the canvas.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    int getOffsetX() {
        return offsetX;
    }
    void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    int getOffsetY() {
        return offsetY;
    }
    void setOffsetY (int offsetY) {
        this.offsetY = offsetY;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    int getWidth() { return bitmap.getWidth(); }
    int getHeight() { return bitmap.getHeight(); }
}
