package com.ixmetor.androidstudio.callbacks;

/**
 * Callbacks for the done action and pause, picked or recorded media, layout changes and video
 * size changes.
 */
public interface PlaybackListener {
    void onDone();
    void onPause();
    void onPickResult(int requestCode, String result);
    void onLayoutChanged(int orientation, int width, int height, float density);
    void onResolutionChanged(int width, int height);
}
