/*
 * Builds both file paths once, from the folder paths at construction; for example, the name "abc"
 * gives "ic_abc_144dp.png" in resources and "abc.acv" in presets. The has methods check the disk
 * on every call, so they also see files copied later.
 */
package com.ixmetor.androidstudio.data;

import com.ixmetor.androidstudio.enums.FileLocation;

import java.io.File;

/**
 * A colour-filter preset: its curves file in FileLocation.PRESETS, its thumbnail in
 * FileLocation.RESOURCES, and the key of its enabled flag in the "filter_options" preferences.
 */
public class FilterPreset {
    public String prefKey;
    public int titleRes;
    public String thumbnailPath;
    private final String presetPath;

    public FilterPreset(String presetName, int titleRes) {
        this.prefKey = presetName;
        this.titleRes = titleRes;
        this.thumbnailPath = FileLocation.RESOURCES.getPath() + File.separator + "ic_" + presetName + "_144dp.png";
        this.presetPath = FileLocation.PRESETS.getPath() + File.separator + presetName + ".acv";
    }

    public boolean hasPreset() {
        return new File(presetPath).exists();
    }

    public boolean hasThumbnail() {
        return new File(thumbnailPath).exists();
    }
}
