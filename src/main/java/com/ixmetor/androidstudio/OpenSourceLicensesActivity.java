/*
 * Shows the open-source licence screen with a banner ad and opens a link when a tapped view is
 * passed to openLinks. The ad is built in onCreate and rebuilt on every configuration change,
 * replacing the previous one.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.util.AdHelper;

public class OpenSourceLicensesActivity extends Activity {
    /**
     * If AdHelper returns no ad view, the placement is left unchanged.
     */
    private void updateAds() {
        FrameLayout adPlacement = (FrameLayout) findViewById(R.id.adsPlacer);
        AdView adView = AdHelper.createBannerAd(this);
        if (adView != null) {
            adPlacement.removeAllViews();
            adPlacement.addView(adView);
            adView.loadAd(AdHelper.createAdRequest());
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source_license);
        setTitle(R.string.pref_cat_open_source);
        updateAds();
    }

    /**
     * The tapped view's content description holds the URI, which is opened with an ACTION_VIEW
     * intent.
     */
    public void openLinks(View view){
        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(view.getContentDescription().toString())));
    }
}
