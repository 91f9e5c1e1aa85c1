/*
 * Holds a recorded Picture with its content bounds and optional clip bounds; only the picture has
 * a getter, and the clip bounds stay null until set.
 */
package com.syvilor;

import android.graphics.Picture;
import android.graphics.RectF;

public class PictureHolder {
    private Picture pic;
    private RectF contentBounds;
    private RectF clipBounds = null;

    PictureHolder(Picture picture, RectF contentBounds) {
        this.pic = picture;
        this.contentBounds = contentBounds;
    }

    public Picture getPicture() {
        return pic;
    }

    void setClipBounds(RectF rect) {
        this.clipBounds = rect;
    }
}
