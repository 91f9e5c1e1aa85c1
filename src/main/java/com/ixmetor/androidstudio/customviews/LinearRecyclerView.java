/*
 * A RecyclerView with its own LinearLayoutManager whose scroll direction can follow the device
 * orientation. The constructor reads an orientation mode and two sizes, and updateOrientation sets
 * horizontal from the mode. applySize writes primarySize along the scroll axis and secondarySize
 * across it into layout params. onConfigurationChanged repeats these steps after an orientation
 * change.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.AttrIds;

public class LinearRecyclerView extends RecyclerView {
    private final int primarySize;
    private final int secondarySize;
    private final LinearLayoutManager layoutManager;
    /**
     * 0 keeps vertical scrolling and leaves layout params alone; 1 scrolls horizontally in any
     * non-portrait orientation; 2 scrolls horizontally only in portrait.
     */
    private final int orientationMode;
    private boolean horizontal;


    public LinearRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleables.LinearRecyclerView, defStyleAttr, 0);
        orientationMode = array.getInt(0, 0);
        // Layout dimensions also accept MATCH_PARENT and WRAP_CONTENT, which are the defaults
        // here.
        primarySize = array.getLayoutDimension(1, ViewGroup.LayoutParams.MATCH_PARENT);
        secondarySize = array.getLayoutDimension(2, ViewGroup.LayoutParams.WRAP_CONTENT);
        array.recycle();
        // Must come before the layout manager is built, because the manager reads horizontal.
        updateOrientation();
        layoutManager = new LinearLayoutManager(context, horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        this.setLayoutManager(layoutManager);
    }

    private void updateOrientation() {
        if (orientationMode == 1) {
            int orientation = getResources().getConfiguration().orientation;
            this.horizontal = orientation != Configuration.ORIENTATION_PORTRAIT;
        } else if (orientationMode == 2) {
            int orientation = getResources().getConfiguration().orientation;
            this.horizontal = orientation == Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Edits the given params in place; for example, in mode 1 in landscape, width gets primarySize
     * and height gets secondarySize.
     */
    private void applySize(ViewGroup.LayoutParams params) {
        if (orientationMode == 0) {
            return;
        } else if (horizontal) {
            params.height = secondarySize;
            params.width = primarySize;
        } else {
            params.width = secondarySize;
            params.height = primarySize;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
        layoutManager.setOrientation(horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);
        applySize(this.getLayoutParams());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Every params object set on this view gets the sizes before it is applied.
        applySize(params);
        super.setLayoutParams(params);
    }

    public LinearRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearRecyclerView(Context context) {
        this(context, null);
    }
}
