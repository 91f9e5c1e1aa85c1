package com.ixmetor.androidstudio.callbacks;

/**
 * Callbacks for play and pause, errors, buffering progress and video size changes.
 */
public interface PlaybackListener {
    void onPlay();
    void onPause();
    void onError(int requestId, String errorMessage);
    void onBufferProgress(int requestId, int position, int duration, float speed);
    void onResolutionChanged(int width, int height);
}
