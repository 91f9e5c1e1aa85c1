/*
 * Builds the home screen from home_fragment and makes every direct child of the homeEntries group
 * a click target handled by this fragment. onClick maps the clicked view's id to a destination.
 * Some entries open a file browser with an edit mode taken from AppConfig, and the others start an
 * activity directly. The filter preset screen is the only one started for a result, and it goes
 * through the host activity.
 */
package com.ixmetor.androidstudio.gallery;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmetor.androidstudio.AudioVideoFileSelectActivity;
import com.ixmetor.androidstudio.EffectMarketActivity;
import com.ixmetor.androidstudio.FilterEnableActivity;
import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.filebrowsers.AudioFileBrowserActivity;
import com.ixmetor.androidstudio.filebrowsers.VideoFileBrowserActivity;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.videoediting.ImageSelectorActivity;

/**
 * Home screen of MainOptionsActivity: one entry for each editing mode and screen of the app.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for the filter preset screen; its result returns to the host activity's
     * onActivityResult with this code.
     */
    private static final int FILTER_PRESETS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        getActivity().setTitle(R.string.home);
        ViewGroup entries = view.findViewById(R.id.homeEntries);
        // Only direct children are wired here; a clickable view nested deeper inside a child gets
        // no listener from this loop.
        for (int i = 0; i < entries.getChildCount(); i++) {
            entries.getChildAt(i).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed below reach the default branch and do nothing.
        switch (BasicDetails.getViewId(v)) {
            case R.id.homeAllInOne:
                openBrowser(VideoFileBrowserActivity.class, AppConfig.VIDEOALLINONE());
                break;
            case R.id.homeSingleVideo:
                openBrowser(VideoFileBrowserActivity.class, AppConfig.VIDEOSINGLEEDIT());
                break;
            case R.id.homeMultiVideo:
                openBrowser(VideoFileBrowserActivity.class, AppConfig.VIDEOMULTIPLEEDIT());
                break;
            case R.id.homeGreenScreen:
                openBrowser(VideoFileBrowserActivity.class, AppConfig.VIDEOGREENSCREEN());
                break;
            case R.id.homeSingleAudio:
                // Audio browsers get the same mode values as the video browsers; the browser class
                // is what separates audio from video.
                openBrowser(AudioFileBrowserActivity.class, AppConfig.VIDEOSINGLEEDIT());
                break;
            case R.id.homeMultiAudio:
                openBrowser(AudioFileBrowserActivity.class, AppConfig.VIDEOMULTIPLEEDIT());
                break;
            case R.id.homeCreateVideo:
                startActivity(new Intent(getActivity(), ImageSelectorActivity.class));
                break;
            case R.id.homeMediaPlayer:
                // The player screen learns its role from the intent action, not from an extra.
                startActivity(new Intent(getActivity(), AudioVideoFileSelectActivity.class)
                        .setAction("com.ixmetor.androidstudio.APPPLAYER"));
                break;
            case R.id.homeFilterPresets:
                // for a result: MainOptionsActivity forwards its results to this fragment
                getActivity().startActivityForResult(new Intent(getActivity(), FilterEnableActivity.class), FILTER_PRESETS);
                break;
            case R.id.homeEffectMarket:
                startActivity(new Intent(getActivity(), EffectMarketActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The browsers read their mode from VIDEOEDITTYPE.
     */
    private void openBrowser(Class<?> browser, int mode) {
        // Only the edit mode extra is passed; the browser gets no other data from this screen.
        Intent intent = new Intent(getActivity(), browser);
        intent.putExtra(AppConfig.VIDEOEDITTYPE(), mode);
        startActivity(intent);
    }
}
