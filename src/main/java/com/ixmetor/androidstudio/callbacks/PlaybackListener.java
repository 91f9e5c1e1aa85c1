package com.ixmetor.androidstudio.callbacks;

/**
 * Callbacks for play and pause, picked or recorded media, layout changes and video size changes.
 */
public interface PlaybackListener {
    void onPlay();
    void onPause();
    void onPickResult(int requestCode, String result);
    void onLayoutChanged(int orientation, int width, int height, float density);
    void onResolutionChanged(int width, int height);
}
