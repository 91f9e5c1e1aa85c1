package com.ixmetor.androidstudio.callbacks;

/**
 * Notified when the shown title or current index changes.
 */
public interface TitleListener {
    void onTitleChanged(String title);
    void onIndexChanged(int index);
}
