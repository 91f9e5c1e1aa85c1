/*
 * Hands out Glide request managers; both methods pass straight to Glide.with, so requests follow
 * the given activity's lifecycle or, for a plain context, the scope Glide gives that context.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry to Glide for the screens that show images.
 */
public class ImageLoader {
    public static RequestManager withActivity(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager withContext(Context context) {
        return Glide.with(context);
    }
}
