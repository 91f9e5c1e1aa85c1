package com.ixmetor.androidstudio.defaults;

import com.ixmetor.androidstudio.R;

/**
 * Defaults of the colour-filter presets.
 */
public class FilterDefaults {
    /**
     * Title of each preset, in the order of R.array.photoShopPresets.
     */
    public static final int[] presetTitles = {
            R.string.presetCrossProcess,
            R.string.presetDarker,
            R.string.presetLighter,
            R.string.presetNegative
    };
}
