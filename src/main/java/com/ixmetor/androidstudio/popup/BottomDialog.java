/*
 * Dialog pinned to the bottom centre of the screen that closes itself when the screen width in dp
 * changes, as on rotation. It listens for configuration changes only while attached to a window,
 * and sizes its window when a layout resource is set.
 */
package com.ixmetor.androidstudio.popup;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.R;

public class BottomDialog extends Dialog implements ComponentCallbacks {

    private final int screenWidth;

    public BottomDialog(Context context) {
        super(context, R.style.BottomDialog);
        setCanceledOnTouchOutside(true);
        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Width in dp, captured once at construction and compared on every configuration change.
        screenWidth = context.getResources().getConfiguration().screenWidthDp;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getContext().registerComponentCallbacks(this);
    }

    @Override
    public void onDetachedFromWindow() {
        getContext().unregisterComponentCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.screenWidthDp != screenWidth) {
            this.dismiss();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        //Minimum width is the screen width, capped at 500dp
        int width = Math.min(screenWidth, 500);
        // Converted to pixels: 360 dp at density 3 gives 1080 px, and a 600 dp screen is capped to
        // 500 dp, or 1500 px at density 3; only this setContentView overload applies the sizing.
        getWindow().getDecorView().setMinimumWidth(
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                        getContext().getResources().getDisplayMetrics())));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
