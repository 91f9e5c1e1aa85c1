/*
 * A LinearLayout whose enabled state, taken from attribute index 0 or set in code, is pushed down
 * to its direct children.
 */
package com.ixmetor.androidstudio.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixmetor.androidstudio.AttrIds;

public class DisablableLinearLayout extends LinearLayout {
    public DisablableLinearLayout(Context context) {
        this(context, null);
    }

    public DisablableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisablableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleables.DisablableLinearLayout, defStyleAttr, 0);
        this.setEnabled(typedArray.getBoolean(0, this.isEnabled()));
        typedArray.recycle();
    }

    /**
     * Only the direct children present at call time are updated; views added later keep their own
     * enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        //enable or disable child views
        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).setEnabled(enabled);
        }
    }
}
