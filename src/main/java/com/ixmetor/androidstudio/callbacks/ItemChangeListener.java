package com.ixmetor.androidstudio.callbacks;

/**
 * Reports an ffmpeg run: log lines, the exit code and progress JSON.
 */
public interface ItemChangeListener {
    void onLogMessage(String message);
    void onExit(int exitCode);
    void onProgress(String progressJson);
}
