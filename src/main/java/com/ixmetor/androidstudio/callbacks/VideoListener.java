package com.ixmetor.androidstudio.callbacks;

/**
 * Notified on completion, frame-based progress and play-state changes.
 */
public interface VideoListener {
    void onCompletion();
    void onProgress(int videoCurrFrame, int videoTotalFrames, int fps, float totalDuration);
    void onPlayStateChanged(boolean playing);
}
