/*
 * Callbacks reporting a download's start, its progress with file name and length, its completion
 * and its failure.
 */
package com.ixmetor.androidstudio.callbacks;

public interface DownloadListener {
    void onDownloadStarted(String fileName, boolean isNew, long fileLength);
    void onDownloadProgress(String fileName, boolean isNew, long fileLength, float progress);
    void onDownloadComplete();
    void onDownloadFailed();
}
