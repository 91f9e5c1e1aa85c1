/*
 * Abstract base for an effect panel that pairs a seek bar of type T with one loaded media item and
 * the preview size it is drawn in. A subclass sets the seek bar, then callers use load, which
 * stores the media and size, hands the media to the seek bar and runs the onLoaded hook. Layout
 * callbacks later overwrite the size. Listeners and green-screen data are kept for subclasses,
 * which also supply duration and position.
 */
package com.ixmetor.androidstudio.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.ixmetor.androidstudio.callbacks.DownloadListener;
import com.ixmetor.androidstudio.callbacks.MediaLoadListener;
import com.ixmetor.androidstudio.callbacks.PlaybackListener;
import com.ixmetor.androidstudio.customviews.VideoSeekBar;

import java.util.ArrayList;

public abstract class BaseEffectPanel<T extends VideoSeekBar> implements PlaybackListener {
    public MediaData mediaData;
    public String title = "";
    public String description = "";
    public ArrayList<String> labels;
    public GreenScreenData screenData = null;
    public int mode = 1;
    protected T seekBar;
    protected Activity activity;
    protected LayoutInflater inflater;
    protected View rootView;
    protected View contentView;
    protected float speed = 1;
    protected MediaLoadListener resultListener = null;
    protected DownloadListener progressListener = null;
    protected int previewWidth;
    protected int previewHeight;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void onLayoutChanged(int orientation, int width, int height, float density) {
        this.previewWidth = width;
        this.previewHeight = height;
        // The density argument goes into speed, replacing any value given to setSpeed.
        this.speed = density;

    }

    /**
     * Empty hook that load runs last, after mediaData, the preview size and the seek bar are all
     * updated.
     */
    protected void onLoaded() {
    }

    public abstract long getDurationMs();

    public abstract long getPositionMs();

    /**
     * Final, so every panel stores the preview size and updates seekBar before its onLoaded hook;
     * seekBar must already be set.
     */
    public final void load(MediaData mediaData, int previewWidth, int previewHeight) {
        this.mediaData = mediaData;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        seekBar.setMediaData(mediaData);
        onLoaded();
    }

    public void setProgressListener(DownloadListener listener) {
        this.progressListener = listener;
    }

    public void setResultListener(MediaLoadListener listener) {
        this.resultListener = listener;
    }

    public void setScreenDataJson(String jSonString) {
        // Parsed with Gson; the previous screenData is replaced, not merged.
        this.screenData = GreenScreenData.fromjSon(jSonString);
    }

    public View getRootView() {
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onPause() {
    }
}
