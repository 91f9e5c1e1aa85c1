/*
 * Local folder paths for app data, backups and media output, each computed once when the enum
 * loads. setPath replaces a constant's path for every later reader of that constant.
 */
package com.ixmetor.androidstudio.enums;

import android.os.Environment;

import com.ixmetor.androidstudio.MainApp;

/**
 * Hardcoded storage paths for Local Storage
 */

public enum StoragePath {
    DOWNLOAD(getBaseDir() + ".data/download"),
    FONTS(getBaseDir() + ".data/fonts"),
    TEMP(getBaseDir() + ".data/temp"),
    SPECIAL_IMAGES(getBaseDir() + ".data/specialEffects/images"),
    SPECIAL_VIDEOS(getBaseDir() + ".data/specialEffects/videos"),
    SHAPES(getBaseDir() + ".data/shapes"),
    AUDIO_BAK(getBaseDir() + "Audio"),
    VIDEO_BAK(getBaseDir() + "Video"),
    IMAGES_BAK(getBaseDir() + "Images"),
    /**
     * These three take their initial paths from MainApp when the enum is first loaded, so MainApp
     * must be able to supply them at that point.
     */
    AUDIO(MainApp.getAudioFolder()),
    VIDEO(MainApp.getVideoFolder()),
    IMAGES(MainApp.getImageFolder());
    private String path;

    StoragePath(String path) {
        this.path = path;
    }

    private static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/AndroidStudio/";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
