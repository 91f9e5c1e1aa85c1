/*
 * Builds a banner AdView tied to the ad unit id from AppConfig, and a plain AdRequest with no
 * extras for loading it.
 */
package com.ixmetor.androidstudio.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.defaults.AppConfig;

/**
 * Makes the banner ad and its request for the screens that show one.
 */
public class AdHelper {
    public static AdView createBannerAd(Context context) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(AppConfig.ADMOBADUNITID());
        return adView;
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
