package com.ixmetor.androidstudio.callbacks;

/**
 * Notified with each piece of ffprobe output and then with its exit code.
 */
public interface TitleListener {
    void onOutput(String output);
    void onExit(int exitCode);
}
