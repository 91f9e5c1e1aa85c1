/*
 * Shows an inflated layout in a PopupWindow centred above an anchor view and closes it when the
 * screen orientation changes. show measures the content, places it and registers for configuration
 * callbacks; onDismiss unregisters them, so each show is matched by one dismissal.
 */
package com.ixmetor.androidstudio.popup;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class AnchoredPopup implements ComponentCallbacks, PopupWindow.OnDismissListener {

    private final PopupWindow popup;
    private final View contentView;
    private final View anchor;
    private final Context context;
    private int orientation;

    public AnchoredPopup(View anchor, int layout) {
        this.context = anchor.getContext();
        this.anchor = anchor;
        this.popup = new PopupWindow(context);
        this.contentView = LayoutInflater
                .from(context)
                .inflate(layout, null, false);
    }

    /**
     * Looks up a view in the inflated content and works before show; the return type is inferred
     * from the call site.
     */
    public <T extends View> T findView(int id) {
        return contentView.findViewById(id);
    }

    public void show() {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Centres the content horizontally and sits it right above the anchor: an anchor at (100,
        // 500), 200 wide, with content 120x80 gives (140, 420).
        location[0] += (anchor.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
        location[1] -= contentView.getMeasuredHeight();
        popup.setContentView(contentView);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setSplitTouchEnabled(true);
        popup.setOnDismissListener(this);
        context.registerComponentCallbacks(this);
        // The orientation recorded at show time is the baseline onConfigurationChanged compares
        // against.
        orientation = context.getResources().getConfiguration().orientation;
        popup.showAtLocation(anchor.getRootView(), Gravity.START | Gravity.TOP, location[0], location[1]);
        popup.showAsDropDown(anchor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != orientation) {
            popup.dismiss();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDismiss() {
        context.unregisterComponentCallbacks(this);
    }
}
