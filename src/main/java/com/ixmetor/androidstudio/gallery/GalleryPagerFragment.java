/*
 * Hosts three MediaBrowserFragment pages in a ViewPager and adds a banner ad when one can be
 * created. An optional folder from the arguments replaces the default image folder and makes the
 * pager start on the image page. Each page receives its folder path and a folder-type code in its
 * own arguments, and the page reads these to pick its start folder and empty-state text.
 */
package com.ixmetor.androidstudio.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.callbacks.Readiness;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.util.AdHelper;

/**
 * Three-page gallery of video, audio and image. goBack hands back navigation to the page on
 * screen.
 */
public class GalleryPagerFragment extends Fragment implements Readiness {

    private String requestedFolder = null;
    private ViewPager pager;
    private GalleryPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requestedFolder = null;
        // If getArguments() returns null, the exception is swallowed and requestedFolder stays
        // null.
        try {
            requestedFolder = getArguments().getString(AppConfig.GALLERYREQUESTFOLDER());
        } catch (Exception ignore) {
        }

        View view = inflater.inflate(R.layout.ms_gallery_viewpager, container, false);

        pager = view.findViewById(R.id.pager);
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        getActivity().setTitle(R.string.galleryApp);

        // A requested folder opens the image page
        if (requestedFolder != null) {
            // Index 2 is the image page in createPage.
            pager.setCurrentItem(2, true);
        }

        FrameLayout ads = view.findViewById(R.id.adsPlacer);
        AdView banner = AdHelper.createBannerAd(getActivity());

        // When createBannerAd returns null, no ad is added.
        if (banner != null) {
            ads.addView(banner);
            banner.loadAd(AdHelper.createAdRequest());
        }

        return view;
    }

    /**
     * For a page already attached, instantiateItem returns that existing fragment, so the back
     * request reaches the page on screen. The cast holds because createPage only builds
     * MediaBrowserFragment.
     */
    @Override
    public boolean goBack() {
        return ((MediaBrowserFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem())).goBack();
    }

    public class GalleryPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
        public GalleryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return createPage(i);
        }

        @Override
        public int getCount() {
            // Must stay in step with the three cases in createPage and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Starts from the video title, which is kept for any position outside 0 to 2.
            String title = getResources().getString(R.string.galleryVideo);

            switch (position) {
                case 0:
                    title = getResources().getString(R.string.galleryVideo);
                    break;
                case 1:
                    title = getResources().getString(R.string.galleryAudio);
                    break;
                case 2:
                    title = getResources().getString(R.string.galleryImage);
                    break;
            }

            return title;
        }

        /**
         * Positions 0, 1 and 2 map to video, audio and image; only the image page uses
         * requestedFolder, and only when it is set.
         */
        public MediaBrowserFragment createPage(int index) {
            MediaBrowserFragment pageFragment = new MediaBrowserFragment();

            Bundle arguments = new Bundle();


            switch (index) {
                case 0:
                    arguments.putString(AppConfig.GALLERYREQUESTFOLDER(), StoragePath.VIDEO.getPath());
                    arguments.putInt(AppConfig.EXTRAWHITELABEL(), AppConfig.SELECTVIDEOFOLDER());
                    break;
                case 1:
                    arguments.putString(AppConfig.GALLERYREQUESTFOLDER(), StoragePath.AUDIO.getPath());
                    arguments.putInt(AppConfig.EXTRAWHITELABEL(), AppConfig.SELECTAUDIOFOLDER());
                    break;
                case 2:
                    arguments.putString(AppConfig.GALLERYREQUESTFOLDER(), requestedFolder == null ? StoragePath.IMAGES.getPath() : requestedFolder);
                    arguments.putInt(AppConfig.EXTRAWHITELABEL(), AppConfig.SELECTIMAGEFOLDER());
                    break;
            }

            pageFragment.setArguments(arguments);

            return pageFragment;
        }
    }
}
