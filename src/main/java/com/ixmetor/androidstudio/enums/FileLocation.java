/*
 * Each constant fixes its folder path once, when the enum class is initialised, by joining the
 * external storage root, an AndroidStudio folder and a hidden .data subfolder.
 */
package com.ixmetor.androidstudio.enums;

import android.os.Environment;

/**
 * Storage folders of the app's own working files, beside StoragePath: bundled resources (the
 * sample image and the thumbnails made from it), filter presets (curve files) and temporary files.
 */
public enum FileLocation {
    /**
     * getBaseDir runs during class initialisation, so a storage root that changes later is not
     * reflected in these paths.
     */
    RESOURCES(getBaseDir() + ".data/resources"),
    PRESETS(getBaseDir() + ".data/presets"),
    TEMP(getBaseDir() + ".data/temp");
    private final String path;

    FileLocation(String path) {
        this.path = path;
    }

    private static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/AndroidStudio/";
    }

    public String getPath() {
        return path;
    }
}
