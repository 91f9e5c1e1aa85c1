package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ads SDK banner view (com.google.android.gms.ads.AdView). It shows nothing and
 * loads nothing: this build has no ads network.
 */
public class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * This does nothing and requires no ad size or unit id.
     */
    public void loadAd(AdRequest request) {
    }
}
