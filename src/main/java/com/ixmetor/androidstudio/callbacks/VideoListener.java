package com.ixmetor.androidstudio.callbacks;

/**
 * Notified when the video surface is destroyed or changes size, and on play-state changes.
 */
public interface VideoListener {
    void onSurfaceDestroyed();
    void onSurfaceChanged(int width, int height, int videoFormat, float refreshRate);
    void onPlayStateChanged(boolean playing);
}
