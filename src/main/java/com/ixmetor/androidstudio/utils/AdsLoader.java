/*
 * Creates a MoPub banner view bound to the given activity; no ad unit is set here.
 */
package com.ixmetor.androidstudio.utils;

import android.app.Activity;

import com.mopub.mobileads.MoPubView;

/**
 * Makes the MoPub banner for the screens that show one.
 */
public class AdsLoader {
    public static MoPubView createAdView(Activity activity) {
        return new MoPubView(activity);
    }
}
