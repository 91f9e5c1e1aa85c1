package com.ixmetor.androidstudio.callbacks;

/**
 * Callbacks for play and pause, errors, layout changes and video size changes.
 */
public interface PlaybackListener {
    void onPlay();
    void onPause();
    void onError(int requestId, String errorMessage);
    void onLayoutChanged(int orientation, int width, int height, float density);
    void onResolutionChanged(int width, int height);
}
