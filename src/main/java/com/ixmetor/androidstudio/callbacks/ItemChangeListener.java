package com.ixmetor.androidstudio.callbacks;

/**
 * Reports name and count changes, plus free-text messages.
 */
public interface ItemChangeListener {
    void onNameChanged(String name);
    void onCountChanged(int count);
    void onMessage(String message);
}
