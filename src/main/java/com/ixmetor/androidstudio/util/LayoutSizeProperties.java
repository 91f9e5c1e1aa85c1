/*
 * Exposes a view's layout-param width and height as Property objects that an animator can drive.
 * Each set writes the value into the params and applies them again, which triggers a new layout.
 */
package com.ixmetor.androidstudio.util;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * Width and height of a view's layout params, for animating the size of the video surface.
 */
public class LayoutSizeProperties {
    public static final Property<View, Integer> widthProperty = new Property<View, Integer>(Integer.class, "width") {
        @Override
        public Integer get(View view) {
            // Can return the MATCH_PARENT or WRAP_CONTENT constants instead of pixels; the view
            // must already have layout params.
            return view.getLayoutParams().width;
        }

        @Override
        public void set(View view, Integer value) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = value;
            view.setLayoutParams(params);
        }
    };

    public static final Property<View, Integer> heightProperty = new Property<View, Integer>(Integer.class, "height") {
        @Override
        public Integer get(View view) {
            return view.getLayoutParams().height;
        }

        @Override
        public void set(View view, Integer value) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = value;
            view.setLayoutParams(params);
        }
    };
}
