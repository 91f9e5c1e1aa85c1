/*
 * Provides one shared long-click listener that shows the view's content description in a short
 * toast.
 */
package com.ixmetor.androidstudio.util;

import android.view.View;
import android.widget.Toast;

/**
 * A long press on an icon button shows its content description.
 */
public class ContentDescriptionToast {
    public static final View.OnLongClickListener toastOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CharSequence description = v.getContentDescription();
            // Returning false leaves the long press unconsumed for views without a description, so
            // the view's other long-click handling can still run.
            if (description == null) {
                return false;
            }
            Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        }
    };
}
